/*
 * Exposes product data under /gateway/products as REST endpoints for five resources: products,
 * pack contents, sizes, finishing methods and product groups. Each handler turns its query
 * parameters, path code or JSON body into what the injected ProductRestService takes, calls
 * exactly one service method and wraps the result in a ResponseEntity. List reads build a
 * PaginationRequestParamDTO from cursor, sinceTimestamp and limit. Add handlers answer 201, and
 * modify and delete handlers answer 200. The class carries AbsTransactional, and every write
 * handler adds its own AbsTransactional with doCommit = true, which no read handler does.
 */
package obvatia.rest.gateway.controllers;

import obvatia.dal.AbsTransactional;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.controllers.GenericController;
import obvatia.rest.exception.RestWebServicesException;
import obvatia.rest.gateway.dtos.AddProductDTO;
import obvatia.rest.gateway.dtos.AddProductFinMethodDTO;
import obvatia.rest.gateway.dtos.AddProductSizeDTO;
import obvatia.rest.gateway.dtos.DeletePackContentTypeDTO;
import obvatia.rest.gateway.dtos.DeleteProductFinMethodDTO;
import obvatia.rest.gateway.dtos.DeleteProductSizeRequestDTO;
import obvatia.rest.gateway.dtos.GatewayResponseDTO;
import obvatia.rest.gateway.dtos.GetProductDTO;
import obvatia.rest.gateway.dtos.PackContentsDTO;
import obvatia.rest.gateway.dtos.PackContentsTypeDTO;
import obvatia.rest.gateway.dtos.PaginableList;
import obvatia.rest.gateway.dtos.PaginationRequestParamDTO;
import obvatia.rest.gateway.dtos.ProductFinMethodTypeDTO;
import obvatia.rest.gateway.dtos.ProductGroupDTO;
import obvatia.rest.gateway.dtos.ProductSizeTypeDTO;
import obvatia.rest.gateway.dtos.ProductTypeDTO;
import obvatia.rest.gateway.service.ProductRestService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import java.sql.Timestamp;
import java.time.LocalDateTime;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.format.annotation.DateTimeFormat.ISO;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Spring registers this bean as a request handler whose paths all start with /gateway/products,
 * and the body of each returned ResponseEntity becomes the response body.
 */
@RestController
@AbsTransactional
@RequestMapping("/gateway/products")
public class ProductController implements GenericController {

	/**
	 * Field-injected by Spring and the only state the class holds; every handler delegates to it.
	 */
	@Autowired
	private ProductRestService productRestService;

	// ******************************************************************************
	// /products
	// ******************************************************************************

	@Operation(summary = "Used to retrieve a paginable list of products", description = "The load methods return a PaginableList that includes the record list, Id, and Timestamp of the last entry. The last cursor > 0 indicates that there is still data to be loaded. To receive the next batch of data, send the last timestamp and cursor to subsequent calls (e.g., /products?limit=10&fields=mainInfo&cursor=270771&sinceTimestamp=2020-03-06T13:48:19).")
	@GetMapping
	public ResponseEntity<PaginableList<GetProductDTO>> getProducts(
			@RequestParam(defaultValue = "1970-01-01T01:00:00.000") @DateTimeFormat(iso = ISO.DATE_TIME) LocalDateTime sinceTimestamp,

			@Parameter(name = "cursor", description = "Last cursor value returned Ex: cursor=2534") 
			@RequestParam(defaultValue = "0") long cursor,

			@Parameter(name = "limit", description = "Number of returned records per page, Ex: limit=100. When missing, the defalut value is 500") 
			@RequestParam(defaultValue = "500") int limit) throws ServerArchipelException {

		// Spring converts the query strings before this runs. A missing sinceTimestamp takes the
		// 1970 default, a missing cursor 0 and a missing limit 500, and text that fails ISO
		// date-time or number parsing rejects the request before it gets here. Timestamp.valueOf
		// reads the LocalDateTime in the JVM's default time zone. Cursor and limit pass through
		// unchanged, so ?limit=10&cursor=270771 yields PaginationRequestParamDTO(270771,
		// sinceTimestamp, 10).
		return new ResponseEntity<>(
				productRestService.getProducts(new PaginationRequestParamDTO(cursor, Timestamp.valueOf(sinceTimestamp), limit)),
				HttpStatus.OK);
	}
	
	/**
	 * The path segment goes to getProductByCode as given, with no trimming or checks here. Spring
	 * prefers the literal /productGroups mapping over this pattern, so GET
	 * /gateway/products/productGroups reaches getProductGroups instead.
	 */
	@Operation(summary = "Used to retrieve a product by code")
	@GetMapping(path = "/{productCode}")
	public ResponseEntity<GetProductDTO> getProduct(@PathVariable String productCode) throws ServerArchipelException {

		return new ResponseEntity<>(
				productRestService.getProductByCode(productCode), HttpStatus.OK);
	}
	
