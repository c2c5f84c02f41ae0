/*
 * Serves delivery point reads under /gateway/deliveryPoints, either paging over delivery points
 * through PDDeliveryPointRest or collecting query parameters into a request DTO for
 * DeliveryPointRestService. The general list uses the shared cursor and sinceTimestamp paging,
 * while the two service-day endpoints build their request objects field by field and only the ext
 * service day call also forwards a page request. Every result is returned with 200 OK.
 */
package obvatia.rest.gateway.controllers;

import obvatia.dal.AbsTransactional;
import obvatia.dal.rest.PDDeliveryPointRest;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.controllers.GenericController;
import obvatia.rest.gateway.dtos.CustomerServiceDayRequestDTO;
import obvatia.rest.gateway.dtos.CustomerServiceDayResponseDTO;
import obvatia.rest.gateway.dtos.ExtServiceDayRequestDTO;
import obvatia.rest.gateway.dtos.ExtServiceDayResponseDTO;
import obvatia.rest.gateway.dtos.PaginableList;
import obvatia.rest.gateway.dtos.PaginationRequestParamDTO;
import obvatia.rest.gateway.dtos.customer.DeliveryPointInfoDTO;
import obvatia.rest.gateway.service.DeliveryPointRestService;

import io.swagger.v3.oas.annotations.Operation;

import java.sql.Timestamp;
import java.time.LocalDateTime;

import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.format.annotation.DateTimeFormat.ISO;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@AbsTransactional
@RestController("DeliveryPointControllerForAPIGateway")
@RequestMapping("/gateway/deliveryPoints")
public class DeliveryPointController implements GenericController{	
	/**
	 * Paging reads go straight to the data-access object; service-day queries go through the
	 * service.
	 */
	private PDDeliveryPointRest pdDeliveryPoint;
	private DeliveryPointRestService deliveryPointRestService;		

	@Operation(summary = "Get changed delivery points since {sinceTimestamp}", description = "The load methods return a PaginableList that includes the record list, Id, and Timestamp of the last entry. "
			+ "The last cursor > 0 indicates that there is still data to be loaded. To receive the next batch of data, "
			+ "send the last timestamp and cursor to subsequent calls (e.g., /deliveryPoints?limit=10&fields=mainInfo&cursor=270771&sinceTimestamp=2020-03-06T13:48:19).")
	@ResponseBody
	@GetMapping
	public ResponseEntity<PaginableList<DeliveryPointInfoDTO>> getDeliveryPointList (@RequestParam (defaultValue = "1970-01-01T01:00:00.000") @DateTimeFormat(iso=ISO.DATE_TIME) LocalDateTime sinceTimestamp,
			@RequestParam (defaultValue = "0") long cursor,
			@RequestParam (defaultValue = "500") int limit) throws ServerArchipelException {

		// With the defaults this is cursor 0, 1970-01-01T01:00 and limit 500, which asks for the
		// first page of up to 500 entries.
		PaginationRequestParamDTO paginationInfo = new PaginationRequestParamDTO(cursor, Timestamp.valueOf(sinceTimestamp), limit);

		// Passes -1 where CustomerController.getDeliveryPointList passes the requested customer
		// number; the last argument is null in both.
		return new ResponseEntity<PaginableList<DeliveryPointInfoDTO>>(pdDeliveryPoint.getDeliveryPoints(paginationInfo, -1, null), HttpStatus.OK);		
	}	

