/*
 * Answers GET requests under /gateway/routeControls for three kinds of record: route controls over
 * a span of driving dates, and the stops and delivery points of one route. Each handler converts
 * its query parameters into the shapes the data-access objects take, makes one call and returns
 * the result with 200. Every handler builds a PaginationRequestParamDTO from cursor,
 * sinceTimestamp and limit and turns ISO dates into java.sql.Date values. The per-route reads also
 * pack a RouteRequestParamDTO. Each handler uses its own field, one per kind of record, and no
 * other state is shared.
 */
package obvatia.rest.gateway.controllers;

import obvatia.dal.AbsTransactional;
import obvatia.dal.rest.PDDeliveryPointRest;
import obvatia.dal.rest.PDRouteControlRest;
import obvatia.dal.rest.PDStopRest;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.controllers.GenericController;
import obvatia.rest.gateway.dtos.PaginableList;
import obvatia.rest.gateway.dtos.PaginationRequestParamDTO;
import obvatia.rest.gateway.dtos.RouteRequestParamDTO;
import obvatia.rest.gateway.dtos.customer.DeliveryPointInfoDTO;
import obvatia.rest.gateway.dtos.route.RouteControlInfoDTO;
import obvatia.rest.gateway.dtos.route.StopInfoDTO;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;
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

/**
 * AbsTransactional appears only here at class level; no handler adds its own with doCommit = true.
 */
@RestController
@RequestMapping("/gateway/routeControls")
@AbsTransactional
public class RouteControlController implements GenericController{
		
	/**
	 * Queried only by getRouteControls.
	 */
	private PDRouteControlRest pdRouteControl;
	/**
	 * Queried only by getStopControls.
	 */
	private PDStopRest pdStop;
	/**
	 * Queried only by getDeliveryPointsPerRoute.
	 */
	private PDDeliveryPointRest pdDeliveryPoint;
	
