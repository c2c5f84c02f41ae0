/*
 * Reads and updates ROUTESTOP rows through the DbUtils helpers rather than hand-managed
 * statements. One method stamps a stop's travel and service minutes, and three look-ups find stops
 * by route and stop number. Two of the look-ups keep only stops active today through the shared
 * ACTIVE_TODAY clause. Results come back as a count, a RouteStopCountDTO, or a RouteStop holding
 * only IDs.
 */
package obvatia.dal.rest;

import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.dal.DbUtils;
import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.gateway.dtos.RouteStopCountDTO;

import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.List;

import org.springframework.stereotype.Repository;

/** The route stop look-ups and changes of the gateway's route stop service (ROUTESTOP). */
@Repository
public class PDRouteStopRest implements IPersistenceDelegateBasic {

	/** Active today: ACTIVE not 'N' and today within DATEACTIVE .. DATEINACTIVE. */
	private static final String ACTIVE_TODAY = " (RS.ACTIVE is null or RS.ACTIVE <> 'N') and (RS.DATEACTIVE is null or RS.DATEACTIVE <= ?)"
			+ " and (RS.DATEINACTIVE is null or RS.DATEINACTIVE >= ?)";

	/**
	 * Also sets TIMESTAMP to the current time so the change is stamped on the row.
	 */
	public void updateTravelAndServiceMinutes(long routeStopID, int travelMinutes, int serviceMinutes) throws ServerArchipelException {
		DbUtils.update("update ROUTESTOP set TRAVELMINUTES = ?, SERVICEMINUTES = ?, TIMESTAMP = ? where ROUTESTOP_ID = ?", travelMinutes, serviceMinutes,
				new Timestamp(System.currentTimeMillis()), routeStopID);
	}

	/**
	 * The stop of the customer on the route with the number (and the delivery point, when one is
	 * given; 0: any), with how many such stops there are; null when there is none.
	 */
	public RouteStopCountDTO getRouteStopForCustRouteDelPoint(long customerID, long routeID, long deliveryPointID, int stopNumber) throws ServerArchipelException {
		// The clause and the params array both switch on deliveryPointID > 0 and must stay in
		// step; 0 or a negative ID means any delivery point.
		String where = " from ROUTESTOP RS where RS.CUSTOMER_ID = ? and RS.ROUTE_ID = ? and RS.STOPNUMBER = ?"
				+ (deliveryPointID > 0 ? " and RS.DELIVERYPOINT_ID = ?" : "");
		Object[] params = deliveryPointID > 0 ? new Object[] { customerID, routeID, stopNumber, deliveryPointID } : new Object[] { customerID, routeID, stopNumber };
		// Newest DATEACTIVE first: the first row supplies the ID and the dates, while rows.size()
		// counts every match. For example, three matching stops give the most recently activated
		// one with a count of 3.
		List<Object[]> rows = DbUtils.queryRows("select RS.ROUTESTOP_ID, RS.DELIVERYPOINT_ID, RS.DATEACTIVE, RS.DATEINACTIVE" + where + " order by RS.DATEACTIVE desc", params);
		if (rows.isEmpty()) {
			return null;
		}
		RouteStopCountDTO dto = new RouteStopCountDTO();
		dto.setRouteStopID(DbUtils.asLong(rows.get(0)[0]));
		dto.setDeliveryPointID(DbUtils.asLong(rows.get(0)[1]));
		dto.setActiveDate(toDate(rows.get(0)[2]));
		dto.setInactiveDate(toDate(rows.get(0)[3]));
		dto.setCountRouteStop(rows.size());
		return dto;
	}

	public int getNoOfActiveRouteStopNumberForSameRoute(long routeID, Integer stopNumber) throws ServerArchipelException {
		// ACTIVE_TODAY holds two placeholders, so today is bound twice; a null ACTIVE, DATEACTIVE
		// or DATEINACTIVE never excludes a stop.
		Date today = Date.valueOf(LocalDate.now());
		return (int) DbUtils.queryLong(0, "select count(*) from ROUTESTOP RS where RS.ROUTE_ID = ? and RS.STOPNUMBER = ? and" + ACTIVE_TODAY, routeID, stopNumber,
				today, today);
	}

	/** The active stop with the number on the route (its customer and delivery point only), or null. */
	public RouteStop getOneActiveRouteStopForStopNumberAndRoute(long routeID, Integer stopNumber) throws ServerArchipelException {
		Date today = Date.valueOf(LocalDate.now());
		List<Object[]> rows = DbUtils.queryRows("select RS.ROUTESTOP_ID, RS.CUSTOMER_ID, RS.DELIVERYPOINT_ID from ROUTESTOP RS where RS.ROUTE_ID = ? and RS.STOPNUMBER = ? and"
				+ ACTIVE_TODAY + " order by RS.ROUTESTOP_ID", routeID, stopNumber, today, today);
		if (rows.isEmpty()) {
			return null;
		}
		RouteStop routeStop = new RouteStop(DbUtils.asLong(rows.get(0)[0]));
		routeStop.setRoute(new Route(routeID));
		routeStop.setStopNumber(stopNumber);
		// CUSTOMER_ID and DELIVERYPOINT_ID may be null; the reference is then left unset instead
		// of being built from a null value.
		if (rows.get(0)[1] != null) {
			routeStop.setCustomer(new Customer(DbUtils.asLong(rows.get(0)[1])));
		}
		if (rows.get(0)[2] != null) {
			routeStop.setDeliveryPoint(new DeliveryPoint(DbUtils.asLong(rows.get(0)[2])));
		}
		return routeStop;
	}

	private static Date toDate(Object value) {
		return DbUtils.asDate(value);
	}
}
