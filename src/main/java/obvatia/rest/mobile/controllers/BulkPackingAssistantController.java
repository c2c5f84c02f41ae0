/*
 * Exposes the bulk packing assistant operations to a mobile client over HTTP. Each handler binds
 * the JSON request body to its request DTO, hands it unchanged to BpaService and returns the
 * service's DTO as the response body. The controller keeps no state of its own beyond the injected
 * service. Any session, ordering or validation rules between calls, such as logging in before
 * packing or scanning before storing, therefore live in the service and the client. Many
 * operations come in pairs: a single-step one and a "StepPacking", "BPA2" or "Pack2" variant,
 * which often reuses the same request and response types but calls a separate service method.
 */
package obvatia.rest.mobile.controllers;

import obvatia.dto.bpa.request.BPAAddReplacementMatRequestDTO;
import obvatia.dto.bpa.request.BPABulkPackingRequestDTO;
import obvatia.dto.bpa.request.BPACompletePackingRequestDTO;
import obvatia.dto.bpa.request.BPADeliveryDayRequestDTO;
import obvatia.dto.bpa.request.BPAFullyPackProductRequestDTO;
import obvatia.dto.bpa.request.BPALogOutDTO;
import obvatia.dto.bpa.request.BPAProcessScanMatForPack2RequestDTO;
import obvatia.dto.bpa.request.BPAReturnItemsRequestDTO;
import obvatia.dto.bpa.request.BPAReturnQtyProductRequestDTO;
import obvatia.dto.bpa.request.BPARouteControlContainerRequestDTO;
import obvatia.dto.bpa.request.BPARouteControlRequestDTO;
import obvatia.dto.bpa.request.BPAScanCustomerLogoMatRequestDTO;
import obvatia.dto.bpa.request.BPAScanHiveLocationRequestDTO;
import obvatia.dto.bpa.request.BPAScanMatRequestDTO;
import obvatia.dto.bpa.request.BPAScanMatsForPack2RequestDTO;
import obvatia.dto.bpa.request.BPAShortPack2RequestDTO;
import obvatia.dto.bpa.request.BPAShortageRequestDTO;
import obvatia.dto.bpa.request.BPAStoreMatRequestDTO;
import obvatia.dto.bpa.request.BPASystemUserRequestDTO;
import obvatia.dto.bpa.request.BPAUndoMatScanRequestDTO;
import obvatia.dto.bpa.response.BPAAddReplacementMatResponseDTO;
import obvatia.dto.bpa.response.BPABulkPackingLineReponseDTO;
import obvatia.dto.bpa.response.BPACompletePackingResponseDTO;
import obvatia.dto.bpa.response.BPADeliveryDaysResponseDTO;
import obvatia.dto.bpa.response.BPAFullyPackProductResponseDTO;
import obvatia.dto.bpa.response.BPAProcessScanMatForPack2ResponseDTO;
import obvatia.dto.bpa.response.BPAReturnItemsResponseDTO;
import obvatia.dto.bpa.response.BPAReturnQtyProductResponseDTO;
import obvatia.dto.bpa.response.BPARouteControlContainerResponseDTO;
import obvatia.dto.bpa.response.BPARouteControlsResponseDTO;
import obvatia.dto.bpa.response.BPAScanCustomerLogoMatResponseDTO;
import obvatia.dto.bpa.response.BPAScanHiveLocationResponsetDTO;
import obvatia.dto.bpa.response.BPAScanMatResponseDTO;
import obvatia.dto.bpa.response.BPAScanMatsForPack2ResponseDTO;
import obvatia.dto.bpa.response.BPAShortPack2ResponseDTO;
import obvatia.dto.bpa.response.BPAShortageResponseDTO;
import obvatia.dto.bpa.response.BPAStoreMatResponseDTO;
import obvatia.dto.bpa.response.BPASystemUserResponseDTO;
import obvatia.dto.bpa.response.BPAUndoMatScanResponseDTO;
import obvatia.rest.controllers.GenericController;
import obvatia.rest.logging.ExcludeFromRestDBLogging;
import obvatia.rest.mobile.service.BpaService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Every method path below is prefixed with /mobile/bpa, so the login handler answers at
 * /mobile/bpa/v1/login. Only testConnection uses GET; every other operation is a POST with a JSON
 * body.
 */
@RestController
@RequestMapping(path = "/mobile/bpa")
@Tag(name = "Bulk Packing Assistant Android app")
public class BulkPackingAssistantController implements GenericController {
	private final BpaService bpaService;
	
	/**
	 * Spring uses this only constructor to inject the BpaService bean.
	 */
	public BulkPackingAssistantController(BpaService bpaService) {
		this.bpaService = bpaService;
	}
	
