/*
 * Exposes customer data under /gateway/customers as a Spring REST controller that turns path and
 * query parameters into a PaginationRequestParamDTO and hands it to a data-access object or to
 * CustomerRestService, wrapping each result in a ResponseEntity. The read endpoints share one
 * paging contract: the caller sends back the cursor and timestamp of the last entry it received to
 * get the next batch, and starts with cursor 0 and a 1970 timestamp. The write endpoints take a
 * JSON body, pass it unchanged to CustomerRestService and return its GatewayResponseDTO, with 201
 * for additions and 200 for modifications.
 */
package obvatia.rest.gateway.controllers;

import obvatia.dal.AbsTransactional;
import obvatia.dal.rest.PDAddressRest;
import obvatia.dal.rest.PDCustomerRest;
import obvatia.dal.rest.PDDeliveryPointRest;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.controllers.GenericController;
import obvatia.rest.exception.RestWebServicesException;
import obvatia.rest.gateway.dtos.BillingCommentTypeDTO;
import obvatia.rest.gateway.dtos.CustomerActivityRequestDTO;
import obvatia.rest.gateway.dtos.CustomerActivityResponseDTO;
import obvatia.rest.gateway.dtos.CustomerBillingCommentRequestDTO;
import obvatia.rest.gateway.dtos.CustomerBillingCommentTypeDTO;
import obvatia.rest.gateway.dtos.GatewayResponseDTO;
import obvatia.rest.gateway.dtos.InactivateCustomerRequestDTO;
import obvatia.rest.gateway.dtos.PaginableList;
import obvatia.rest.gateway.dtos.PaginationRequestParamDTO;
import obvatia.rest.gateway.dtos.ProductGroupPerCustomerRequestDTO;
import obvatia.rest.gateway.dtos.ProductGroupPerCustomerTypeDTO;
import obvatia.rest.gateway.dtos.customer.CustomerAddressesDTO;
import obvatia.rest.gateway.dtos.customer.CustomerInfoDTO;
import obvatia.rest.gateway.dtos.customer.DeliveryPointInfoDTO;
import obvatia.rest.gateway.service.CustomerRestService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.List;

import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.format.annotation.DateTimeFormat.ISO;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@AbsTransactional
@RestController("CustomerControllerForAPIGateway")
@RequestMapping("/gateway/customers")
public class CustomerController implements GenericController {					
	/**
	 * Customer, address and delivery point reads go straight to these data-access objects;
	 * inactivation, product groups, billing comments and activities go through customerService.
	 */
	private PDCustomerRest pdCustomerRest;
	private PDAddressRest pdAddress;
	private PDDeliveryPointRest pdDeliveryPoint;
	private CustomerRestService customerService;
	
	/**
	 * Fetches one customer by reusing the paged customer query: cursor 0, a timestamp at the start
	 * of 1970 and a limit of 1, so the first page asked for holds one entry.
	 */
	@Operation(summary = "Used to retrieve a customer using customer number")
	@GetMapping(path = "/number:{customerNumber}")
	public ResponseEntity<CustomerInfoDTO> getCustomer (@PathVariable long customerNumber,
			@RequestParam(required = false) List<String>  fields) throws ServerArchipelException {					
		// A customer number of 0 ends the call with a null return instead of a ResponseEntity; 0
		// is also the value getChangedCustomerList passes in this same argument position.
		if (customerNumber == 0)
			return null;

		// Midnight on 1 January 1970, which Timestamp.valueOf reads in the JVM default time zone;
		// the list endpoints default to 01:00 on that day instead.
		PaginationRequestParamDTO paginationInfo = new PaginationRequestParamDTO(0, Timestamp.valueOf(LocalDateTime.of(LocalDate.of(1970,1,1), LocalTime.of(0,0))), 1);

		// The trailing 0 fills the argument that getChangedCustomerList uses for
		// masterAccountNumber.
		PaginableList<CustomerInfoDTO> custList = pdCustomerRest.getCustomers(paginationInfo, fields , customerNumber, 0);

		// An empty result still answers 200 OK, with a null body; otherwise only the first element
		// of the page is returned.
		return new ResponseEntity<CustomerInfoDTO>(!custList.getResourceList().isEmpty() ? 
				custList.getResourceList().get(0) : null, HttpStatus.OK);
	}