	/**
	 * The JSON body is deserialized into AddProductDTO before the call, and the service's
	 * GatewayResponseDTO comes back with 201 Created. Either declared exception propagates out of
	 * the handler, so no response is built here on failure.
	 */
	@Operation(summary = "Used to add a product")
	@PostMapping
	@AbsTransactional(doCommit = true)
	public ResponseEntity<GatewayResponseDTO> addProduct(@RequestBody AddProductDTO request) throws ServerArchipelException, RestWebServicesException {

		return new ResponseEntity<>(productRestService.addProduct(request), HttpStatus.CREATED);
	}
	
	/**
	 * Unlike addProduct, the body is bound to ProductTypeDTO. PATCH on the collection path carries
	 * no code in the URL, so the service receives nothing but this body to identify the product to
	 * change.
	 */
	@Operation(summary = "Used to modify a product")
	@PatchMapping
	@AbsTransactional(doCommit = true)
	public ResponseEntity<GatewayResponseDTO> modifyProduct(@RequestBody ProductTypeDTO request) throws RestWebServicesException, ServerArchipelException {

		return new ResponseEntity<>(productRestService.modifyProduct(request), HttpStatus.OK);
	}
	
	
	
	// ******************************************************************************
	// /products/packContents
	// ******************************************************************************

	@Operation(summary = "Used to retrieve a paginable list of pack contents by product code", description = "The load methods return a PaginableList that includes the record list, Id, and Timestamp of the last entry. The last cursor > 0 indicates that there is still data to be loaded. To receive the next batch of data, send the last timestamp and cursor to subsequent calls (e.g., /products/packContents/PRODUCT123?limit=10&fields=mainInfo&cursor=270771&sinceTimestamp=2020-03-06T13:48:19).")
	@GetMapping(path = "/packContents/{productCode}")
	public ResponseEntity<PaginableList<PackContentsDTO>> getPackContents(
			@RequestParam(defaultValue = "1970-01-01T01:00:00.000") @DateTimeFormat(iso = ISO.DATE_TIME) LocalDateTime sinceTimestamp,

			@Parameter(name = "cursor", description = "Last cursor value returned Ex: cursor=2534") 
			@RequestParam(defaultValue = "0") long cursor,

			@Parameter(name = "limit", description = "Number of returned records per page, Ex: limit=100. When missing, the defalut value is 500") 
			@RequestParam(defaultValue = "500") int limit, 
			
			@PathVariable String productCode) throws ServerArchipelException{

		// Pagination defaults and conversion match getProducts. The product code from the path is
		// passed as a separate argument after the pagination DTO.
		return new ResponseEntity<>(
				productRestService.getPackContents(new PaginationRequestParamDTO(cursor, Timestamp.valueOf(sinceTimestamp), limit), productCode),
				HttpStatus.OK);
	}
	
	/**
	 * Add and modify share PackContentsTypeDTO as their body type, so only the HTTP verb decides
	 * which runs: POST here with 201, PATCH below with 200.
	 */
	@Operation(summary = "Used to add pack contents")
	@PostMapping(path = "/packContents")
	@AbsTransactional(doCommit = true)
	public ResponseEntity<GatewayResponseDTO> addPackContents(@RequestBody PackContentsTypeDTO request) throws RestWebServicesException, ServerArchipelException {

		return new ResponseEntity<>(productRestService.addPackContents(request),
				HttpStatus.CREATED);
	}
	
	@Operation(summary = "Used to modify pack contents")
	@PatchMapping(path = "/packContents")
	@AbsTransactional(doCommit = true)
	public ResponseEntity<GatewayResponseDTO> modifypackContents(@RequestBody PackContentsTypeDTO request) throws RestWebServicesException, ServerArchipelException {

		return new ResponseEntity<>(productRestService.modifypackContents(request), HttpStatus.OK);
	}
	
	/**
	 * The target is read from a DeletePackContentTypeDTO JSON body rather than the path. The body
	 * is required by default, so a DELETE sent without one is rejected before this method runs.
	 * Success answers 200 with the service's response body.
	 */
	@Operation(summary = "Used to delete pack contents")
	@DeleteMapping(path = "/packContents")
	@AbsTransactional(doCommit = true)
	public ResponseEntity<GatewayResponseDTO> deletePackContents(@RequestBody DeletePackContentTypeDTO request) throws RestWebServicesException, ServerArchipelException {

		return new ResponseEntity<>(productRestService.deletePackContents(request), HttpStatus.OK);
	}
	
	
	// ******************************************************************************
	// /products/sizes
	// ******************************************************************************

