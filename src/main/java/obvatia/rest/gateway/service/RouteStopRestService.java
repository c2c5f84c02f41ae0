/*
 * Applies timing changes to route stops from a batch of REST items, processing each item in order.
 * For each item it first checks that at least one of four values is present and that the key
 * fields are filled. It then parses and range-checks the opening and closing times, and resolves
 * the plant, the day and the route. Next it finds the route stop, either by stop number alone or
 * by customer plus optional delivery point. It writes travel and service minutes on the route
 * stop. Opening and closing hours are written for a delivery point and the route's driving day.
 */
package obvatia.rest.gateway.service;

import obvatia.bl.GenericService;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DeliveryPointOpeningHour;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.dal.customer.PDDeliveryPoint;
import obvatia.dal.customer.PDDeliveryPointOpeningHour;
import obvatia.dal.rest.PDDeliveryPointRest;
import obvatia.dal.rest.PDRouteStopRest;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.gateway.dtos.RouteStopCountDTO;
import obvatia.rest.gateway.dtos.RouteStopTimeRequestDTO;
import obvatia.rest.gateway.dtos.RouteStopTimeResponseDTO;
import obvatia.rest.gateway.dtos.RouteStopTimeTypeDTO;
import obvatia.rest.gateway.exception.RestBadRequestException;
import obvatia.rest.gateway.exception.RestPreconditionFailedException;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSStringUtils;

import java.sql.Date;
import java.sql.Time;
import java.time.LocalDate;
import java.util.List;
import java.util.regex.Pattern;

import org.springframework.stereotype.Service;

@Service
public class RouteStopRestService extends GenericService {

	/**
	 * The pattern only checks the shape digits-colon-digits over the whole string; it sets no
	 * length or range, so "7:5" passes and hour and minute limits are enforced separately.
	 */
	private static final Pattern TIME_PATTERN = Pattern.compile("\\d+:\\d+");

	private PDDeliveryPoint pdDeliveryPoint;

	private PDDeliveryPointOpeningHour pdDelPointOpeningHour;

	private RestServicesCommonMethods restServicesCommonMethods;

	private PDRouteStopRest pdRouteStopRest;

	private PDDeliveryPointRest pdDeliveryPointRest;

	public RouteStopTimeResponseDTO modifyRouteStopTime(RouteStopTimeRequestDTO request) throws Exception {

		List<RouteStopTimeTypeDTO> routeStopTimeList = request.getRouteStopTime();
		// Items are handled one after another; the first item that throws stops the loop, so later
		// items are not processed while writes already made for earlier items stay as issued.
		for (RouteStopTimeTypeDTO routeStopTimeType : routeStopTimeList) {
			processRouteStopTime(routeStopTimeType);
		}

		// construct response
		RouteStopTimeResponseDTO response = new RouteStopTimeResponseDTO();
		response.setErrorCode("OK");
		return response;
	}

	private void processRouteStopTime(RouteStopTimeTypeDTO request) throws Exception {
		/* RSCW002 verify if mandatory fields are empty */
		if (request.getOpeningHours() == null && request.getClosingHours() == null && request.getTravelMinutes() == null && request.getServiceMinutes() == null) {
			// opening hours, closing hours, travel minutes, service minutes are empty
			throw new RestPreconditionFailedException("RSCW002");
		}
		// validate mandatory fields here
		validateMandatoryFields(request);

		Time openingHours = checkOpeningHours(request);
		Time closingHours = checkClosingHours(request);

		/* RSC009 verify if closing hours is before opening hours */
		if (openingHours != null && closingHours != null && closingHours.before(openingHours)) {
			// closing hours is earlier than opening hours for the same delivery point
			throw new RestPreconditionFailedException("RSC009");
		}

		long plantID = restServicesCommonMethods.validatePlant(request.getPlantCode());
		long dayID = restServicesCommonMethods.validateDay(request.getDayNumber());
		Route route = restServicesCommonMethods.validateRoute(request.getRouteNumber(), plantID, dayID);

		// validate customer
		long customerID = 0;
		long sentDeliveryPointID = 0;
		RouteStop routeStop;
		// A customer number of zero or below is treated as absent, so the stop must be
		// identifiable from route and stop number alone.
		if (request.getCustomerNumber() <= 0L) {
			routeStop = getRouteStopWhenNoInputCustomer(request, route);
			customerID = routeStop.getCustomer().getID();
			sentDeliveryPointID = validateSentDeliveryPoint(request.getDeliveryPointCode(), customerID);
			// With no customer sent, a delivery point code is still checked against the stop's own
			// customer and must match the stop's delivery point when the stop has one.
			if (sentDeliveryPointID != 0 && routeStop.getDeliveryPoint() != null && sentDeliveryPointID != routeStop.getDeliveryPoint().getID()) {
				// sent delivery point does not match the route stop
				throw new RestPreconditionFailedException("RSC006");
			}
		} else {
			customerID = restServicesCommonMethods.validateCustomer(request.getCustomerNumber(), true, false, null, false);
			sentDeliveryPointID = validateSentDeliveryPoint(request.getDeliveryPointCode(), customerID);
			routeStop = getRouteStopForSentCustomer(request.getStopNumber().intValue(), route, customerID, sentDeliveryPointID);
		}
		// The route is attached here because the opening-hour step reads the driving day from
		// routeStop.getRoute(), and neither lookup branch sets it.
		routeStop.setRoute(route);

		// update travel/service minutes
		if (request.getTravelMinutes() != null || request.getServiceMinutes() != null) {
			// A missing value is sent as 0; for example travel 15 with no service minutes calls
			// the update with (id, 15, 0).
			pdRouteStopRest.updateTravelAndServiceMinutes(routeStop.getID(), request.getTravelMinutes() != null ? request.getTravelMinutes().intValue() : 0,
					request.getServiceMinutes() != null ? request.getServiceMinutes().intValue() : 0);
		}

		processDeliveryPointOpeningHour(openingHours, closingHours, routeStop, sentDeliveryPointID);
	}