	/**
	 * Pages over customers, optionally narrowed by masterAccountNumber, and passes 0 in the
	 * customer number position. With no parameters the defaults are cursor 0, 1970-01-01T01:00 and
	 * limit 500, so the first call returns up to 500 records; the caller then repeats the call
	 * with the cursor and timestamp taken from that page. fields is handed on as is and is null
	 * when omitted.
	 */
	@Operation(summary = "Get new or modified customers since {sinceTimestamp}", description = "The load methods return a PaginableList that includes the record list, Id, and Timestamp of the last entry. "
			+ "The last cursor > 0 indicates that there is still data to be loaded. To receive the next batch of data, "
			+ "send the last timestamp and cursor to subsequent calls (e.g., /customers?limit=10&fields=mainInfo&cursor=270771&sinceTimestamp=2020-03-06T13:48:19).")
	@GetMapping
	public ResponseEntity<PaginableList<CustomerInfoDTO>> getChangedCustomerList (
			@Parameter(name="sinceTimestamp" , description="since timestamp.Ex: 2000-10-31T01:30:00.000") @RequestParam (defaultValue = "1970-01-01T01:00:00.000") @DateTimeFormat(iso=ISO.DATE_TIME) LocalDateTime sinceTimestamp,
			@Parameter(name="cursor" , description="Last cursor value returned Ex: cursor=2534")@RequestParam (defaultValue = "0") long cursor,
			@Parameter(name="limit" , description="Number of returned records per page, Ex: limit=100. When missing, the defalut value is 500")@RequestParam (defaultValue = "500") int limit,
			@Parameter(name="masterAccountNumber" , description="Optional selection on master account") @RequestParam(defaultValue = "0") long masterAccountNumber,

			@Parameter(name="fields" , description="List of field categories (nodes) to be returned. When missing, all fields are returned; mainInfo category is always returned. "
					+ "Ex: fields=generalInfo,masterAccInfo. Possible values:mainInfo,generalInfo,orderingInfo,webPortalInfo,deliveryInfo,"
					+ "containerInfo,billingInfo,garmentInfo,specialInfo,ediInfo,masterAccInfo,lockerManagementInfo,deliveryDaysInfo" ) @RequestParam (required = false) List<String>  fields) throws ServerArchipelException{					

		return new ResponseEntity<PaginableList<CustomerInfoDTO>>(pdCustomerRest.getCustomers(
				new PaginationRequestParamDTO(cursor, Timestamp.valueOf(sinceTimestamp), limit), fields, 0, masterAccountNumber), HttpStatus.OK);
	}

	/**
	 * Takes only the paging parameters, so the address list is not narrowed to any customer or
	 * field category here.
	 */
	@Operation(summary = "Get customers addresses of modified customers/addresses since {sinceTimestamp}", description = "The load methods return a PaginableList that includes the record list, Id, and Timestamp of the last entry. "
			+ "The last cursor > 0 indicates that there is still data to be loaded. To receive the next batch of data, "
			+ "send the last timestamp and cursor to subsequent calls (e.g., /customers/addresses?limit=10&fields=mainInfo&cursor=270771&sinceTimestamp=2020-03-06T13:48:19).")
	@GetMapping(path ="/addresses")
	public ResponseEntity<PaginableList<CustomerAddressesDTO>> getCustomerAddresses (
			@RequestParam (defaultValue = "1970-01-01T01:00:00.000") @DateTimeFormat(iso=ISO.DATE_TIME) LocalDateTime sinceTimestamp,
			@RequestParam (defaultValue = "0") long cursor,
			@RequestParam (defaultValue = "500") int limit) throws ServerArchipelException {		

		return new ResponseEntity<PaginableList<CustomerAddressesDTO>>(pdAddress.getCustomerAddressList(
				new PaginationRequestParamDTO(cursor, Timestamp.valueOf(sinceTimestamp), limit)), HttpStatus.OK);		
	}

	/**
	 * A customer number of 0 is not forwarded: the method then answers 200 OK with a null body.
	 * Otherwise the page request and customer number go to getDeliveryPoints with null as the last
	 * argument, as in DeliveryPointController.
	 */
	@Operation(summary = "Get customer delivery points for a given customer number", description = "The load methods return a PaginableList that includes the record list, Id, and Timestamp of the last entry. "
			+ "The last cursor > 0 indicates that there is still data to be loaded. To receive the next batch of data, "
			+ "send the last timestamp and cursor to subsequent calls (e.g., /customers/number:10000/deliveryPoints?limit=10&fields=mainInfo&cursor=270771&sinceTimestamp=2020-03-06T13:48:19).")
	@GetMapping(path ="/number:{customerNumber}/deliveryPoints")
	public ResponseEntity<PaginableList<DeliveryPointInfoDTO>> getDeliveryPointList (@PathVariable long customerNumber, 
			@RequestParam (defaultValue = "1970-01-01T01:00:00.000") @DateTimeFormat(iso=ISO.DATE_TIME) LocalDateTime sinceTimestamp,
			@RequestParam (defaultValue = "0") long cursor,
			@RequestParam (defaultValue = "500") int limit) throws ServerArchipelException { 	

		return new ResponseEntity<PaginableList<DeliveryPointInfoDTO>>(customerNumber == 0 ? null : pdDeliveryPoint.getDeliveryPoints (
				new PaginationRequestParamDTO (cursor, Timestamp.valueOf(sinceTimestamp), limit), customerNumber, null), HttpStatus.OK);		
	}	