	@Operation(summary = "Used to retrieve a paginable list of sizes of product by product code", description = "The load methods return a PaginableList that includes the record list, Id, and Timestamp of the last entry. The last cursor > 0 indicates that there is still data to be loaded. To receive the next batch of data, send the last timestamp and cursor to subsequent calls (e.g., /products/sizes/PRODUCT123?limit=10&fields=mainInfo&cursor=270771&sinceTimestamp=2020-03-06T13:48:19).")
	@GetMapping(path = "/sizes/{productCode}")
	public ResponseEntity<PaginableList<ProductSizeTypeDTO>> getProductSizes(
			@RequestParam(defaultValue = "1970-01-01T01:00:00.000") @DateTimeFormat(iso = ISO.DATE_TIME) LocalDateTime sinceTimestamp,

			@Parameter(name = "cursor", description = "Last cursor value returned Ex: cursor=2534") 
			@RequestParam(defaultValue = "0") long cursor,

			@Parameter(name = "limit", description = "Number of returned records per page, Ex: limit=100. When missing, the defalut value is 500") 
			@RequestParam(defaultValue = "500") int limit,
			
			@Parameter(name = "onlyActive", description = "Optional parameter. Used to return only active sizes") 
			@RequestParam(required = false) Boolean onlyActive,

			@PathVariable String productCode) throws ServerArchipelException {

		// onlyActive is a Boolean, not a boolean, so an absent parameter reaches the service as
		// null rather than false, giving three distinct inputs: true, false and null. Pagination
		// is built as in getProducts, and the path code goes between it and onlyActive in the
		// call.
		return new ResponseEntity<>(
				productRestService.getProductSizes(new PaginationRequestParamDTO(cursor, Timestamp.valueOf(sinceTimestamp), limit), productCode, onlyActive),
				HttpStatus.OK);
	}
	
	/**
	 * The body type, AddProductSizeDTO, differs from the ProductSizeTypeDTO that the list read
	 * returns. Success answers 201.
	 */
	@Operation(summary = "Used to add a size for a product")
	@PostMapping(path = "/sizes")
	@AbsTransactional(doCommit = true)
	public ResponseEntity<GatewayResponseDTO> addProductSize(@RequestBody AddProductSizeDTO request) throws RestWebServicesException, ServerArchipelException {

		return new ResponseEntity<>(productRestService.addProductSize(request), HttpStatus.CREATED);
	}
	
	/**
	 * As with the other deletes, the size to remove travels in the DeleteProductSizeRequestDTO
	 * body, and success answers 200.
	 */
	@Operation(summary = "Used to delete a size for a product")
	@DeleteMapping(path = "/sizes")
	@AbsTransactional(doCommit = true)
	public ResponseEntity<GatewayResponseDTO> deleteProductSize(@RequestBody DeleteProductSizeRequestDTO request) throws RestWebServicesException, ServerArchipelException {

		return new ResponseEntity<>(productRestService.deleteProductSize(request), HttpStatus.OK);
	}
	
	
	
	// ******************************************************************************
	// /products/finishingMethods
	// ******************************************************************************

	@Operation(summary = "Used to retrieve a paginable list of finishing methods for a product", description = "The load methods return a PaginableList that includes the record list, Id, and Timestamp of the last entry. The last cursor > 0 indicates that there is still data to be loaded. To receive the next batch of data, send the last timestamp and cursor to subsequent calls (e.g., /products/finishingMethods/PRODUCT123?limit=10&fields=mainInfo&cursor=270771&sinceTimestamp=2020-03-06T13:48:19).")
	@GetMapping(path = "/finishingMethods/{productCode}")
	public ResponseEntity<PaginableList<ProductFinMethodTypeDTO>> getProductFinishingMethods(
			@RequestParam(defaultValue = "1970-01-01T01:00:00.000") @DateTimeFormat(iso = ISO.DATE_TIME) LocalDateTime sinceTimestamp,

			@Parameter(name = "cursor", description = "Last cursor value returned Ex: cursor=2534") 
			@RequestParam(defaultValue = "0") long cursor,

			@Parameter(name = "limit", description = "Number of returned records per page, Ex: limit=100. When missing, the defalut value is 500") 
			@RequestParam(defaultValue = "500") int limit,

			@PathVariable String productCode) throws ServerArchipelException {
		
		// Built like getPackContents, with default pagination followed by the path code. Unlike
		// getProductSizes, it has no active-only filter.
		return new ResponseEntity<>(
				productRestService.getProductFinishingMethods(new PaginationRequestParamDTO(cursor, Timestamp.valueOf(sinceTimestamp), limit), productCode),
				HttpStatus.OK);
	}
	