	private void processDeliveryPointOpeningHour(Time openingHours, Time closingHours, RouteStop routeStop, long sentDeliveryPointID)
			throws ServerArchipelException, RestPreconditionFailedException {
		if (openingHours == null && closingHours == null) {
			return;
		}

		// update opening/closing hours
		long deliveryPointIDToBeUpdated = sentDeliveryPointID > 0 ? sentDeliveryPointID : getDeliveryPointIDToBeUpdated(routeStop);

		DeliveryPointOpeningHour deliveryPointOpeningHour = new DeliveryPointOpeningHour();
		deliveryPointOpeningHour.setDeliveryPoint(new DeliveryPoint(deliveryPointIDToBeUpdated));
		// Opening hours are stored per delivery point and day, using the route's driving day
		// rather than the request's day number.
		deliveryPointOpeningHour.setDay(new Day(routeStop.getRoute().getDrivingDay()));

		pdDelPointOpeningHour.createOrUpdateInfoForWS(deliveryPointOpeningHour, openingHours, closingHours);
	}

	/**
	 * Finds the active route stop of the customer on the route; fails with RSC003, RSC006 or RSC004.
	 */
	private RouteStop getRouteStopForSentCustomer(int stopNr, Route route, long customerID, long sentDeliveryPointID)
			throws ServerArchipelException, RestPreconditionFailedException {
		RouteStopCountDTO routeStopCountDTO = pdRouteStopRest.getRouteStopForCustRouteDelPoint(customerID, route.getID(), sentDeliveryPointID, stopNr);
		if (routeStopCountDTO == null) {
			// route stop not found
			throw new RestPreconditionFailedException("RSC003");
		}

		// A mismatch is rejected only if the stop has its own non-zero delivery point that differs
		// from the sent one. That counts when a point was sent, or when none was sent but more
		// than one route stop was counted. Example: sent 0, stop point 7, count 1 is accepted;
		// count 2 fails with RSC006.
		if (routeStopCountDTO.getDeliveryPointID() != sentDeliveryPointID
				&& routeStopCountDTO.getDeliveryPointID() != 0L && (sentDeliveryPointID != 0L || routeStopCountDTO.getCountRouteStop() > 1)) {
			// sent delivery point does not match the route stop
			throw new RestPreconditionFailedException("RSC006");
		}

		Date today = Date.valueOf(LocalDate.now());
		// The stop must be active today: an active date after today or an inactive date before
		// today both give RSC004.
		if (ABSDateUtils.compareSQLDates(routeStopCountDTO.getActiveDate(), today) == 1
				|| ABSDateUtils.compareSQLDates(routeStopCountDTO.getInactiveDate(), today) < 0) {
			// route stop is inactive
			throw new RestPreconditionFailedException("RSC004");
		}

		RouteStop routeStop = new RouteStop(routeStopCountDTO.getRouteStopID());
		// The delivery point is set only when positive, so a stop without one falls back to the
		// customer lookup in getDeliveryPointIDToBeUpdated.
		if (routeStopCountDTO.getDeliveryPointID() > 0) {
			routeStop.setDeliveryPoint(new DeliveryPoint(routeStopCountDTO.getDeliveryPointID()));
		}
		routeStop.setCustomer(new Customer(customerID));
		return routeStop;
	}

	/**
	 * Returns 0 for an empty code, which callers treat as "no delivery point sent"; a non-empty
	 * code must name an existing, active point of this customer.
	 */
	private long validateSentDeliveryPoint(String deliveryPointCode, long customerID) throws ServerArchipelException, RestPreconditionFailedException {
		if (ABSStringUtils.isEmpty(deliveryPointCode)) {
			return 0;
		}

		DeliveryPoint dp = pdDeliveryPointRest.getDeliveryPointForCustomerAndCode(customerID, deliveryPointCode);
		if (dp == null) {
			// delivery point does not exist
			throw new RestPreconditionFailedException("CUS005");
		}

		if (!dp.isActive()) {
			// delivery point is inactive
			throw new RestPreconditionFailedException("CUS008");
		}

		return dp.getID();
	}

