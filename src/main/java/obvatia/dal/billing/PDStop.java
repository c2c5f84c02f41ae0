/*
 * Reads and writes STOP rows, where each row is one visit to a customer (and delivery point) on a
 * route control, and answers delivery and billing queries about them. Most finders write a where
 * text and pass its values to getStops. getStops wraps each value as a criteria condition, and
 * getCollectionWhere binds those values in order through doBindVariables. byDrivingDate then
 * re-sorts the result by the route control's driving date and the stop number. Several methods
 * change columns directly with SQL, which skips the object mapping and the user and timestamp
 * stamping that createOrStore does.
 */
package obvatia.dal.billing;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import obvatia.bl.applicationaccess.SendReportsByEmail.POEmailEntity;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.StandardDelivery;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.pwb.ClientDeliveryNote;
import obvatia.callback.CallbackObject;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.delivery.PDRouteStop;
import obvatia.dto.delivery.DTORoute;
import obvatia.dto.delivery.DTORouteInfoForAssignToRoute;
import obvatia.dto.delivery.DTOUndeliverableInfo;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Repository;

/**
 * Persists Stop objects in STOP.
 */
@Repository
public class PDStop extends PersistenceDelegate<Stop> {

	/**
	 * The 25 columns of TABLE_FIELDS fix the order used by LOAD, by readDataIntoObject (from index
	 * 2) and by createOrStore. STORE lists the same columns without the ID and puts the ID last.
	 */
	public PDStop() {
		TABLENAME = "STOP";
		TABLENAME_ID = "STOP_ID";
		TABLE_FIELDS = "STOP_ID, ROUTECONTROL_ID, ROUTESTOP_ID, CUSTOMER_LINK_ID, DELIVERYPOINT_ID, CONTACTPERSON_ID, REASONCODE_ID, MOVETOSTOP_ID, MOVEOUTSTOP_ID, STOPNUMBER, STOPTYPE, STATUS, SERVICES, DELIVERYFEE, SCRUTINYSTATUS, SORTINGSTATUSBAG, UNLOADINGSTATUS, EMAILSTATUSCNTUSAGERPT, HASCONTACT, ARRIVALTIME, DEPARTURETIME, CONTAINERNUMBER, ROUTELISTINSTRUCTIONS, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into STOP (" + TABLE_FIELDS + ") values (" + getParams(25) + ")";
		STORE = "update STOP set ROUTECONTROL_ID = ?, ROUTESTOP_ID = ?, CUSTOMER_LINK_ID = ?, DELIVERYPOINT_ID = ?, CONTACTPERSON_ID = ?, REASONCODE_ID = ?, MOVETOSTOP_ID = ?, MOVEOUTSTOP_ID = ?, STOPNUMBER = ?, STOPTYPE = ?, STATUS = ?, SERVICES = ?, DELIVERYFEE = ?, SCRUTINYSTATUS = ?, SORTINGSTATUSBAG = ?, UNLOADINGSTATUS = ?, EMAILSTATUSCNTUSAGERPT = ?, HASCONTACT = ?, ARRIVALTIME = ?, DEPARTURETIME = ?, CONTAINERNUMBER = ?, ROUTELISTINSTRUCTIONS = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where STOP_ID = ?";
		LOAD = "select " + TABLE_FIELDS + " from STOP where STOP_ID = ?";
		REMOVE = "delete from STOP where STOP_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from STOP where STOP_ID = ? for update";
	}