	/**
	 * Add and delete for finishing methods take separate body types, AddProductFinMethodDTO and
	 * DeleteProductFinMethodDTO. Add answers 201.
	 */
	@Operation(summary = "Used to add a finishing method for a product")
	@PostMapping(path = "/finishingMethods")
	@AbsTransactional(doCommit = true)
	public ResponseEntity<GatewayResponseDTO> addProductFinishingMethod(@RequestBody AddProductFinMethodDTO request) throws RestWebServicesException, ServerArchipelException {

		return new ResponseEntity<>(productRestService.addProductFinishingMethod(request), HttpStatus.CREATED);
	}
	
	/**
	 * Delete answers 200 and, like every DELETE handler here, needs a request body.
	 */
	@Operation(summary = "Used to delete a finishing method for a product")
	@DeleteMapping(path = "/finishingMethods")
	@AbsTransactional(doCommit = true)
	public ResponseEntity<GatewayResponseDTO> deleteProductFinishingMethod(@RequestBody DeleteProductFinMethodDTO request) throws RestWebServicesException, ServerArchipelException {

		return new ResponseEntity<>(productRestService.deleteProductFinishingMethod(request), HttpStatus.OK);
	}
	
	
	// ******************************************************************************
	// /products/productGroups
	// ******************************************************************************

	@Operation(summary = "Used to retrieve a paginable list of product groups", description = "The load methods return a PaginableList that includes the record list, Id, and Timestamp of the last entry. The last cursor > 0 indicates that there is still data to be loaded. To receive the next batch of data, send the last timestamp and cursor to subsequent calls (e.g., /products/productGroups?limit=10&fields=mainInfo&cursor=270771&sinceTimestamp=2020-03-06T13:48:19).")
	@GetMapping(path = "/productGroups")
	public ResponseEntity<PaginableList<ProductGroupDTO>> getProductGroups(
			@RequestParam(defaultValue = "1970-01-01T01:00:00.000") @DateTimeFormat(iso = ISO.DATE_TIME) LocalDateTime sinceTimestamp,

			@Parameter(name = "cursor", description = "Last cursor value returned Ex: cursor=2534") 
			@RequestParam(defaultValue = "0") long cursor,

			@Parameter(name = "limit", description = "Number of returned records per page, Ex: limit=100. When missing, the defalut value is 500") 
			@RequestParam(defaultValue = "500") int limit) throws ServerArchipelException {

		// Not scoped by product: only the pagination DTO is passed, with the same defaults and
		// time-zone conversion as getProducts.
		return new ResponseEntity<>(productRestService.getProductGroups(new PaginationRequestParamDTO(cursor, Timestamp.valueOf(sinceTimestamp), limit)), HttpStatus.OK);
	}
	
	/**
	 * The group code is the segment after /productGroups/. A two-segment path therefore lands here
	 * and never reaches getProduct, whose pattern matches only one segment.
	 */
	@Operation(summary = "Used to retrieve a product group by code")
	@GetMapping(path = "/productGroups/{productGroupCode}")
	public ResponseEntity<ProductGroupDTO> getProductGroup(@PathVariable String productGroupCode) throws ServerArchipelException {

		return new ResponseEntity<>(productRestService.getProductGroup(productGroupCode), HttpStatus.OK);
	}
	
	/**
	 * Add and modify both take ProductGroupDTO, the same type the group reads return. POST answers
	 * 201.
	 */
	@Operation(summary = "Used to add a product group")
	@PostMapping(path = "/productGroups")
	@AbsTransactional(doCommit = true)
	public ResponseEntity<GatewayResponseDTO> addProducGroup(@RequestBody ProductGroupDTO request) throws ServerArchipelException, RestWebServicesException {

		return new ResponseEntity<>(productRestService.addProducGroup(request), HttpStatus.CREATED);
	}
	
	/**
	 * The group to change comes from the body alone, since this PATCH path has no code segment.
	 * Success answers 200.
	 */
	@Operation(summary = "Used to modify a product group")
	@PatchMapping(path = "/productGroups")
	@AbsTransactional(doCommit = true)
	public ResponseEntity<GatewayResponseDTO> modifyProductGroup(@RequestBody ProductGroupDTO request) throws ServerArchipelException, RestWebServicesException {

		return new ResponseEntity<>(productRestService.modifyProductGroup(request), HttpStatus.OK);
	}
	
}