	private RouteStop getRouteStopWhenNoInputCustomer(RouteStopTimeTypeDTO request, Route route) throws ServerArchipelException, RestPreconditionFailedException {
		// The count must be exactly one: zero gives RSC003, and more than one means the stop
		// number is ambiguous without a customer (WRR064).
		int noActiveRouteStop = pdRouteStopRest.getNoOfActiveRouteStopNumberForSameRoute(route.getID(), request.getStopNumber());

		if (noActiveRouteStop == 0) {
			// route stop not found
			throw new RestPreconditionFailedException("RSC003");
		}

		if (noActiveRouteStop > 1) {
			// There are different stop records available. required input data is missing
			throw new RestPreconditionFailedException("WRR064");
		}

		return pdRouteStopRest.getOneActiveRouteStopForStopNumberAndRoute(route.getID(), request.getStopNumber());
	}

	private Time checkClosingHours(RouteStopTimeTypeDTO request) throws RestPreconditionFailedException, RestBadRequestException {
		/* RSC023 RSC024 verify closing hour */
		if (request.getClosingHours() == null) {
			return null;
		}

		if (!TIME_PATTERN.matcher(request.getClosingHours()).matches()) {
			// wrong closing hour input, format: hh:mm
			throw new RestPreconditionFailedException("RSC026");
		}

		String[] closingTime = request.getClosingHours().split(":");
		// Hour and minute are range-checked separately after the shape check; a digit run too long
		// for an int makes Integer.valueOf throw NumberFormatException instead of a coded error.
		long closingHour = Integer.valueOf(closingTime[0]);
		if (closingHour > 23) {
			// wrong closing hour input, hour is bigger than 23
			throw new RestPreconditionFailedException("RSC023");
		}

		long closingMinute = Integer.valueOf(closingTime[1]);
		if (closingMinute > 59) {
			// wrong closing minute input, minute is bigger than 59
			throw new RestPreconditionFailedException("RSC024");
		}
		// Packs the time as an HHMMSS-style number with zero seconds, for example "18:45" gives
		// 18*10000 + 45*100 = 184500.
		return restServicesCommonMethods.validateTime((closingHour * 10000) + (closingMinute * 100));
	}

	private Time checkOpeningHours(RouteStopTimeTypeDTO request) throws RestPreconditionFailedException, RestBadRequestException {
		/* RSC021 RSC022 verify opening hour */
		if (request.getOpeningHours() == null) {
			return null;
		}

		if (!TIME_PATTERN.matcher(request.getOpeningHours()).matches()) {
			// wrong opening hour input, format: hh:mm
			throw new RestPreconditionFailedException("RSC025");
		}

		String[] openingTime = request.getOpeningHours().split(":");
		long openingHour = Integer.valueOf(openingTime[0]);
		if (openingHour > 23) {
			// wrong opening hour input, hour is bigger than 23
			throw new RestPreconditionFailedException("RSC021");
		}

		long openingMinute = Integer.valueOf(openingTime[1]);
		if (openingMinute > 59) {
			// wrong opening minute input, minute is bigger than 59
			throw new RestPreconditionFailedException("RSC022");
		}
		// Same packing as for closing hours, for example "08:30" gives 83000, which validateTime
		// turns into the Time value.
		return restServicesCommonMethods.validateTime((openingHour * 10000) + (openingMinute * 100));
	}

	/**
	 * These checks run after the any-value check, so an item with none of the four values fails
	 * with RSCW002 even if these fields are also empty.
	 */
	private static void validateMandatoryFields(RouteStopTimeTypeDTO request) throws RestBadRequestException {
		if (ABSStringUtils.isEmpty(request.getPlantCode())) {
			// plant code field is empty
			throw new RestBadRequestException("PAS002");
		}

		if (request.getDayNumber() == null) {
			// day number field is empty
			throw new RestBadRequestException("RSC020");
		}

		if (request.getRouteNumber() == null) {
			// route number field is empty
			throw new RestBadRequestException("RSC007");
		}

		if (request.getStopNumber() == null) {
			// stop number field is empty
			throw new RestBadRequestException("RSC008");
		}
	}

	private long getDeliveryPointIDToBeUpdated(RouteStop rs) throws ServerArchipelException, RestPreconditionFailedException {
		if (rs.getDeliveryPoint() != null) {
			return rs.getDeliveryPoint().getID();
		}

		// Used only when the route stop has no delivery point; if the customer has no single
		// unique point, the update cannot pick one and fails with RSCW001.
		DeliveryPoint deliveryPoint = pdDeliveryPoint.getOnlyUniqueDeliveryPoint(rs.getCustomer().getID());
		if (deliveryPoint != null) {
			return deliveryPoint.getID();
		}
		throw new RestPreconditionFailedException("RSCW001");
	}
}