	/**
	 * The fromDrivingDate default is a SpEL expression that Spring evaluates when it resolves the
	 * argument, so a missing value becomes LocalDate.now() on the server's clock and zone.
	 * toDrivingDate defaults instead to the fixed sentinel 2000-01-31, which the body swaps for
	 * fromDrivingDate. A caller who explicitly sends 2000-01-31 is therefore treated as if the
	 * parameter were absent.
	 */
	@Operation(summary = "Get route controls having packing status completed, "
			+ "driving dates in the specified interval fromDrivingDate, toDrivingDate "
			+ "and belonging to the specified plant."
			+ "When fromDrivingDate not sent, then the routecontrols "
			+ "having drivingdate = current date are searched for."
			+ "When toDrivingDate not sent, then the routecontrols "
			+ "having drivingdate = fromDrivingdate are searched for."
			+ "When plant code not sent, the route controls from any plant are retrieved." , 
			description = "The load methods return a PaginableList that includes the record list, Id, "
					+ "and Timestamp of the last entry. The last cursor > 0 indicates that there is"
					+ " still data to be loaded. To receive the next batch of data, send the last "
					+ "timestamp and cursor to subsequent calls (e.g., "
					+ "/routeControls?limit=10&fields=mainInfo&cursor=270771&sinceTimestamp=2020-03-06T13:48:19).")
	@ResponseBody
	@GetMapping
	public ResponseEntity<PaginableList<RouteControlInfoDTO>> getRouteControls(
			@Parameter(name = "sinceTimestamp", 
			description = "since timestamp.Ex: 2000-01-31T01:00:00.000") 
			@RequestParam(defaultValue = "1970-01-01T01:00:00.000") 
			@DateTimeFormat(iso = ISO.DATE_TIME) LocalDateTime sinceTimestamp,
			
			@RequestParam(defaultValue = "0") long cursor,
			
			@Parameter(name = "limit", description = "Number of returned records per page, "
					+ "Ex: limit=100. When missing, the defalut value is 500") 
			@RequestParam(defaultValue = "500") int limit,
			
			@Parameter(name = "fromDrivingDate", description = "from Driving Date.Ex: 2022-10-25") 
			@RequestParam(defaultValue = "#{T(java.time.LocalDate).now()}") 
			@DateTimeFormat(iso = ISO.DATE) LocalDate fromDrivingDate,
			
			@RequestParam(defaultValue = "2000-01-31") 
			@DateTimeFormat(iso = ISO.DATE) LocalDate toDrivingDate,
			
			@RequestParam(defaultValue = "") String plantCode) 
		throws ServerArchipelException {
	
		//when driving date is sent but not toDrivingDate, then toDrivingDate = fromDrivingdate
		if (toDrivingDate.equals(LocalDate.of(2000, 1, 31))) {
			// Example: ?fromDrivingDate=2022-10-25 alone gives the one-day range 2022-10-25 to
			// 2022-10-25. With neither date sent, both ends become today's date. The two dates are
			// not compared, so a toDrivingDate earlier than fromDrivingDate is passed on
			// unchanged.
			toDrivingDate = fromDrivingDate;
		}
		
		// Timestamp.valueOf reads sinceTimestamp in the JVM's default time zone; cursor and limit
		// pass through unchanged.
		PaginationRequestParamDTO paginationInfo = 
				new PaginationRequestParamDTO(cursor, Timestamp.valueOf(sinceTimestamp), limit);
		
		// plantCode.isEmpty() maps both an absent parameter and an explicit plantCode= to null, so
		// the data layer sees one form for no plant filter. Date.valueOf turns each LocalDate into
		// a java.sql.Date for the same calendar day.
		return new ResponseEntity<>(
				pdRouteControl.getRouteControls(paginationInfo, Date.valueOf(fromDrivingDate), Date.valueOf(toDrivingDate), plantCode.isEmpty() ? null : plantCode),
				HttpStatus.OK);
	}
	
	
	/**
	 * drivingDate, plantCode and routeNumber have no defaults. Spring rejects a request that lacks
	 * any of them, or whose routeNumber is not an int, before this method runs; only the
	 * pagination parameters are optional.
	 */
	@Operation(summary = "Get stops belonging to the route control defined by driving date, "
			+ "plant code and route number in input.", 
	description = "The load methods return a PaginableList that includes the record list, Id, "
			+ "and Timestamp of the last entry. The last cursor > 0 indicates that there is"
			+ " still data to be loaded. To receive the next batch of data, send the last "
			+ "timestamp and cursor to subsequent calls (e.g., "
			+ "/routeControls/stops?limit=10&fields=mainInfo&cursor=270771&"
			+ "sinceTimestamp=2020-03-06T13:48:19).")
	@ResponseBody
	@GetMapping(path = "/stops")
	public ResponseEntity<PaginableList<StopInfoDTO>> getStopControls(
			@Parameter(name = "sinceTimestamp", 
			description = "since timestamp.Ex: 2000-01-31T01:00:00.000") 
			@RequestParam(defaultValue = "1970-01-01T01:00:00.000") 
			@DateTimeFormat(iso = ISO.DATE_TIME) LocalDateTime sinceTimestamp,
			
			@RequestParam(defaultValue = "0") long cursor,
			
			@RequestParam(defaultValue = "500") int limit,
			
			@Parameter(name = "drivingDate", description = "driving Date.Ex: 2022-10-25") 
			@RequestParam @DateTimeFormat(iso = ISO.DATE) LocalDate drivingDate,
			
			@RequestParam String plantCode,
			@RequestParam int routeNumber) 
					throws ServerArchipelException {
	
		
		PaginationRequestParamDTO paginationInfo = 
				new PaginationRequestParamDTO(cursor, Timestamp.valueOf(sinceTimestamp), limit);
		
		// The three route keys go into the constructor in the order routeNumber, date, plantCode.
		// getDeliveryPointsPerRoute packs them the same way, so both reads address a route
		// identically.
		RouteRequestParamDTO routeInfo = 
				new RouteRequestParamDTO(routeNumber, Date.valueOf(drivingDate), plantCode);
		
		return new ResponseEntity<>(
				pdStop.getRouteControlStops(paginationInfo, routeInfo),
				HttpStatus.OK);
	}
	
	
	/**
	 * Takes the same parameters as getStopControls, with the same ones required, and differs only
	 * in the data-access call it makes.
	 */
	@Operation(summary = "Get delivery points belonging to the route defined by driving date, "
			+ "route number and plant code in input.", 
	description = "The load methods return a PaginableList that includes the record list, Id, "
			+ "and Timestamp of the last entry. The last cursor > 0 indicates that there is"
			+ " still data to be loaded. To receive the next batch of data, send the last "
			+ "timestamp and cursor to subsequent calls (e.g., "
			+ "/routeControls/deliveryPoints?limit=10&fields=mainInfo&cursor=270771"
			+ "&sinceTimestamp=2020-03-06T13:48:19).")
	@ResponseBody
	@GetMapping(path = "/deliveryPoints")
	public ResponseEntity<PaginableList<DeliveryPointInfoDTO>> getDeliveryPointsPerRoute(
			@Parameter(name = "sinceTimestamp", 
			description = "since timestamp.Ex: 2000-01-31T01:00:00.000") 
			@RequestParam(defaultValue = "1970-01-01T01:00:00.000") 
			@DateTimeFormat(iso = ISO.DATE_TIME) LocalDateTime sinceTimestamp,
			
			@RequestParam(defaultValue = "0") long cursor,
			
			@RequestParam(defaultValue = "500") int limit,
			
			@Parameter(name = "drivingDate", description = "driving Date.Ex: 2022-10-25") 
			@RequestParam @DateTimeFormat(iso = ISO.DATE) LocalDate drivingDate,
			
			@RequestParam String plantCode,
			@RequestParam int routeNumber) 
					throws ServerArchipelException {
	
		
		PaginationRequestParamDTO paginationInfo = 
				new PaginationRequestParamDTO(cursor, Timestamp.valueOf(sinceTimestamp), limit);
		
		RouteRequestParamDTO routeInfo = 
				new RouteRequestParamDTO(routeNumber, Date.valueOf(drivingDate), plantCode);
		
		// The second argument is the constant -1L on every request; only the pagination and route
		// filters vary between calls.
		return new ResponseEntity<>(
					pdDeliveryPoint.getDeliveryPoints(paginationInfo, -1L, routeInfo),
				HttpStatus.OK);
	}
}