	/**
	 * The body reaches CustomerRestService unchanged; this method adds only the 200 status. It
	 * carries doCommit = true, as every write endpoint in this controller does.
	 */
	@Operation(summary="Inactivate a given customer since a given date or today's date")
	@PatchMapping (path = "/inactivateCustomer")
	@AbsTransactional (doCommit = true)
	public ResponseEntity<GatewayResponseDTO> inactivateCustomer (@RequestBody InactivateCustomerRequestDTO request) throws RestWebServicesException, ServerArchipelException  {			
		return new ResponseEntity<GatewayResponseDTO> (customerService.inactivateCustomer (request), HttpStatus.OK);
	}

	/**
	 * customerNumber comes from the path and reaches the service without the zero check done by
	 * getCustomer and getDeliveryPointList, so a 0 is passed on as is.
	 */
	@Operation(summary = "Used to retrieve a paginable list of product groups per customer", description="The load methods return a PaginableList that includes the record list, Id, and Timestamp of the last entry. "
			+ "The last cursor > 0 indicates that there is still data to be loaded. To receive the next batch of data, "
			+ "send the last timestamp and cursor to subsequent calls (e.g., /customers/productGroupsPerCustomer/1000000?limit=10&fields=mainInfo&cursor=270771&sinceTimestamp=2020-03-06T13:48:19).")
	@GetMapping (path = "/productGroupsPerCustomer/{customerNumber}")
	public ResponseEntity<PaginableList<ProductGroupPerCustomerTypeDTO>> getProductGroupPerCustomer (@PathVariable long customerNumber, 
			@RequestParam (defaultValue = "1970-01-01T01:00:00.000") @DateTimeFormat(iso=ISO.DATE_TIME) LocalDateTime sinceTimestamp,
			@Parameter(name="cursor" , description="Last cursor value returned Ex: cursor=2534")@RequestParam (defaultValue = "0") long cursor,
			@Parameter(name="limit" , description="Number of returned records per page, Ex: limit=100. When missing, the defalut value is 500")@RequestParam (defaultValue = "500") int limit) throws ServerArchipelException {		

		return new ResponseEntity<PaginableList<ProductGroupPerCustomerTypeDTO>> (customerService.getProductGroupPerCustomerByCustomerNumber(customerNumber, 
				new PaginationRequestParamDTO(cursor, Timestamp.valueOf(sinceTimestamp), limit)), HttpStatus.OK);		
	}

	/**
	 * Adding and modifying take the same ProductGroupPerCustomerRequestDTO body; the add answers
	 * 201 Created and the modify 200 OK.
	 */
	@Operation(summary = "Used to add a product group per customer")
	@PostMapping (path = "/productGroupsPerCustomer")
	@AbsTransactional(doCommit = true)
	public ResponseEntity<GatewayResponseDTO> addProductGroupPerCustomer (@RequestBody ProductGroupPerCustomerRequestDTO request) throws Exception  {			
		return new ResponseEntity<GatewayResponseDTO> (customerService.addProductGroupPerCustomer (request), HttpStatus.CREATED);
	}

	@Operation(summary="Used to modify a product group per customer")
	@PatchMapping (path = "/productGroupsPerCustomer")
	@AbsTransactional(doCommit = true)
	public ResponseEntity<GatewayResponseDTO> modifyProductGroupPerCustomer (@RequestBody ProductGroupPerCustomerRequestDTO request) throws Exception  {			
		return new ResponseEntity<GatewayResponseDTO> (customerService.modifyProductGroupPerCustomer (request), HttpStatus.OK);
	}