	/**
	 * Most filters are required, so Spring rejects a request that lacks one before this method
	 * runs; yearNumber and languageCode may be omitted and then arrive as null. showPlannedForPast
	 * is bound to a Character from the query string.
	 */
	@Operation(summary = "Used to retrieve a paginable list of customer service days", description="The load methods return a PaginableList that includes the record list, Id, and Timestamp of the last entry. "
			+ "The last cursor > 0 indicates that there is still data to be loaded. To receive the next batch of data, "
			+ "send the last timestamp and cursor to subsequent calls (e.g., /deliveryPoints/customerServiceDays?limit=10&fields=mainInfo&cursor=270771&sinceTimestamp=2020-03-06T13:48:19).")
	@GetMapping (path = "/customerServiceDays")
	public ResponseEntity<PaginableList<CustomerServiceDayResponseDTO>> getCustomerServiceDay (@RequestParam (defaultValue = "1970-01-01T01:00:00.000") @DateTimeFormat(iso=ISO.DATE_TIME) LocalDateTime sinceTimestamp,
			@RequestParam (defaultValue = "0") long cursor,
			@RequestParam (defaultValue = "500") int limit,
			@RequestParam long customerNumber,
			@RequestParam Long departmentNumber,
			@RequestParam Long distributionPointNumber,
			@RequestParam(required = false) Integer yearNumber,
			@RequestParam String productCode,
			@RequestParam String sizeDefinitionCode,
			@RequestParam String finishingMethodCode,
			@RequestParam Character showPlannedForPast,
			@RequestParam (required = false) String languageCode
			) throws Exception {
		
		// Builds the single argument of the service call from the filters, copying each one onto
		// the request DTO.
		CustomerServiceDayRequestDTO request = new CustomerServiceDayRequestDTO ();
		request.setCustomerNumber(customerNumber);
		request.setDepartmentNumber(departmentNumber);
		request.setDistributionPointNumber(distributionPointNumber);
		request.setYearNumber(yearNumber);
		request.setProductCode(productCode);
		request.setSizeDefinitionCode(sizeDefinitionCode);
		request.setFinishingMethodCode(finishingMethodCode);
		request.setShowPlannedForPast (showPlannedForPast);
		request.setLanguageCode(languageCode);		
		
		return new ResponseEntity<PaginableList<CustomerServiceDayResponseDTO>>(deliveryPointRestService.getCustomerServiceDay(request), HttpStatus.OK);		
	}

	/**
	 * fromDate and toDate are required long values and are copied unchanged; languageCode and
	 * deliveryPointCode may be omitted and are then null.
	 */
	@Operation(summary = "Used to retrieve a paginable list of ext service days", description="The load methods return a PaginableList that includes the record list, Id, and Timestamp of the last entry. "
			+ "The last cursor > 0 indicates that there is still data to be loaded. To receive the next batch of data, "
			+ "send the last timestamp and cursor to subsequent calls (e.g., /deliveryPoints/extServiceDays?limit=10&fields=mainInfo&cursor=270771&sinceTimestamp=2020-03-06T13:48:19).")
	@GetMapping (path = "/extServiceDays")
	public ResponseEntity<PaginableList<ExtServiceDayResponseDTO>> getExtServiceDay (@RequestParam (defaultValue = "1970-01-01T01:00:00.000") @DateTimeFormat(iso=ISO.DATE_TIME) LocalDateTime sinceTimestamp,
			@RequestParam (defaultValue = "0") long cursor,
			@RequestParam (defaultValue = "500") int limit,
			@RequestParam long customerNumber,
			@RequestParam long fromDate,
			@RequestParam long toDate,
			@RequestParam (required = false) String languageCode,
			@RequestParam (required = false) String deliveryPointCode
			) throws Exception {
		
		ExtServiceDayRequestDTO request = new ExtServiceDayRequestDTO ();
		request.setCustomerNumber(customerNumber);
		request.setFromDate(fromDate);
		request.setToDate(toDate);
		request.setLanguageCode(languageCode);
		request.setDeliveryPointCode(deliveryPointCode);
		
		// The page request is built from cursor, sinceTimestamp and limit and passed to the
		// service together with the filter DTO.
		return new ResponseEntity<PaginableList<ExtServiceDayResponseDTO>>(deliveryPointRestService.getExtServiceDay(request, 
				new PaginationRequestParamDTO(cursor, Timestamp.valueOf(sinceTimestamp), limit)), HttpStatus.OK);		
	}		
}