	/**
	 * Reachability probe that never calls the service, so its answer does not depend on BpaService
	 * or on any request data. It is the only endpoint in this class marked
	 * ExcludeFromRestDBLogging.
	 */
	@ExcludeFromRestDBLogging
	@Operation(summary = "Used to check server connection")
	@GetMapping(path = "/v1/testConnection")
	public String testConnection() {
		// The plain string is written as the response body as it is, without a DTO wrapper.
		return "OK";
	}
	
	/**
	 * The controller does no credential or settings check of its own. All validation, and the
	 * building of the response the client works from afterwards, happen in BpaService.login.
	 */
	@Operation(summary = "Login using system user, password and plant code. It also checks for compatibility, existance of module BULKPACKINGASSISTANT,\r\n"  
			+ " checks that BPAGROUPSEQ system setting is configured correctly and retrieves the necesarry system settings ")
	@PostMapping(path = "/v1/login")
	public BPASystemUserResponseDTO login(final @RequestBody BPASystemUserRequestDTO bpaSystemUserRequestDTO) {
		return bpaService.login(bpaSystemUserRequestDTO);
	}

	/**
	 * Takes and returns the same DTO type, BPALogOutDTO. What the returned object carries is
	 * decided entirely by the service.
	 */
	@Operation(summary = "Logout call, to terminate the server session of the currently logged in system user")
	@PostMapping(path = "/v1/logout")
	public BPALogOutDTO logout(final @RequestBody BPALogOutDTO bpaLogOutDTO) {
		return bpaService.logout(bpaLogOutDTO);
	}

	/**
	 * This endpoint and getDeliveryDaysForStepPacking share request and response types and differ
	 * only in the service method they call, so the client selects the packing mode purely by the
	 * path it posts to.
	 */
	@Operation(summary = "Retrieves delivery days to be populated in \"Select delivery day\" screen on Android. Takes max 6 days in the future")
	@PostMapping(path = "/v1/getDeliveryDays")
	public BPADeliveryDaysResponseDTO getDeliveryDays(final @RequestBody BPADeliveryDayRequestDTO deliveryDayRequestDTO) {
		return bpaService.getDeliveryDays(deliveryDayRequestDTO);
	}

	@Operation(summary = "Retrieves delivery days for 2-step packing to be populated in \"Select delivery day\" screen on Android. Takes max 6 days in the future")
	@PostMapping(path = "/v1/getDeliveryDaysForStepPacking")
	public BPADeliveryDaysResponseDTO getDeliveryDaysForStepPacking(final @RequestBody BPADeliveryDayRequestDTO deliveryDayRequestDTO) {
		return bpaService.getDeliveryDaysForStepPacking(deliveryDayRequestDTO);
	}
	
	/**
	 * This endpoint and getRouteControlsForStepPacking form the same kind of pair: identical DTOs,
	 * with the path choosing the service method.
	 */
	@Operation(summary = "Retrieves the routes (except the ones with all packing notes cancelled) that are to be delivered for the selected day")
	@PostMapping(path = "/v1/getRouteControls")
	public BPARouteControlsResponseDTO getRouteControls(final @RequestBody BPARouteControlRequestDTO routeControlRequestDTO) {
		return bpaService.getRouteControls(routeControlRequestDTO);
	}
	
	@Operation(summary = "Retrieves the routes (except the ones with all packing notes cancelled) that are to be delivered for the selected day for 2-step packing")
	@PostMapping(path = "/v1/getRouteControlsForStepPacking")
	public BPARouteControlsResponseDTO getRouteControlsForStepPacking(final @RequestBody BPARouteControlRequestDTO routeControlRequestDTO) {
		return bpaService.getRouteControlsForStepPacking(routeControlRequestDTO);
	}
	
	/**
	 * Nothing in this controller ties this call to storeMat. Any rule that a mat is scanned before
	 * it is stored is kept by the client and the service.
	 */
	@Operation(summary = "Rest call used for validating and retrieving mat details by the primary ID from \"Store Mat\" flow")
	@PostMapping(path = "/v1/scanMat")
	public BPAScanMatResponseDTO scanMat(final @RequestBody BPAScanMatRequestDTO scanMatRequestDTO) {
		return bpaService.scanMat(scanMatRequestDTO);
	}
		

	/**
	 * getBulkPackingLines, getBulkPackingLinesForBPA2 and getBulkPackingLogoMats all take
	 * BPABulkPackingRequestDTO and return BPABulkPackingLineReponseDTO. Only the service method
	 * that fills the response differs, so the same request body can be posted to any of the three
	 * paths.
	 */
	@Operation(summary = "Retrieves all bulk packing note lines for current selected route control")
	@PostMapping(path = "/v1/getBulkPackingLines")
	public BPABulkPackingLineReponseDTO getBulkPackingLines(final @RequestBody BPABulkPackingRequestDTO bulkPackingRequestDTO) {
		return bpaService.getBulkPackingLines(bulkPackingRequestDTO);
	}
	