	/**
	 * Unlike the other reads, customerNumber is a required query parameter here rather than a path
	 * segment, so a request without it is rejected by Spring before this method runs.
	 */
	@Operation(summary = "Used to retrieve a paginable list of customer billing comments", description="The load methods return a PaginableList that includes the record list, Id, and Timestamp of the last entry. "
			+ "The last cursor > 0 indicates that there is still data to be loaded. To receive the next batch of data, "
			+ "send the last timestamp and cursor to subsequent calls (e.g., /customers/customerBillingComments?limit=10&fields=mainInfo&cursor=270771&sinceTimestamp=2020-03-06T13:48:19).")
	@GetMapping (path = "/customerBillingComments")
	@AbsTransactional (doCommit = true)
	public ResponseEntity<PaginableList<BillingCommentTypeDTO>> getCustomerBillingComment (
			@RequestParam (defaultValue = "1970-01-01T01:00:00.000") @DateTimeFormat(iso=ISO.DATE_TIME) LocalDateTime sinceTimestamp,
			@RequestParam (defaultValue = "0") long cursor,
			@RequestParam (defaultValue = "500") int limit,
			@RequestParam long customerNumber) throws Exception {	

		// Only the customer number is set on this otherwise empty DTO, which the service receives
		// next to the page request.
		CustomerBillingCommentTypeDTO request = new CustomerBillingCommentTypeDTO ();
		request.setCustomerNumber(customerNumber);

		return new ResponseEntity<PaginableList<BillingCommentTypeDTO>> (customerService.getCustomerBillingComment (request,
				new PaginationRequestParamDTO(cursor, Timestamp.valueOf(sinceTimestamp), limit)), HttpStatus.OK);		
	}

	/**
	 * Adding answers 201 Created; the modify endpoint below takes the same
	 * CustomerBillingCommentRequestDTO body and answers 200 OK.
	 */
	@Operation(summary = "Used to add customer billing comments")
	@PostMapping (path = "/customerBillingComments")
	@AbsTransactional(doCommit = true)
	public ResponseEntity<GatewayResponseDTO> addCustomerBillingComment (@RequestBody CustomerBillingCommentRequestDTO request) throws Exception  {			
		return new ResponseEntity<GatewayResponseDTO> (customerService.addCustomerBillingComment (request), HttpStatus.CREATED);
	}

	@Operation(summary="Used to modify customer billing comments")
	@PatchMapping (path = "/customerBillingComments")
	@AbsTransactional(doCommit = true)
	public ResponseEntity<GatewayResponseDTO> modifyCustomerBillingComment (@RequestBody CustomerBillingCommentRequestDTO request) throws Exception  {			
		return new ResponseEntity<GatewayResponseDTO> (customerService.modifyCustomerBillingComment (request), HttpStatus.OK);
	}

	/**
	 * Activities follow the same split as billing comments: POST adds with 201 Created and PATCH
	 * modifies with 200 OK, both with a CustomerActivityRequestDTO body.
	 */
	@Operation(summary = "Used to add a customer activity")
	@PostMapping(path = "/customerActivities")
	@AbsTransactional(doCommit = true)
	public ResponseEntity<GatewayResponseDTO> addCustomerActivity (@RequestBody CustomerActivityRequestDTO request) throws Exception {
		return new ResponseEntity<> (customerService.addCustomerActivity(request), HttpStatus.CREATED);		
	}

	@Operation(summary = "Used to modify a customer activity")
	@PatchMapping(path = "/customerActivities")
	@AbsTransactional(doCommit = true)
	public ResponseEntity<GatewayResponseDTO> updateCustomerActivity (@RequestBody CustomerActivityRequestDTO request) throws Exception {
		return new ResponseEntity<> (customerService.updateCustomerActivity(request), HttpStatus.OK);		
	}

	/**
	 * The customer number goes to the service as a plain argument next to the page request, rather
	 * than inside a request DTO as for billing comments.
	 */
	@Operation(summary = "Used to retrieve a paginable list of customer activities by customer number", description="The load methods return a PaginableList that includes the record list, Id, and Timestamp of the last entry. "
			+ "The last cursor > 0 indicates that there is still data to be loaded. To receive the next batch of data, "
			+ "send the last timestamp and cursor to subsequent calls (e.g., /customers/customerActivity/100000?limit=10&fields=mainInfo&cursor=270771&sinceTimestamp=2020-03-06T13:48:19).")
	@GetMapping (path = "/customerActivities/{customerNumber}")
	@AbsTransactional(doCommit = true)
	public ResponseEntity<PaginableList<CustomerActivityResponseDTO>> getCustomerActivity (@PathVariable long customerNumber,
			@RequestParam (defaultValue = "1970-01-01T01:00:00.000") @DateTimeFormat(iso=ISO.DATE_TIME) LocalDateTime sinceTimestamp,
			@Parameter(name="cursor" , description="Last cursor value returned Ex: cursor=2534")@RequestParam (defaultValue = "0") long cursor,
			@Parameter(name="limit" , description="Number of returned records per page, Ex: limit=100. When missing, the defalut value is 500")@RequestParam (defaultValue = "500") int limit) throws ServerArchipelException {		

		return new ResponseEntity<PaginableList<CustomerActivityResponseDTO>> (customerService.getCustomerActivities(customerNumber,
				new PaginationRequestParamDTO(cursor, Timestamp.valueOf(sinceTimestamp), limit)), HttpStatus.OK);		
	}	
}