	@Override
	public List<Stop> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// Translates the criteria with getSQLWhere and returns the matches in STOP_ID order.
		return getCollectionWhere(getSQLWhere(sc), sc);
	}

	/** The rows that match the where clause (null: all), its markers bound from the criteria. */
	protected List<Stop> getCollectionWhere(String sqlWhere, SelectionCriteria sc) throws ServerArchipelException {
		List<Stop> al = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Ordering by STOP_ID makes the lowest ID win when a finder takes the first of several
			// matches without re-sorting.
			String sql = "select " + TABLE_FIELDS + " from STOP" + (sqlWhere != null ? " where " + sqlWhere : "") + " order by STOP_ID";
			stmt = Transaction.getConnection().prepareStatement(sql);
			// The where text must contain exactly one marker for each condition in sc, in the same
			// order, because doBindVariables binds the conditions by position.
			if (sqlWhere != null && sc != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				Stop obj = new Stop(rs.getLong(1));
				readDataIntoObject(rs, obj, 2);
				al.add(obj);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/** Reads the columns after the ID, from idx on, into the object; returns the next index. */
	@Override
	public int readDataIntoObject(ResultSet rs, Stop obj, int idx) throws SQLException {
		// getLong returns 0 for NULL, so wasNull decides whether a reference is created. A NULL
		// link therefore stays null rather than pointing at ID 0.
		long routeControlID = rs.getLong(idx++);
		obj.setRouteControl(rs.wasNull() ? null : new RouteControl(routeControlID));
		long routeStopID = rs.getLong(idx++);
		obj.setRouteStop(rs.wasNull() ? null : new RouteStop(routeStopID));
		long customerID = rs.getLong(idx++);
		obj.setCustomer(rs.wasNull() ? null : new Customer(customerID));
		long deliveryPointID = rs.getLong(idx++);
		obj.setDeliveryPoint(rs.wasNull() ? null : new DeliveryPoint(deliveryPointID));
		long contactPersonID = rs.getLong(idx++);
		obj.setContactPerson(rs.wasNull() ? null : new ContactPerson(contactPersonID));
		long reasonCodeID = rs.getLong(idx++);
		obj.setReasonCode(rs.wasNull() ? null : new ReasonCode(reasonCodeID));
		long moveToStopID = rs.getLong(idx++);
		// Both move links become Stop objects that hold only the ID. The stops they point to are
		// not loaded.
		obj.setMoveToStop(rs.wasNull() ? null : new Stop(moveToStopID));
		long moveOutStopID = rs.getLong(idx++);
		obj.setMoveOutStop(rs.wasNull() ? null : new Stop(moveOutStopID));
		obj.setStopNumber(rs.getInt(idx++));
		obj.setStopType(rs.getInt(idx++));
		obj.setStatus(rs.getInt(idx++));
		obj.setServices(rs.getInt(idx++));
		obj.setDeliveryFee(rs.getInt(idx++));
		obj.setScrutinyStatus(rs.getInt(idx++));
		obj.setSortingStatusBag(rs.getInt(idx++));
		obj.setUnloadingStatus(rs.getInt(idx++));
		obj.setEmailStatusCNTUsageRpt(rs.getInt(idx++));
		// Any value other than "Y", including NULL, reads as false.
		obj.setHasContact("Y".equals(rs.getString(idx++)));
		obj.setArrivalTime(rs.getTime(idx++));
		obj.setDepartureTime(rs.getTime(idx++));
		obj.setContainerNumber(rs.getString(idx++));
		obj.setRouteListInstructions(rs.getString(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		// When reading starts at 2, the next free index is 26.
		return idx;
	}

	@Override
	public int readDataIntoObject(ResultSet rs, Stop obj, int idx, boolean loadAll) throws SQLException {
		return readDataIntoObject(rs, obj, idx);
	}

	/**
	 * A missing row throws an SQLException instead of leaving the stop unfilled.
	 */
	@Override
	public void loadInfo(PreparedStatement stmt, Stop obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			readDataIntoObject(rs, obj, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * Binds CREATE or STORE by position. On create the ID is marker 1 and the timestamp marker 25.
	 * On store the route control is marker 1, the timestamp marker 24 and the ID marker 25.
	 */
	private long createOrStore(PreparedStatement stmt, Stop obj, long sysUserID, boolean createOperation) throws Exception {
		int idx = 1;
		if (createOperation) {
			// A stop with an ID of 0 or less gets the next STOP ID before binding, and the object
			// keeps it.
			if (obj.getID() <= 0) {
				obj.setID(getTableNextID(Transaction.getConnection(), "STOP"));
			}
			stmt.setLong(idx++, obj.getID());
		}
		// Each unset reference is written as a NUMERIC null, which readDataIntoObject reads back
		// as null.
		if (obj.getRouteControl() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getRouteControl().getID());
		}
		if (obj.getRouteStop() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getRouteStop().getID());
		}
		if (obj.getCustomer() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getCustomer().getID());
		}
		if (obj.getDeliveryPoint() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getDeliveryPoint().getID());
		}
		if (obj.getContactPerson() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getContactPerson().getID());
		}
		if (obj.getReasonCode() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getReasonCode().getID());
		}
		if (obj.getMoveToStop() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getMoveToStop().getID());
		}
		if (obj.getMoveOutStop() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getMoveOutStop().getID());
		}
		stmt.setInt(idx++, obj.getStopNumber());
		stmt.setInt(idx++, obj.getStopType());
		stmt.setInt(idx++, obj.getStatus());
		stmt.setInt(idx++, obj.getServices());
		stmt.setInt(idx++, obj.getDeliveryFee());
		stmt.setInt(idx++, obj.getScrutinyStatus());
		stmt.setInt(idx++, obj.getSortingStatusBag());
		stmt.setInt(idx++, obj.getUnloadingStatus());
		stmt.setInt(idx++, obj.getEmailStatusCNTUsageRpt());
		// "Y"/"N" mirrors the read side, so a false flag round-trips as "N".
		stmt.setString(idx++, obj.isHasContact() ? "Y" : "N");
		stmt.setTime(idx++, obj.getArrivalTime());
		stmt.setTime(idx++, obj.getDepartureTime());
		stmt.setString(idx++, obj.getContainerNumber());
		stmt.setString(idx++, obj.getRouteListInstructions());
		stmt.setLong(idx++, sysUserID);
		// The timestamp is taken once, so the row and the object hold the same value.
		Timestamp now = Timestamp.valueOf(LocalDateTime.now());
		stmt.setTimestamp(idx++, now);
		if (!createOperation) {
			stmt.setLong(idx++, obj.getID());
		}
		int rows = stmt.executeUpdate();
		// An update that matches no row fails. An insert is not checked this way.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", 1403);
		}
		obj.setSystemUserID(sysUserID);
		obj.setTimestamp(now);
		return obj.getID();
	}

	@Override
	public long create(PreparedStatement stmt, Stop obj, long sysUserID) throws Exception {
		return createOrStore(stmt, obj, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, Stop obj, long sysUserID) throws Exception {
		createOrStore(stmt, obj, sysUserID, false);
	}

	@Override
	public String getDBColumnByProperty(String property) {
		switch (property) {
			case "ID": return "STOP_ID";
			case "routeControl": return "ROUTECONTROL_ID";
			case "routeStop": return "ROUTESTOP_ID";
			case "customer": return "CUSTOMER_LINK_ID";
			case "deliveryPoint": return "DELIVERYPOINT_ID";
			case "contactPerson": return "CONTACTPERSON_ID";
			case "reasonCode": return "REASONCODE_ID";
			case "moveToStop": return "MOVETOSTOP_ID";
			case "moveOutStop": return "MOVEOUTSTOP_ID";
			case "stopNumber": return "STOPNUMBER";
			case "stopType": return "STOPTYPE";
			case "status": return "STATUS";
			case "services": return "SERVICES";
			case "deliveryFee": return "DELIVERYFEE";
			case "scrutinyStatus": return "SCRUTINYSTATUS";
			case "sortingStatusBag": return "SORTINGSTATUSBAG";
			case "unloadingStatus": return "UNLOADINGSTATUS";
			case "emailStatusCNTUsageRpt": return "EMAILSTATUSCNTUSAGERPT";
			case "hasContact": return "HASCONTACT";
			case "arrivalTime": return "ARRIVALTIME";
			case "departureTime": return "DEPARTURETIME";
			case "containerNumber": return "CONTAINERNUMBER";
			case "routeListInstructions": return "ROUTELISTINSTRUCTIONS";
			case "deliverypointid": return "DELIVERYPOINT_ID";
			case "routeStopType": return "STOPTYPE";
			default: return null;
		}
	}

	/** Stop statuses: 0 normal, 1 cancelled, 2 moved out, 3 moved in; normal and moved in stops are visited. */
	public static final String ACTIVE_STATUSES = "(0, 3)";

	/**
	 * Each value becomes a "VALUE" condition only so that doBindVariables binds it. Its field name
	 * never reaches the SQL, because the where text is used as given. The values must therefore
	 * follow the markers in text order: for example, "CUSTOMER_LINK_ID = ? and ROUTECONTROL_ID =
	 * ?" needs (customerID, routeControlID).
	 */
	private List<Stop> getStops(String where, Object... values) throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		for (Object value : values) {
			sc.addCondition("VALUE", 1, value, 9);
		}
		return getCollectionWhere(where, sc);
	}

	/** The active stop of the customer on a route control of the date, or null. */
	public Stop getStopForCustomerForDate(long customerID, Date drivingDate) throws ServerArchipelException {
		return getStopForCustomerForDate(customerID, drivingDate, false);
	}

	/** The active stop of the customer on a route control of the date (at one of its route stops, if asked), or null. */
	public Stop getStopForCustomerForDate(long customerID, Date drivingDate, boolean checkRouteStop) throws ServerArchipelException {
		// When several route controls on the date hold an active stop for the customer, the one
		// with the lowest STOP_ID is returned.
		List<Stop> stops = getStops("CUSTOMER_LINK_ID = ? and STATUS in " + ACTIVE_STATUSES
				+ (checkRouteStop ? " and ROUTESTOP_ID is not null" : "")
				+ " and ROUTECONTROL_ID in (select RC.ROUTECONTROL_ID from ROUTECONTROL RC where RC.DRIVINGDATE = ?)", customerID, drivingDate);
		return stops.isEmpty() ? null : stops.get(0);
	}

	/** The active stop of the customer (and delivery point, when one is given) on the route control, or null. */
	public Stop getStopForCustomerAndRouteControl(long customerID, long routeControlID, long deliveryPointID) throws ServerArchipelException {
		// A delivery point of 0 or less selects the variant without the DELIVERYPOINT_ID test, so
		// any delivery point matches. For example, 0 uses the two-marker query.
		List<Stop> stops = deliveryPointID > 0
				? getStops("CUSTOMER_LINK_ID = ? and ROUTECONTROL_ID = ? and DELIVERYPOINT_ID = ? and STATUS in " + ACTIVE_STATUSES, customerID, routeControlID, deliveryPointID)
				: getStops("CUSTOMER_LINK_ID = ? and ROUTECONTROL_ID = ? and STATUS in " + ACTIVE_STATUSES, customerID, routeControlID);
		return stops.isEmpty() ? null : stops.get(0);
	}

	/** The stops of the customer on the route control (only the active ones, if asked), by stop number. */
	public List<Stop> getStopsForCustomerInRouteControl(long customerID, long routeControlID, boolean onlyActive) throws ServerArchipelException {
		List<Stop> stops = getStops("CUSTOMER_LINK_ID = ? and ROUTECONTROL_ID = ?" + (onlyActive ? " and STATUS in " + ACTIVE_STATUSES : ""), customerID, routeControlID);
		stops.sort(new Stop.MyStopComparator());
		return stops;
	}

	/**
	 * True only when the stop exists and its status is 0 or 3. A missing ID gives false.
	 */
	public boolean existsActiveStop(long stopID) throws ServerArchipelException {
		return !getStops("STOP_ID = ? and STATUS in " + ACTIVE_STATUSES, stopID).isEmpty();
	}

	/** The number of active stops of the customer (and delivery point) on the route on the date. */
	public long getActiveStop(long routeID, java.util.Date routeDate, long customerID, long deliveryPointID) throws ServerArchipelException {
		// A null routeDate is bound as null, and "DRIVINGDATE = null" matches no row, so the count
		// is 0.
		Date drivingDate = routeDate == null ? null : new Date(routeDate.getTime());
		String where = "CUSTOMER_LINK_ID = ? and STATUS in " + ACTIVE_STATUSES
				+ " and ROUTECONTROL_ID in (select RC.ROUTECONTROL_ID from ROUTECONTROL RC where RC.ROUTE_ID = ? and RC.DRIVINGDATE = ?)";
		// The count is taken from the loaded list, so each matching stop is read in full.
		return deliveryPointID > 0
				? getStops(where + " and DELIVERYPOINT_ID = ?", customerID, routeID, drivingDate, deliveryPointID).size()
				: getStops(where, customerID, routeID, drivingDate).size();
	}

	/** The stop that was moved to the given stop (its move-to stop is the given one), or null. */
	public Stop getMoveOutStop(long stopID) throws ServerArchipelException {
		// Finds the stop whose MOVETOSTOP_ID points at stopID. With several, the lowest STOP_ID is
		// returned.
		List<Stop> stops = getStops("MOVETOSTOP_ID = ?", stopID);
		return stops.isEmpty() ? null : stops.get(0);
	}

	/** The stop with its customer and route control. */
	public Stop getCustomerForStop(long stopID) throws ServerArchipelException {
		// The customer and route control come back as references that hold only their IDs, and
		// nothing more is loaded here.
		List<Stop> stops = getStops("STOP_ID = ?", stopID);
		return stops.isEmpty() ? null : stops.get(0);
	}

	public boolean existsMovedStopsForRouteControl(long routeControlID) throws ServerArchipelException {
		// Statuses 2 and 3 are the moved-out and moved-in stops, so this is true when any move
		// touched the route control.
		return !getStops("ROUTECONTROL_ID = ? and STATUS in (2, 3)", routeControlID).isEmpty();
	}

	/**
	 * Runs one column update per stop and sets the object's status only after its row was updated.
	 * SYSTEMUSER_ID and TIMESTAMP are not changed.
	 */
	public void updateStopsStatus(List<Stop> stops, int status) throws ServerArchipelException {
		for (Stop stop : stops) {
			updateColumn("STOP", "STATUS", stop.getID(), Integer.valueOf(status));
			stop.setStatus(status);
		}
	}

	/**
	 * Runs one delete per stop through the base class remove, by ID.
	 */
	public void removeStops(List<Stop> stops) throws ServerArchipelException {
		for (Stop stop : stops) {
			remove(stop.getID());
		}
	}

	/**
	 * The leading " and " means this can only be appended to a where text that already holds a
	 * condition.
	 */
	private static final String ACTIVE = " and STATUS in " + ACTIVE_STATUSES;

	/**
	 * An empty list gives null. Otherwise the first element is returned, whose meaning depends on
	 * how the caller sorted.
	 */
	private static Stop first(List<Stop> stops) {
		return stops.isEmpty() ? null : stops.get(0);
	}

	/** By driving date of the route control, then stop number. */
	private List<Stop> byDrivingDate(String where, Object... values) throws ServerArchipelException {
		// Loads the stops, then runs one query for their route controls in (DRIVINGDATE,
		// ROUTECONTROL_ID) order and sorts each stop by the position of its route control in that
		// list. For example, if control 3 drives before control 5, the order is [3, 5], so stops
		// on 3 come first. Ties are broken by stop number.
		List<Stop> stops = getStops(where, values);
		List<Long> order = new ArrayList<>();
		if (!stops.isEmpty()) {
			List<Object> rcIDs = new ArrayList<>();
			for (Stop s : stops) {
				// A stop without a route control uses -1. No route control has that ID, so indexOf
				// returns -1 and such stops sort before all others.
				rcIDs.add(s.getRouteControl() == null ? -1L : s.getRouteControl().getID());
			}
			order = DbUtils.queryLongs("select ROUTECONTROL_ID from ROUTECONTROL where " + getEquivalentINStatement("ROUTECONTROL_ID", rcIDs, false) + " order by DRIVINGDATE, ROUTECONTROL_ID");
		}
		// The lambda needs an effectively final copy of the list.
		final List<Long> rcOrder = order;
		stops.sort((a, b) -> {
			int byRC = Integer.compare(rcOrder.indexOf(a.getRouteControl() == null ? -1L : a.getRouteControl().getID()),
					rcOrder.indexOf(b.getRouteControl() == null ? -1L : b.getRouteControl().getID()));
			return byRC != 0 ? byRC : Integer.compare(a.getStopNumber(), b.getStopNumber());
		});
		return stops;
	}

	/**
	 * Defaults to the new-customer case, with no check on invoice generation.
	 */
	public void createStopForCustomer(CallbackObject pl, long customerID, Date serviceStartDate, long customerNumber) throws ServerArchipelException {
		createStopForCustomer(pl, customerID, serviceStartDate, customerNumber, false, true);
	}

	/**
	 * Creates the stops of the customer's active route stops on the route controls of their routes
	 * from the service start date on that have none for it yet; for an existing customer, only on
	 * route controls whose invoices are not generated yet.
	 */
	public void createStopForCustomer(CallbackObject pl, long customerID, Date serviceStartDate, long customerNumber, boolean forExistingCustomer, boolean forNewCustomer)
			throws ServerArchipelException {
		// For each route control of the customer's routes from serviceStartDate on, selects the
		// route stops that are active (a NULL ACTIVE counts as "Y") and valid on that driving
		// date, meaning DATEACTIVE ≤ date < DATEINACTIVE. For an existing customer, only route
		// controls with INVOICESGENERATED below 2 count, with NULL read as 0. The "not exists"
		// test skips pairs that already have a stop, so a repeated call creates nothing new.
		for (Object[] row : DbUtils.queryRows("select RS.ROUTESTOP_ID, RS.DELIVERYPOINT_ID, RS.STOPNUMBER, RS.STOPTYPE, RS.CONTACTPERSON_ID, RS.DELIVERYFEE, RC.ROUTECONTROL_ID "
				+ "from ROUTESTOP RS join ROUTECONTROL RC on RC.ROUTE_ID = RS.ROUTE_ID where RS.CUSTOMER_ID = ? and coalesce(RS.ACTIVE, 'Y') = 'Y' and RC.DRIVINGDATE >= ? "
				+ "and (RS.DATEACTIVE is null or RS.DATEACTIVE <= RC.DRIVINGDATE) and (RS.DATEINACTIVE is null or RS.DATEINACTIVE > RC.DRIVINGDATE) "
				+ "and (? = 0 or coalesce(RC.INVOICESGENERATED, 0) < 2) and not exists (select 1 from STOP S where S.ROUTECONTROL_ID = RC.ROUTECONTROL_ID "
				+ "and S.CUSTOMER_LINK_ID = ? and S.ROUTESTOP_ID = RS.ROUTESTOP_ID)", customerID, serviceStartDate, forExistingCustomer ? 1 : 0, customerID)) {
			Stop stop = new Stop();
			stop.setRouteStop(new RouteStop(((Number) row[0]).longValue()));
			stop.setCustomer(new Customer(customerID));
			stop.setDeliveryPoint(row[1] == null ? null : new DeliveryPoint(((Number) row[1]).longValue()));
			// NULL stop number, stop type and delivery fee become 0. NULL delivery point and
			// contact person stay null.
			stop.setStopNumber(row[2] == null ? 0 : ((Number) row[2]).intValue());
			stop.setStopType(row[3] == null ? 0 : ((Number) row[3]).intValue());
			stop.setContactPerson(row[4] == null ? null : new ContactPerson(((Number) row[4]).longValue()));
			stop.setDeliveryFee(row[5] == null ? 0 : ((Number) row[5]).intValue());
			stop.setRouteControl(new RouteControl(((Number) row[6]).longValue()));
			// One insert per selected row. The stop's status is left as the Stop object holds it.
			create(stop);
		}
	}

	/** Deletes the customer's stops at the route stops on route controls from the date on that hold no delivery notes. */
	public void deleteStopsForCustomer(Date date, long customerID, List<RouteStop> routeStops) throws ServerArchipelException {
		for (RouteStop routeStop : routeStops) {
			// The correlated STOP.STOP_ID refers to the row being deleted, so a stop keeps its row
			// while any PACKINGNOTE points at it. One delete runs per route stop.
			DbUtils.update("delete from STOP where CUSTOMER_LINK_ID = ? and ROUTESTOP_ID = ? and ROUTECONTROL_ID in (select RC.ROUTECONTROL_ID from ROUTECONTROL RC where RC.DRIVINGDATE >= ?) "
					+ "and not exists (select 1 from PACKINGNOTE PN where PN.STOP_ID = STOP.STOP_ID)", customerID, routeStop.getID(), date);
		}
	}

	public boolean existsPackingnoteForStopID(long stopID) throws ServerArchipelException {
		// True when at least one packing note points at the stop.
		return DbUtils.queryLong(0, "select count(*) from PACKINGNOTE where STOP_ID = ?", stopID) > 0;
	}

	/** The active stops of the route control of the route on the date. */
	public List<Stop> getAllStopsForConsignmentNoteGeneration(long routeID, Date deliveryDate) throws ServerArchipelException {
		// Sorted by byDrivingDate. When the route has several route controls on the date, their
		// stops are grouped by ROUTECONTROL_ID and then sorted by stop number.
		return byDrivingDate("ROUTECONTROL_ID in (select RC.ROUTECONTROL_ID from ROUTECONTROL RC where RC.ROUTE_ID = ? and RC.DRIVINGDATE = ?)" + ACTIVE, routeID, deliveryDate);
	}

	/** The active stops of the route controls on the date of the routes whose numbers lie in the range. */
	public List<Stop> getAllStopsForConsignmentNoteGeneration(int fromRouteNumber, int toRouteNumber, Date deliveryDate) throws ServerArchipelException {
		// "between" includes both route numbers, so 10 to 12 covers 10, 11 and 12.
		return byDrivingDate("ROUTECONTROL_ID in (select RC.ROUTECONTROL_ID from ROUTECONTROL RC join ROUTE R on R.ROUTE_ID = RC.ROUTE_ID where R.ROUTENUMBER between ? and ? "
				+ "and RC.DRIVINGDATE = ?)" + ACTIVE, fromRouteNumber, toRouteNumber, deliveryDate);
	}

	/** The stops of the route control to number (only the active ones, if asked), by stop number. */
	public List<Stop> getCollectionToAutoOrder(long routeControlID, boolean onlyActive) throws ServerArchipelException {
		// With onlyActive, only statuses 0 and 3 are returned. Otherwise every status except
		// cancelled (1) is returned, which keeps the moved-out stops.
		List<Stop> stops = getStops("ROUTECONTROL_ID = ?" + (onlyActive ? ACTIVE : " and STATUS <> 1"), routeControlID);
		stops.sort(new Stop.MyStopComparator());
		return stops;
	}

	/** The last stop of the chain of moves that starts at the stop (the stop itself when it was not moved). */
	public long getFinalMovedInStop(long stopID) throws ServerArchipelException {
		// Follows MOVETOSTOP_ID until the query gives 0 or less, or the chain comes back to the
		// start. For example, 10→11→12 with no move on 12 returns 12. The 100-hop limit ends the
		// loop even when the chain never returns to the start.
		long current = stopID;
		for (int i = 0; i < 100; i++) {
			long next = DbUtils.queryLong(0, "select MOVETOSTOP_ID from STOP where STOP_ID = ?", current);
			if (next <= 0 || next == stopID) {
				break;
			}
			current = next;
		}
		return current;
	}

	/** The first stop of the chain of moves that ends at the stop (the stop itself when it was not moved in). */
	public long getOriginalMovedOutStop(long stopID) throws ServerArchipelException {
		long current = stopID;
		for (int i = 0; i < 100; i++) {
			// Walks backwards along MOVETOSTOP_ID. When several stops were moved into the same
			// stop, min picks the lowest ID. For example, 10→11→12, started at 12, returns 10.
			long previous = DbUtils.queryLong(0, "select min(STOP_ID) from STOP where MOVETOSTOP_ID = ?", current);
			if (previous <= 0 || previous == stopID) {
				break;
			}
			current = previous;
		}
		return current;
	}

	/** "Route description dd-MM-yyyy" of the stop's route control. */
	public String getRouteDescAndRCDrivingDateForStop(long stopID) throws ServerArchipelException {
		List<Object[]> rows = DbUtils.queryRows("select R.DESCRIPTION, RC.DRIVINGDATE from STOP S join ROUTECONTROL RC on RC.ROUTECONTROL_ID = S.ROUTECONTROL_ID "
				+ "join ROUTE R on R.ROUTE_ID = RC.ROUTE_ID where S.STOP_ID = ?", stopID);
		// A stop that is missing or has no route control or route gives an empty string.
		if (rows.isEmpty()) {
			return "";
		}
		// The driver's value is cast to java.util.Date. A NULL date becomes "", but the separating
		// space is still added, so the result ends with a space.
		String date = rows.get(0)[1] == null ? "" : new java.text.SimpleDateFormat("dd-MM-yyyy").format((java.util.Date) rows.get(0)[1]);
		// A NULL description becomes "", so the result then starts with the space.
		return (rows.get(0)[0] == null ? "" : rows.get(0)[0]) + " " + date;
	}

	/**
	 * The latest date to which the invoice of the stop may be moved: the driving date of the next
	 * route control of the route with the code in the plant after the stop's, else a week after it.
	 */
	public LocalDate getMaxDateToMoveInvoice(Stop stop, String routeCode, long plantID) throws ServerArchipelException {
		// A stop without a row or a driving date falls back to today.
		List<Object[]> rows = DbUtils.queryRows("select RC.DRIVINGDATE from STOP S join ROUTECONTROL RC on RC.ROUTECONTROL_ID = S.ROUTECONTROL_ID where S.STOP_ID = ?", stop.getID());
		if (rows.isEmpty() || rows.get(0)[0] == null) {
			return LocalDate.now();
		}
		LocalDate drivingDate = DbUtils.asDate(rows.get(0)[0]).toLocalDate();
		// Takes the earliest driving date that is strictly later than the stop's, on routes with
		// the same code in the plant. For example, from driving date D with the next one at D+3,
		// the result is D+3. With none, the result is D+7.
		List<Object[]> next = DbUtils.queryRows("select min(RC.DRIVINGDATE) from ROUTECONTROL RC join ROUTE R on R.ROUTE_ID = RC.ROUTE_ID where R.CODE = ? and R.PLANT_ID = ? and RC.DRIVINGDATE > ?",
				routeCode, plantID, Date.valueOf(drivingDate));
		return next.isEmpty() || next.get(0)[0] == null ? drivingDate.plusDays(7) : DbUtils.asDate(next.get(0)[0]).toLocalDate();
	}

	/** The stop from which the given (moved in) stop was moved, whose orders are to be linked; or null. */
	public Stop getMoveOutStopForLinkOrdersToRouteStatusControl(long stopID) throws ServerArchipelException {
		// The stop is looked up by the same MOVETOSTOP_ID link as getMoveOutStop, so it is the
		// lowest-ID stop that was moved into stopID.
		Stop stop = getMoveOutStop(stopID);
		if (stop != null) {
			// List.of cannot be changed, which is fine here because loadForLinkOrders only reads
			// the list.
			loadForLinkOrders(List.of(stop));
		}
		return stop;
	}

	/** Loads the stops' customers and route controls with their routes, which the linking of orders shows and uses. */
	private List<Stop> loadForLinkOrders(List<Stop> stops) throws ServerArchipelException {
		// Loads each reference in place. The route control must be loaded before its route,
		// because getRoute is only known once the route control has been read.
		for (Stop stop : stops) {
			if (stop.getCustomer() != null) {
				genericLoadInfo(stop.getCustomer());
			}
			if (stop.getRouteControl() != null) {
				genericLoadInfo(stop.getRouteControl());
				if (stop.getRouteControl().getRoute() != null) {
					genericLoadInfo(stop.getRouteControl().getRoute());
				}
			}
		}
		return stops;
	}

	/** The routes of the stop's plant with route controls from the date on, to which its invoice may be moved. */
	public List<DTORoute> getNewRoutesForMovingInvoiceInRouteCheckIn(long stopID, Date routeDate) throws ServerArchipelException {
		List<DTORoute> routes = new ArrayList<>();
		// Excludes route controls with settlement status 3 (NULL read as 0) and the stop's own
		// route control. Keeps only route controls in the plant of the stop's route. stopID is
		// bound twice, once for each subquery. If the stop does not exist, both subqueries give
		// NULL and no route matches.
		for (Object[] row : DbUtils.queryRows("select RC.ROUTECONTROL_ID, R.ROUTE_ID, R.CODE, R.DESCRIPTION, RC.DRIVINGDATE from ROUTECONTROL RC join ROUTE R on R.ROUTE_ID = RC.ROUTE_ID "
				+ "where RC.DRIVINGDATE >= ? and coalesce(RC.SETTLEMENTSTATUS, 0) <> 3 and R.PLANT_ID = (select R2.PLANT_ID from STOP S join ROUTECONTROL RC2 on RC2.ROUTECONTROL_ID = S.ROUTECONTROL_ID "
				+ "join ROUTE R2 on R2.ROUTE_ID = RC2.ROUTE_ID where S.STOP_ID = ?) and RC.ROUTECONTROL_ID <> (select S.ROUTECONTROL_ID from STOP S where S.STOP_ID = ?) "
				+ "order by RC.DRIVINGDATE, R.CODE", routeDate, stopID, stopID)) {
			DTORoute route = new DTORoute();
			route.setRouteControlID(((Number) row[0]).longValue());
			route.setRouteID(((Number) row[1]).longValue());
			route.setCode((String) row[2]);
			route.setDescription((String) row[3]);
			route.setDrivingDate(DbUtils.asDate(row[4]));
			routes.add(route);
		}
		return routes;
	}

	/** The customer's first active stop (at the delivery point, when given) on a route control after the date, or null. */
	public Stop getNextAvailableStopForCustomerForDate(long customerID, Date date, long deliveryPointID) throws ServerArchipelException {
		// A delivery point of 0 or less turns off the DELIVERYPOINT_ID test. The date is strictly
		// later, and the earliest driving date comes first, so first() returns the soonest stop.
		return first(byDrivingDate("CUSTOMER_LINK_ID = ? and (? <= 0 or DELIVERYPOINT_ID = ?)" + ACTIVE
				+ " and ROUTECONTROL_ID in (select RC.ROUTECONTROL_ID from ROUTECONTROL RC where RC.DRIVINGDATE > ?)", customerID, deliveryPointID, deliveryPointID, date));
	}

	/**
	 * The customer's stops (with their statuses) on route controls of the year: at the delivery
	 * point of the distribution point, unless stops without one are checked too; of the plant of the
	 * processing business unit, when one is given.
	 */
	public List<Stop> getStatusFromStopsForDateField(long distributionPointID, long customerID, int year, boolean checkStopsWithoutDistributionPoint, long processingBusinessUnitID)
			throws ServerArchipelException {
		// Covers 1 January through 31 December of the year, with both ends included, and all
		// statuses. A business unit of 0 or less skips the plant test. The delivery-point test is
		// skipped when the flag is set or the distribution point is 0 or less. The values are
		// bound in marker order: customer, the two dates, the business unit twice, the flag, and
		// the distribution point twice.
		return byDrivingDate("CUSTOMER_LINK_ID = ? and ROUTECONTROL_ID in (select RC.ROUTECONTROL_ID from ROUTECONTROL RC where RC.DRIVINGDATE between ? and ? "
				+ "and (? <= 0 or RC.PLANT_ID = (select BU.PLANT_ID from BUSINESSUNIT BU where BU.BUSINESSUNIT_ID = ?))) and (? = 1 or ? <= 0 or DELIVERYPOINT_ID = "
				+ "(select DP.DELIVERYPOINT_ID from DISTRIBUTIONPOINT DP where DP.DISTRIBUTIONPOINT_ID = ?))", customerID, Date.valueOf(LocalDate.of(year, 1, 1)),
				Date.valueOf(LocalDate.of(year, 12, 31)), processingBusinessUnitID, processingBusinessUnitID, checkStopsWithoutDistributionPoint ? 1 : 0,
				distributionPointID, distributionPointID);
	}

	/** The stop of the client delivery note's customer (and delivery point) on the route control, or null. */
	public Stop getStopForCDN(RouteControl routeControl, ClientDeliveryNote cdn) throws ServerArchipelException {
		// A note without a delivery point passes 0, so a stop at any delivery point of the
		// customer may match.
		return getStopForCustomerAndRouteControl(cdn.getCustomer().getID(), routeControl.getID(), cdn.getDeliveryPoint() == null ? 0 : cdn.getDeliveryPoint().getID());
	}

	/** The customer's first active stop at the delivery point on a route control from the date on (the delivery of a shipped container), or null. */
	public Stop getStopForContainerShippingScan(long customerID, long deliveryPointID, Date date) throws ServerArchipelException {
		// Unlike the next-available finder, the date is included here (>=), and a delivery point
		// is always required.
		return first(byDrivingDate("CUSTOMER_LINK_ID = ? and DELIVERYPOINT_ID = ?" + ACTIVE
				+ " and ROUTECONTROL_ID in (select RC.ROUTECONTROL_ID from ROUTECONTROL RC where RC.DRIVINGDATE >= ?)", customerID, deliveryPointID, date));
	}

	public Stop getStopForCustomerForRoute(long customerID, long routeID, Date drivingDate) throws ServerArchipelException {
		// 0 as the delivery point means the delivery point is not checked.
		return getStopForCustomerForRoute(customerID, routeID, drivingDate, 0);
	}

	/** The customer's active stop (at the delivery point, when given) on the route's route control of the date, or null. */
	public Stop getStopForCustomerForRoute(long customerID, long routeID, Date drivingDate, long deliveryPointID) throws ServerArchipelException {
		// The first of the matches by STOP_ID. A delivery point of 0 or less matches any delivery
		// point.
		return first(getStops("CUSTOMER_LINK_ID = ? and (? <= 0 or DELIVERYPOINT_ID = ?)" + ACTIVE
				+ " and ROUTECONTROL_ID in (select RC.ROUTECONTROL_ID from ROUTECONTROL RC where RC.ROUTE_ID = ? and RC.DRIVINGDATE = ?)",
				customerID, deliveryPointID, deliveryPointID, routeID, drivingDate));
	}

	/** The route stops of the customer's active stops at the delivery point on the plant's route controls (of the route, when given) of the date. */
	public List<RouteStop> getStopListOfCustomerAndDeliveryPoint(long plantID, long routeID, long customerID, Date date, long deliveryPointID) throws ServerArchipelException {
		List<RouteStop> routeStops = new ArrayList<>();
		// "distinct" returns each route stop once, even if it has stops on several route controls.
		// A route of 0 or less means any route in the plant. Each route stop is then loaded on its
		// own through PDRouteStop.
		for (Long id : DbUtils.queryLongs("select distinct S.ROUTESTOP_ID from STOP S join ROUTECONTROL RC on RC.ROUTECONTROL_ID = S.ROUTECONTROL_ID where S.CUSTOMER_LINK_ID = ? "
				+ "and S.DELIVERYPOINT_ID = ? and S.STATUS in " + ACTIVE_STATUSES + " and RC.DRIVINGDATE = ? and RC.PLANT_ID = ? and (? <= 0 or RC.ROUTE_ID = ?) and S.ROUTESTOP_ID is not null",
				customerID, deliveryPointID, date, plantID, routeID, routeID)) {
			RouteStop routeStop = new RouteStop(id);
			getPD(PDRouteStop.class).load(routeStop);
			routeStops.add(routeStop);
		}
		return routeStops;
	}

	/** Route, route control, stop and stop number of the customer's stops (only the active ones, if asked) at the delivery point on the date. */
	public List<DTORouteInfoForAssignToRoute> getStopNumberAndRouteForDelDateCustDelPoint(Date deliveryDate, long customerID, long deliveryPointID, boolean active) throws ServerArchipelException {
		List<DTORouteInfoForAssignToRoute> result = new ArrayList<>();
		// Ordered by route code and then stop number. A NULL stop number becomes 0. Stops without
		// a delivery point never match, because the delivery point is compared by equality.
		for (Object[] row : DbUtils.queryRows("select R.ROUTE_ID, R.CODE, RC.ROUTECONTROL_ID, S.STOP_ID, S.STOPNUMBER from STOP S join ROUTECONTROL RC on RC.ROUTECONTROL_ID = S.ROUTECONTROL_ID "
				+ "join ROUTE R on R.ROUTE_ID = RC.ROUTE_ID where S.CUSTOMER_LINK_ID = ? and S.DELIVERYPOINT_ID = ? and RC.DRIVINGDATE = ?"
				+ (active ? " and S.STATUS in " + ACTIVE_STATUSES : "") + " order by R.CODE, S.STOPNUMBER", customerID, deliveryPointID, deliveryDate)) {
			DTORouteInfoForAssignToRoute dto = new DTORouteInfoForAssignToRoute();
			dto.setRouteID(((Number) row[0]).longValue());
			dto.setRouteCode((String) row[1]);
			dto.setRouteControlID(((Number) row[2]).longValue());
			dto.setStopID(((Number) row[3]).longValue());
			dto.setStopNumber(row[4] == null ? 0 : ((Number) row[4]).intValue());
			result.add(dto);
		}
		return result;
	}

	/** The customer's active stop at the delivery point on the route control, to which delivery notes are moved; or null. */
	public Stop getStopToMovePackingNoteToRouteControlMultipleSelection(long deliveryPointID, long customerID, long routeControlID) throws ServerArchipelException {
		// When several match, the lowest STOP_ID is returned.
		return first(getStops("DELIVERYPOINT_ID = ? and CUSTOMER_LINK_ID = ? and ROUTECONTROL_ID = ?" + ACTIVE, deliveryPointID, customerID, routeControlID));
	}

	/**
	 * The visited stops of the plant's route controls whose container usage report is to be e-mailed and not sent yet; allowEmail
	 * marks a stop whose report is made already (e-mail status 1), which the senders then do not export again.
	 */
	public List<POEmailEntity> getStopsForContainerUsageReport(long plantID) throws ServerArchipelException {
		List<POEmailEntity> entities = new ArrayList<>();
		// Selects only stops on route controls with EMAILCNTUSAGERPT 'Y' and an e-mail status of 0
		// or 1 (NULL read as 0), so stops with any other status are left out. Results come in
		// route control order, then stop number order.
		for (Object[] row : DbUtils.queryRows("select S.STOP_ID, S.STOPNUMBER, C.CUSTOMERNUMBER, C.NAME, C.EMAIL, S.ROUTECONTROL_ID, C.CUSTOMER_ID, coalesce(S.EMAILSTATUSCNTUSAGERPT, 0)"
				+ " from STOP S join ROUTECONTROL RC on RC.ROUTECONTROL_ID = S.ROUTECONTROL_ID join CUSTOMER C on C.CUSTOMER_ID = S.CUSTOMER_LINK_ID where RC.PLANT_ID = ? "
				+ "and RC.EMAILCNTUSAGERPT = 'Y' and coalesce(S.EMAILSTATUSCNTUSAGERPT, 0) in (0, 1) and S.STATUS in " + ACTIVE_STATUSES + " order by S.ROUTECONTROL_ID, S.STOPNUMBER", plantID)) {
			// The eighth column, the e-mail status, becomes the boolean constructor argument. It
			// is true only for 1.
			POEmailEntity entity = new POEmailEntity(DbUtils.asLong(row[0]), DbUtils.asLong(row[1]), DbUtils.asLong(row[2]), (String) row[3], 0, null, (String) row[4],
					DbUtils.asLong(row[7]) == 1, 0);
			entity.setRouteControlID(DbUtils.asLong(row[5]));
			entity.setCustomerID(DbUtils.asLong(row[6]));
			entities.add(entity);
		}
		return entities;
	}

	/** Marks the stop's container usage report as made (1), with the name of its file. */
	public void updateStopForPDFCntUsageReportGeneration(long stopID, String fileName) throws ServerArchipelException {
		// Only these two columns change. SYSTEMUSER_ID and TIMESTAMP keep their old values.
		DbUtils.update("update STOP set EMAILSTATUSCNTUSAGERPT = 1, CNTUSAGERPTFILENAME = ? where STOP_ID = ?", fileName, stopID);
	}

	/** The stops of the route controls, by route control and stop number. */
	public List<Stop> getStopsForLinkOrdersToRouteControl(List<Long> routeControlIDs) throws ServerArchipelException {
		// Returning early avoids building an empty in-condition.
		if (routeControlIDs == null || routeControlIDs.isEmpty()) {
			return new ArrayList<>();
		}
		// Only active stops (statuses 0 and 3) are returned, ordered by driving date and stop
		// number. Their customers, route controls and routes are loaded.
		return loadForLinkOrders(byDrivingDate(getEquivalentINStatement("ROUTECONTROL_ID", new ArrayList<Object>(routeControlIDs), false) + ACTIVE));
	}

	/** The IDs of the customer's stops of the status at the delivery point (by code) on route controls of the date (from it on, if asked). */
	public ArrayList<Long> getStopsForMoveStopLogging(Date date, long customerNumber, String deliveryPointCode, int status, boolean fromDateOn) throws ServerArchipelException {
		// fromDateOn switches the date test from "=" to ">=". The inner join to DELIVERYPOINT
		// leaves out stops without a delivery point.
		return new ArrayList<>(DbUtils.queryLongs("select S.STOP_ID from STOP S join ROUTECONTROL RC on RC.ROUTECONTROL_ID = S.ROUTECONTROL_ID join CUSTOMER C on C.CUSTOMER_ID = S.CUSTOMER_LINK_ID "
				+ "join DELIVERYPOINT DP on DP.DELIVERYPOINT_ID = S.DELIVERYPOINT_ID where C.CUSTOMERNUMBER = ? and DP.CODE = ? and S.STATUS = ? and RC.DRIVINGDATE "
				+ (fromDateOn ? ">=" : "=") + " ? order by RC.DRIVINGDATE", customerNumber, deliveryPointCode, status, date));
	}

	/** The customer's active stops (at the delivery point, when given) on not settled route controls from the date on. */
	public List<Stop> getStopsForPendingDeliveries(Date deliveryDate, long customerID, long deliveryPointID) throws ServerArchipelException {
		// Route controls with settlement status 3 (NULL read as 0) are skipped, and the driving
		// date itself is included.
		return byDrivingDate("CUSTOMER_LINK_ID = ? and (? <= 0 or DELIVERYPOINT_ID = ?)" + ACTIVE + " and ROUTECONTROL_ID in (select RC.ROUTECONTROL_ID from ROUTECONTROL RC "
				+ "where RC.DRIVINGDATE >= ? and coalesce(RC.SETTLEMENTSTATUS, 0) <> 3)", customerID, deliveryPointID, deliveryPointID, deliveryDate);
	}

	/**
	 * The visits: the stops that match the criteria, of the customer (at the delivery point of the
	 * standard delivery's distribution point), or the one stop, when its ID is given.
	 */
	public List<Stop> getStopsForVisits(SelectionCriteria sc, StandardDelivery sd, Customer customer, long stopID) throws ServerArchipelException {
		// A positive stopID ignores the criteria, the standard delivery and the customer.
		if (stopID > 0) {
			return getStops("STOP_ID = ?", stopID);
		}
		List<String> extra = new ArrayList<>();
		List<Object> values = new ArrayList<>();
		if (customer != null) {
			extra.add("CUSTOMER_LINK_ID = ?");
			values.add(customer.getID());
		}
		// The subquery turns the distribution point into its delivery point. Its value follows the
		// customer's value, matching the order in which the conditions were added.
		if (sd != null && sd.getDistributionPoint() != null) {
			extra.add("DELIVERYPOINT_ID = (select DP.DELIVERYPOINT_ID from DISTRIBUTIONPOINT DP where DP.DISTRIBUTIONPOINT_ID = ?)");
			values.add(sd.getDistributionPoint().getID());
		}
		List<Stop> stops = stopsFor(sc, extra, values);
		stops.sort(new Stop.MyStopComparator());
		return stops;
	}

	public List<Stop> getStopsPerRouteForCheckInScreen(SelectionCriteria sc) throws ServerArchipelException {
		// Uses only the criteria, sorted by stop number.
		List<Stop> stops = getCollection(sc);
		stops.sort(new Stop.MyStopComparator());
		return stops;
	}

	/** The customer's stops on the route control at the route stop (-1: at no route stop). */
	public List<Stop> getStopsPerRouteStop(long routeStopID, long routeControlID, long customerID) throws ServerArchipelException {
		// -1 is the only value that selects stops without a route stop. Any other value, including
		// 0, is compared with "=".
		return routeStopID == -1
				? getStops("ROUTESTOP_ID is null and ROUTECONTROL_ID = ? and CUSTOMER_LINK_ID = ?", routeControlID, customerID)
				: getStops("ROUTESTOP_ID = ? and ROUTECONTROL_ID = ? and CUSTOMER_LINK_ID = ?", routeStopID, routeControlID, customerID);
	}

	/**
	 * The undeliverable stops of the route control whose route transaction points at a new route
	 * control (NUMBERVALUE3) that is missing, of another route, or not after the stop's.
	 */
	public List<DTOUndeliverableInfo> getUndeliverableWithWrongNewRoute(long routeControlID) throws ServerArchipelException {
		List<DTOUndeliverableInfo> result = new ArrayList<>();
		// The left join keeps transactions whose NUMBERVALUE3 names no route control, which is the
		// "missing" case. The other two cases are a different route, or a driving date that is not
		// later than the current route control's.
		for (Object[] row : DbUtils.queryRows("select RT.ROUTETRANSACTION_ID, RT.STOP_ID, N.ROUTE_ID from ROUTETRANSACTION RT join ROUTECONTROL C on C.ROUTECONTROL_ID = RT.ROUTECONTROL_ID "
				+ "left join ROUTECONTROL N on N.ROUTECONTROL_ID = RT.NUMBERVALUE3 where RT.ROUTECONTROL_ID = ? and RT.NUMBERVALUE3 is not null and RT.STOP_ID is not null "
				+ "and (N.ROUTECONTROL_ID is null or N.ROUTE_ID <> C.ROUTE_ID or N.DRIVINGDATE <= C.DRIVINGDATE)", routeControlID)) {
			DTOUndeliverableInfo info = new DTOUndeliverableInfo();
			info.setRouteTransactionID(DbUtils.asLong(row[0]));
			info.setStopID(DbUtils.asLong(row[1]));
			info.setNewRouteID(DbUtils.asLong(row[2]));
			result.add(info);
		}
		return result;
	}

	/** The bag tag was sorted: its stop's bag sorting status becomes sorted (1). */
	public void processScanBagTag(long bagTagID) throws ServerArchipelException {
		// If the bag tag has no stop, the subquery gives NULL and no row changes.
		DbUtils.update("update STOP set SORTINGSTATUSBAG = 1 where STOP_ID = (select BT.STOP_ID from BAGTAG BT where BT.BAGTAG_ID = ?)", bagTagID);
	}

	/**
	 * Quits the bag tag scan of the workstation for the pick-up date: the stops of the date whose
	 * bag tags the workstation scanned and that are not sorted yet get sorting status quit (2).
	 */
	public void quitScanBagTag(Date pickUpDate, long workstationID) throws ServerArchipelException {
		// Only stops still at 0 (NULL read as 0) change, so a stop already sorted (1) stays
		// sorted.
		DbUtils.update("update STOP set SORTINGSTATUSBAG = 2 where coalesce(SORTINGSTATUSBAG, 0) = 0 and STOP_ID in (select BT.STOP_ID from BAGTAG BT "
				+ "where BT.SCANWORKSTATION_ID = ? and BT.PLANNEDDELIVERYDATE = ?)", workstationID, pickUpDate);
	}

	/** Unlinks the rows of the table (its STOP_ID column) from the stops. */
	public void unlinkFromStop(List<Stop> stops, String tableName) throws ServerArchipelException {
		for (Stop stop : stops) {
			// One update per stop. The named table must have a STOP_ID column.
			DbUtils.update("update " + tableName + " set STOP_ID = null where STOP_ID = ?", stop.getID());
		}
	}

	/** Resets the soil count date of the soil counts of the bag tags of the route control's stops. */
	public void updateSoilCountStartDateByRouteControlId(long routeControlID) throws ServerArchipelException {
		// Clears COUNTDATE for every soil count of every bag tag on any stop of the route control.
		DbUtils.update("update SOILCOUNT set COUNTDATE = null where BAGTAG_ID in (select BT.BAGTAG_ID from BAGTAG BT join STOP S on S.STOP_ID = BT.STOP_ID where S.ROUTECONTROL_ID = ?)",
				routeControlID);
	}

	/** Items of the customer were scanned in: the customer's active stop (at the delivery point) on the route control is unloaded (1). */
	public void updateStopForInscan(long customerID, long routeControlID, long deliveryPointID) throws ServerArchipelException {
		// Updates every matching active stop, not just one. A delivery point of 0 or less means
		// any delivery point.
		DbUtils.update("update STOP set UNLOADINGSTATUS = 1 where CUSTOMER_LINK_ID = ? and ROUTECONTROL_ID = ? and (? <= 0 or DELIVERYPOINT_ID = ?) and STATUS in " + ACTIVE_STATUSES,
				customerID, routeControlID, deliveryPointID, deliveryPointID);
	}

	/**
	 * The customer's active stop on a route control of the date (at one of its route stops, if
	 * asked; at the delivery point and of the plant of the processing business unit, when given), or null.
	 */
	public Stop getStopForCustomerForDate(long customerID, Date drivingDate, boolean checkRouteStop, long deliveryPointID, long processBusinessUnitID) throws ServerArchipelException {
		// The values follow the marker order: customer, delivery point twice, driving date,
		// business unit twice. Either ID at 0 or less turns its test off.
		return first(getStops("CUSTOMER_LINK_ID = ?" + ACTIVE + (checkRouteStop ? " and ROUTESTOP_ID is not null" : "") + " and (? <= 0 or DELIVERYPOINT_ID = ?)"
				+ " and ROUTECONTROL_ID in (select RC.ROUTECONTROL_ID from ROUTECONTROL RC where RC.DRIVINGDATE = ? "
				+ "and (? <= 0 or RC.PLANT_ID = (select BU.PLANT_ID from BUSINESSUNIT BU where BU.BUSINESSUNIT_ID = ?)))",
				customerID, deliveryPointID, deliveryPointID, drivingDate, processBusinessUnitID, processBusinessUnitID));
	}

	/**
	 * The stops that match the criteria: only those to be delivered (active), if asked; only those
	 * with delivery notes on the given route control, when one is given; with settlement, no
	 * cancelled ones. The rows are read whole, minimal info or not.
	 */
	public List<Stop> getCollection(SelectionCriteria sc, boolean minimalInfo, long deliveredForRcID, boolean isToBeDeliveredStop, boolean isSettlementActive) throws ServerArchipelException {
		// When isToBeDeliveredStop is set, it wins over isSettlementActive. With both unset, all
		// statuses are returned.
		List<String> extra = new ArrayList<>();
		List<Object> values = new ArrayList<>();
		if (isToBeDeliveredStop) {
			extra.add("STATUS in " + ACTIVE_STATUSES);
		} else if (isSettlementActive) {
			extra.add("STATUS <> 1");
		}
		if (deliveredForRcID > 0) {
			// Keeps only stops that have a packing note on the given route control.
			extra.add("STOP_ID in (select PN.STOP_ID from PACKINGNOTE PN where PN.ROUTECONTROL_ID = ?)");
			values.add(deliveredForRcID);
		}
		List<Stop> stops = stopsFor(sc, extra, values);
		stops.sort(new Stop.MyStopComparator());
		return stops;
	}

	/** The stops that match the criteria's conditions and the extra conditions with their values. */
	private List<Stop> stopsFor(SelectionCriteria sc, List<String> extra, List<Object> values) throws ServerArchipelException {
		// Joins the extra conditions after the criteria's where text with " and ". Null criteria
		// with no extras give null, so all rows are returned.
		String where = sc == null ? null : getSQLWhere(sc);
		for (String condition : extra) {
			where = where == null ? condition : where + " and " + condition;
		}
		// The conditions are copied into a new object, so the caller's criteria get no extra
		// conditions. The criteria's values are bound first, then the extra values, in the same
		// order in which the text was built.
		SelectionCriteria all = new SelectionCriteria();
		if (sc != null) {
			for (SelectionCriteria.ConditionObject co : sc.getConditions()) {
				all.addCondition(co.getField(), co.getRelOperator(), co.getValue(), co.getBoolOperator());
			}
		}
		for (Object value : values) {
			all.addCondition("VALUE", 1, value, 9);
		}
		return getCollectionWhere(where, all);
	}

	/** The active stops of the route control (of the given stops only, when given), by stop number, with customer, delivery point, route stop and route control loaded. */
	public List<Stop> getStopsForASCIIOrderForm(long routeControlID, long languageID, int printOrderForm) throws ServerArchipelException {
		return getStopsForASCIIOrderForm(routeControlID, languageID, printOrderForm, null);
	}

	public List<Stop> getStopsForASCIIOrderForm(long routeControlID, long languageID, int printOrderForm, List<Long> stopIDs) throws ServerArchipelException {
		// The where text requires a route control and a customer, so the loads below need no null
		// check for either. The optional stopIDs only narrow the result.
		String where = "ROUTECONTROL_ID = ?" + ACTIVE + " and CUSTOMER_LINK_ID is not null";
		if (stopIDs != null && !stopIDs.isEmpty()) {
			where += " and " + getEquivalentINStatement("STOP_ID", new ArrayList<Object>(stopIDs), false);
		}
		List<Stop> stops = getStops(where, routeControlID);
		stops.sort(new Stop.MyStopComparator());
		// Loads each referenced object with its own query, which is several reads per stop. The
		// delivery point and route stop are loaded only when the stop has them.
		for (Stop stop : stops) {
			getPD(obvatia.dal.customer.PDCustomer.class).load(stop.getCustomer());
			if (stop.getDeliveryPoint() != null) {
				getPD(obvatia.dal.customer.PDDeliveryPoint.class).load(stop.getDeliveryPoint());
			}
			if (stop.getRouteStop() != null) {
				getPD(PDRouteStop.class).load(stop.getRouteStop());
			}
			getPD(PDRouteControl.class).load(stop.getRouteControl());
		}
		return stops;
	}
}