	@Operation(summary = "Retrieves all bulk packing note lines for current selected route control")
	@PostMapping(path = "/v1/getBulkPackingLinesForBPA2")
	public BPABulkPackingLineReponseDTO getBulkPackingLinesForBPA2(final @RequestBody BPABulkPackingRequestDTO bulkPackingRequestDTO) {
		return bpaService.getBulkPackingLinesForBPA2(bulkPackingRequestDTO);
	}

	@Operation(summary = "Retrieves all bulk packing note lines for current selected route control")
	@PostMapping(path = "/v1/getBulkPackingLogoMats")
	public BPABulkPackingLineReponseDTO getBulkPackingLogoMats(final @RequestBody BPABulkPackingRequestDTO bulkPackingRequestDTO) {
		return bpaService.getBulkPackingLogoMats(bulkPackingRequestDTO);
	}
	
	/**
	 * This endpoint and shortProductForPack2 use distinct DTO pairs, BPAShortageRequestDTO versus
	 * BPAShortPack2RequestDTO, so each flow has its own request shape.
	 */
	@Operation(summary = "Service call for marking a bulk packing line as shorted. It takes the number of items that are packed and adjusts the quantity")
	@PostMapping(path = "/v1/shortProduct")
	public BPAShortageResponseDTO shortProduct(final @RequestBody BPAShortageRequestDTO shortageRequestDTO) {
		return bpaService.shortProduct(shortageRequestDTO);
	}

	@Operation(summary = "Service call for marking a bulk packing line as shorted. It takes the number of items that are packed and adjusts the quantity")
	@PostMapping(path = "/v1/shortProductForPack2")
	public BPAShortPack2ResponseDTO shortProductForPack2(final @RequestBody BPAShortPack2RequestDTO shortageRequestDTO) {
		return bpaService.shortProductForPack2(shortageRequestDTO);
	}
	
	/**
	 * Shares its request and response types with updateCustomerLogoMatRecords, so the client can
	 * resend the same body shape to that second call.
	 */
	@Operation(summary = "Service call for validating and processing a scanned customer logo mat by primaryID")
	@PostMapping(path = "/v1/scanCustomerLogoMat")
	public BPAScanCustomerLogoMatResponseDTO scanCustomerLogoMat(@RequestBody BPAScanCustomerLogoMatRequestDTO bpaScanCustomerLogoMatRequestDTO) {
		return bpaService.scanCustomerLogoMat(bpaScanCustomerLogoMatRequestDTO);
	}
	
	@Operation(summary = "Service call for validating and processing a scanned mat by primaryID")
	@PostMapping(path = "/v1/scanMatsForPack2")
	public BPAScanMatsForPack2ResponseDTO scanMatsForPack2(@RequestBody BPAScanMatsForPack2RequestDTO bpaScanMatsForPack2RequestDTO) {
		return bpaService.scanMatsForPack2(bpaScanMatsForPack2RequestDTO);
	}

	/**
	 * The scanned ID code travels inside the request DTO, not in the URL, as with every scan
	 * endpoint here.
	 */
	@Operation(summary = "Service call for validating and processing a scanned route control container by ID code")
	@PostMapping(path = "/v1/scanRouteControlContainer")
	public BPARouteControlContainerResponseDTO scanRouteControlContainer(@RequestBody BPARouteControlContainerRequestDTO bpaRouteControlerContainerRequestDTO) {
		return bpaService.scanRouteControlContainer(bpaRouteControlerContainerRequestDTO);
	}

	/**
	 * This endpoint and unlinkMatFromStockLocation take and return the same DTO types. The path
	 * alone decides which service operation runs on the submitted location.
	 */
	@Operation(summary = "Service call for validating and processing a scanned active stock location ID code")
	@PostMapping(path = "/v1/scanActiveStockLocation")
	public BPAScanHiveLocationResponsetDTO scanActiveStockLocation(@RequestBody BPAScanHiveLocationRequestDTO bpaScanHiveLocationRequestDTO) {
		return bpaService.scanActiveStockLocation(bpaScanHiveLocationRequestDTO);
	}

	@Operation(summary = "Rest call used to unlink a mat from an active stock location")
	@PostMapping(path = "/v1/unlinkMatFromStockLocation")
	public BPAScanHiveLocationResponsetDTO unlinkMatFromStockLocation(@RequestBody BPAScanHiveLocationRequestDTO bpaScanHiveLocationRequestDTO) {
		return bpaService.unlinkMatFromStockLocation(bpaScanHiveLocationRequestDTO);
	}

	/**
	 * The controller performs no validation before delegating. Whatever earlier check the client
	 * relies on must already have happened through another call.
	 */
	@Operation(summary = "Rest call used for processing store mat request. The validation was done and the processing should update the scanned ID code")
	@PostMapping(path = "/v1/storeMat")
	public BPAStoreMatResponseDTO storeMat(@RequestBody BPAStoreMatRequestDTO storeMatRequestDTO) {
		return bpaService.storeMat(storeMatRequestDTO);
	}
	
	@Operation(summary = "Rest call to update customer logo mat records. Used after scanCustomerLogoMat. If user accepts the warnings, the mat is processed")
	@PostMapping(path = "/v1/updateCustomerLogoMatRecords")
	public BPAScanCustomerLogoMatResponseDTO updateCustomerLogoMatRecords(@RequestBody BPAScanCustomerLogoMatRequestDTO bpaScanCustomerLogoMatRequestDTO) {
		return bpaService.updateCustomerLogoMatRecords(bpaScanCustomerLogoMatRequestDTO);
	}
	
	@Operation(summary = "Service call for marking a product as being fully packed")
	@PostMapping(path = "/v1/fullyPackProduct")
	public BPAFullyPackProductResponseDTO fullyPackProduct(final @RequestBody BPAFullyPackProductRequestDTO bpaFullyPackProductRequestDTO) {
		return bpaService.fullyPackProduct(bpaFullyPackProductRequestDTO);
	}

	/**
	 * Two paths, /mobile/bpa/v1/returnMat and /mobile/bpa/v1/getProductsForStockRoomLocation,
	 * reach this one handler, so a client using either name gets identical behaviour.
	 */
	@Operation(summary = "Used for return flow. An unique Stock Location is received and based on the ID, a list of available products will be returned.")
	@PostMapping(path = { "/v1/returnMat", "/v1/getProductsForStockRoomLocation" })
	public BPAReturnItemsResponseDTO getProductsForStockRoomLocation(final @RequestBody BPAReturnItemsRequestDTO returnItemsRequestDTO) {
		return bpaService.getProductsForStockRoomLocation(returnItemsRequestDTO);
	}
	
	/**
	 * The controller does not check that every line was packed or shorted beforehand. Any such
	 * precondition for completing a route rests with the service.
	 */
	@Operation(summary = "Service call for completing the bulk packing process for a route")
	@PostMapping(path = "/v1/completePacking")
	public BPACompletePackingResponseDTO completePacking(final @RequestBody BPACompletePackingRequestDTO bpaCompletePackingRequestDTO) {
		return bpaService.completePacking(bpaCompletePackingRequestDTO);
	}
	
	/**
	 * Each call must carry its own product, size, quantity and location, because the controller
	 * keeps nothing from a preceding stock location lookup.
	 */
	@Operation(summary = "Used for return flow to register products and their returned to stock quantities. The combination of product/size, quantity and stock location is needed")
	@PostMapping(path = "/v1/returnQtyProduct")
	public BPAReturnQtyProductResponseDTO returnQtyProduct(final @RequestBody BPAReturnQtyProductRequestDTO returnQtyProductRequestDTO) {
		return bpaService.returnQtyProduct(returnQtyProductRequestDTO);
	}

	/**
	 * addReplacementMat, undoMatScan and processScanMatForPack2 each have their own DTO pair and
	 * pass straight through to the service method of the same name.
	 */
	@Operation(summary = "REST call for processing when adding a replacement mat for the selected line in Step packing")
	@PostMapping(path = "/v1/addReplacementMat")
	public BPAAddReplacementMatResponseDTO addReplacementMat(@RequestBody BPAAddReplacementMatRequestDTO addMatReplacementRequest) {
		return bpaService.addReplacementMat(addMatReplacementRequest);
	}

	@Operation(summary = "REST call for processing when undoing a scan for the selected line in Step packing")
	@PostMapping(path = "/v1/undoMatScan")
	public BPAUndoMatScanResponseDTO undoMatScan(@RequestBody BPAUndoMatScanRequestDTO undoMatScanRequest) {
		return bpaService.undoMatScan(undoMatScanRequest);
	}

	/**
	 * No result from scanMatsForPack2 is carried over by the controller. Anything the service
	 * needs from that earlier step must be present in this request.
	 */
	@Operation(summary = "REST call for processing mat after validation for step 2 packing")
	@PostMapping(path = "/v1/processScanMatForPack2")
	public BPAProcessScanMatForPack2ResponseDTO processScanMatForPack2(@RequestBody BPAProcessScanMatForPack2RequestDTO bpaProcessScanMatForPack2RequestDTO) {
		return bpaService.processScanMatForPack2(bpaProcessScanMatForPack2RequestDTO);
	}
}
