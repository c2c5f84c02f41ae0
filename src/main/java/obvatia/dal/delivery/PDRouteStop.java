/*
 * Maps route stops between RouteStop objects and the ROUTESTOP table, and answers the delivery
 * queries built on them. Inserts and updates share bindColumns, and every full-row select goes
 * through select and readColumns, so all of them depend on the column order of SELECT and of the
 * statements given to the parent constructor. Single-value lookups use queryValue or the DbUtils
 * helpers, and every statement runs on the connection of the current Transaction. Related objects
 * are read back as ID-only shells (Route, Customer, DeliveryPoint, ContactPerson), and loadDetails
 * fills in the route when a full load is asked for. Most date conditions count a stop as active
 * when DATEACTIVE is on or before the date and DATEINACTIVE is null or on or after it.
 */
package obvatia.dal.delivery;

import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.delivery.SortBatchDefinitionContentDTO;
import obvatia.dal.DbUtils;
import obvatia.bl.PersistentObject;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * The persistence delegate for {@link RouteStop} objects (table ROUTESTOP).
 */
@Repository
public class PDRouteStop extends PDPOChild<RouteStop> {

	/**
	 * Column 1 is ROUTESTOP_ID, which select reads itself; readColumns reads the rest by position
	 * from 2, so any change to this list must be mirrored there. Callers append their own where
	 * clause, so this string must end at the table name.
	 */
	private static final String SELECT = "select ROUTESTOP_ID, ROUTE_ID, STOPNUMBER, CUSTOMER_ID, DELIVERYPOINT_ID, ACTIVE, DATEACTIVE, DATEINACTIVE, SOILTICKETS, CONTACTPERSON_ID, STOPTYPE, DELIVERYFEE, ROUTLISTINSTRUCTIONS, SYSTEMUSER_ID, TIMESTAMP from ROUTESTOP";

	public PDRouteStop() {
		// The insert has 15 placeholders: the ID at 1, then the 14 columns that bindColumns binds
		// from index 2. The update binds the same 14 from index 1 and the ID as parameter 15, so
		// both statements must keep bindColumns' column order.
		super("insert into ROUTESTOP (ROUTESTOP_ID, ROUTE_ID, STOPNUMBER, CUSTOMER_ID, DELIVERYPOINT_ID, ACTIVE, DATEACTIVE, DATEINACTIVE, SOILTICKETS, CONTACTPERSON_ID, STOPTYPE, DELIVERYFEE, ROUTLISTINSTRUCTIONS, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(15) + ")",
				"update ROUTESTOP set ROUTE_ID = ?, STOPNUMBER = ?, CUSTOMER_ID = ?, DELIVERYPOINT_ID = ?, ACTIVE = ?, DATEACTIVE = ?, DATEINACTIVE = ?, SOILTICKETS = ?, CONTACTPERSON_ID = ?, STOPTYPE = ?, DELIVERYFEE = ?, ROUTLISTINSTRUCTIONS = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where ROUTESTOP_ID = ?",
				"delete from ROUTESTOP where ROUTESTOP_ID = ?");
		// LOAD selects one row by ID with the same columns as SELECT, so readColumns can read its
		// result.
		TABLENAME = "ROUTESTOP";
		TABLENAME_ID = "ROUTESTOP_ID";
		LOAD = SELECT + " where ROUTESTOP_ID = ?";
	}

	/** A route stop's full load brings its route (with its depot), which the client's first stop of a customer on a route reads. */
	@Override
	public void loadDetails(RouteStop obj) throws ServerArchipelException {
		// The route read from the row is a shell that holds only its ID; the Route delegate's
		// loadInfo fills in the rest. A stop without a route loads nothing more.
		if (obj.getRoute() != null) {
			getPersistenceDelegateByPO(Route.class).loadInfo(obj.getRoute());
		}
	}

	@Override
	protected long getParentID(PersistentObject po) {
		RouteStop obj = (RouteStop) po;
		// -1 marks a stop that is not attached to any route.
		return obj.getRoute() != null ? obj.getRoute().getID() : -1;
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, RouteStop obj, long sysUserID) throws Exception {
		// A route already set on the stop wins over parentID. Only a missing route is replaced by
		// a shell built from the parent ID, so that bindColumns writes ROUTE_ID instead of null.
		if (obj.getRoute() == null) {
			obj.setRoute(new Route(parentID));
		}
		return create(stmt, obj, sysUserID);
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, RouteStop obj, long sysUserID) throws Exception {
		if (obj.getRoute() == null) {
			obj.setRoute(new Route(parentID));
		}
		// Binding starts at 1 because the update has no leading ID; the 14 columns take 1 to 14,
		// and the returned 15 is where the ID of the where clause goes.
		int idx = bindColumns(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		// No updated row means no ROUTESTOP row has this ID; raising an SQLException lets the
		// caller see the missing row instead of a silent no-op.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	public List<RouteStop> loadAll(long parentID) throws ServerArchipelException {
		// All stops of the route regardless of dates or active flag, in ID order; parentID is the
		// only bound parameter.
		return select(SELECT + " where ROUTE_ID = ? order by ROUTESTOP_ID", null, parentID);
	}

	@Override
	public void loadInfo(RouteStop obj) throws ServerArchipelException {
		loadInfoFromPersistenceDelegate(obj);
	}

	/** Binds the columns after the ID, in the order of SELECT; returns the next index. */
	private int bindColumns(PreparedStatement stmt, RouteStop obj, long sysUserID, int idx) throws SQLException {
		// Each nullable reference is written as a NUMERIC null when absent, so every branch still
		// advances idx by one and later columns keep their positions.
		if (obj.getRoute() != null) {
			stmt.setLong(idx++, obj.getRoute().getID());
		} else {
			stmt.setNull(idx++, Types.NUMERIC);
		}
		stmt.setInt(idx++, obj.getStopNumber());
		if (obj.getCustomer() != null) {
			stmt.setLong(idx++, obj.getCustomer().getID());
		} else {
			stmt.setNull(idx++, Types.NUMERIC);
		}
		if (obj.getDeliveryPoint() != null) {
			stmt.setLong(idx++, obj.getDeliveryPoint().getID());
		} else {
			stmt.setNull(idx++, Types.NUMERIC);
		}
		// Stored as Y or N; readColumns treats only Y as true, so a null or any other value reads
		// back as inactive.
		stmt.setString(idx++, obj.isActive() ? "Y" : "N");
		stmt.setDate(idx++, obj.getActiveDate());
		stmt.setDate(idx++, obj.getInactiveDate());
		stmt.setInt(idx++, obj.getSoilTickets());
		if (obj.getContactPerson() != null) {
			stmt.setLong(idx++, obj.getContactPerson().getID());
		} else {
			stmt.setNull(idx++, Types.NUMERIC);
		}
		stmt.setInt(idx++, obj.getStopType());
		stmt.setInt(idx++, obj.getDeliveryFee());
		stmt.setString(idx++, obj.getRoutListInstructions());
		// SYSTEMUSER_ID comes from the caller's sysUserID, and TIMESTAMP is always the current
		// local time, so any user or timestamp held by the object is ignored on write.
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		// The index after the last column: 16 when started at 2 for the insert, 15 when started at
		// 1 for the update.
		return idx;
	}

	/** Reads the columns of SELECT from the current row into the object. */
	private void readColumns(ResultSet rs, RouteStop obj) throws SQLException {
		// Starts at 2 because column 1, the ID, is read by the caller and passed to the RouteStop
		// constructor.
		int idx = 2;
		long routeID = rs.getLong(idx++);
		// getLong gives 0 for a NULL column, so wasNull decides whether the reference is set; when
		// it is NULL, the object's field is left as it was.
		if (!rs.wasNull()) {
			obj.setRoute(new Route(routeID));
		}
		obj.setStopNumber(rs.getInt(idx++));
		long customerID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setCustomer(new Customer(customerID));
		}
		long deliveryPointID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setDeliveryPoint(new DeliveryPoint(deliveryPointID));
		}
		obj.setActive("Y".equals(rs.getString(idx++)));
		obj.setActiveDate(rs.getDate(idx++));
		obj.setInactiveDate(rs.getDate(idx++));
		obj.setSoilTickets(rs.getInt(idx++));
		long contactPersonID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setContactPerson(new ContactPerson(contactPersonID));
		}
		obj.setStopType(rs.getInt(idx++));
		obj.setDeliveryFee(rs.getInt(idx++));
		obj.setRoutListInstructions(rs.getString(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		// The last column, so idx needs no further increment.
		obj.setTimestamp(rs.getTimestamp(idx));
	}

	@Override
	public long create(PreparedStatement stmt, RouteStop obj, long sysUserID) throws Exception {
		// The new ID is drawn on the transaction's connection, bound as parameter 1 and set on the
		// object before the other columns are bound and the insert runs.
		long id = getTableNextID(Transaction.getConnection(), "ROUTESTOP");
		stmt.setLong(1, id);
		obj.setID(id);
		bindColumns(stmt, obj, sysUserID, 2);
		stmt.execute();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, RouteStop obj, long sysUserID) throws Exception {
		// Unlike the parent-aware store, a missing route is not defaulted here and is written as a
		// null ROUTE_ID.
		int idx = bindColumns(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, RouteStop obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			// An unknown ID raises NoDataFoundException with the ID in its message; the result set
			// is closed in finally, while the statement belongs to the caller and stays open.
			if (!rs.next()) {
				throw new NoDataFoundException("ROUTESTOP " + obj.getID() + " not found");
			}
			readColumns(rs, obj);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public List<RouteStop> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// When getSQLWhere returns null, no where clause is added and the criteria are not bound
		// at all.
		String sqlWhere = getSQLWhere(sc);
		return select(SELECT + (sqlWhere != null ? " where " + sqlWhere : "") + " order by ROUTESTOP_ID", sqlWhere != null ? sc : null);
	}

	/** Runs a select of the SELECT columns, binding the criteria when given. */
	private List<RouteStop> select(String sqlStatement, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<RouteStop> result = new ArrayList<>();
		try {
			stmt = con.prepareStatement(sqlStatement);
			if (sc != null) {
				// Criteria variables are bound first; the extra params always bind from index 1,
				// so callers pass either criteria or params, as every caller here does.
				doBindVariables(stmt, sc);
			}
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(i + 1, params[i]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				// Each row becomes a new RouteStop keyed by column 1, then readColumns fills the
				// remaining columns.
				RouteStop obj = new RouteStop(rs.getLong(1));
				readColumns(rs, obj);
				result.add(obj);
			}
		} catch (Exception e) {
			// If the handler returns instead of throwing, the rows read so far are returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			// The result set and statement are closed on every path; the connection is not closed
			// here, since it belongs to the Transaction.
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/** The first column of the first row of the query with the given parameters, or null. */
	private Object queryValue(String sqlStatement, Object... params) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sqlStatement);
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(i + 1, params[i]);
			}
			rs = stmt.executeQuery();
			// Only the first column of the first row is read. A count(*) query always yields a
			// row, while a lookup that finds nothing gives null.
			return rs.next() ? rs.getObject(1) : null;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Reached only when the exception handler returns after a failure.
		return null;
	}


	/** Active on the date: started on or before it and not ended before it. */
	private static final String ACTIVE_ON = " and DATEACTIVE <= ? and (DATEINACTIVE is null or DATEINACTIVE >= ?)";

	/**
	 * Whether a route stop exists with the stop number (-1: any) that is active on the date, on the
	 * route (-1: any) or, when a customer is given, for that customer on a route driven on the day
	 * (-1: any; the ID of a day is its ABS day number).
	 */
	public boolean checkIfExistsRouteStop(int stopNumber, Date date, long routeID, long customerID, int dayNumber) throws ServerArchipelException {
		// Each optional filter takes its value twice, once for the -1 test and once for the
		// comparison, so the ten arguments must follow the placeholder order. For example,
		// stopNumber -1 and routeID 7 match any stop number on route 7. The inner join with ROUTE
		// leaves out stops without a route. The ACTIVE flag is not tested here, only the dates.
		Object count = queryValue("select count(*) from ROUTESTOP RS join ROUTE R on R.ROUTE_ID = RS.ROUTE_ID"
				+ " where (? = -1 or RS.STOPNUMBER = ?) and (? = -1 or RS.ROUTE_ID = ?) and (? = -1 or RS.CUSTOMER_ID = ?)"
				+ " and (? = -1 or R.DRIVINGDAY_ID = ?)"
				+ " and RS.DATEACTIVE <= ? and (RS.DATEINACTIVE is null or RS.DATEINACTIVE >= ?)",
				stopNumber, stopNumber, routeID, routeID, customerID, customerID, dayNumber, dayNumber, date, date);
		// The driver's numeric type for count(*) is read through Number; null appears only when
		// the handler returned after a failure.
		return count != null && ((Number) count).intValue() > 0;
	}

	public boolean checkIfExistsRouteStop(int stopNumber, Date date, long routeID) throws ServerArchipelException {
		// No customer or driving-day filter.
		return checkIfExistsRouteStop(stopNumber, date, routeID, -1L, -1);
	}

	/** As checkIfExistsRouteStop, for route stops that are active (not switched off). */
	public boolean checkIfExistsActiveRouteStop(int stopNumber, Date date, long routeID, long customerID, int dayNumber) throws ServerArchipelException {
		// Identical to checkIfExistsRouteStop apart from the extra RS.ACTIVE = 'Y' condition.
		Object count = queryValue("select count(*) from ROUTESTOP RS join ROUTE R on R.ROUTE_ID = RS.ROUTE_ID"
				+ " where RS.ACTIVE = 'Y' and (? = -1 or RS.STOPNUMBER = ?) and (? = -1 or RS.ROUTE_ID = ?) and (? = -1 or RS.CUSTOMER_ID = ?)"
				+ " and (? = -1 or R.DRIVINGDAY_ID = ?)"
				+ " and RS.DATEACTIVE <= ? and (RS.DATEINACTIVE is null or RS.DATEINACTIVE >= ?)",
				stopNumber, stopNumber, routeID, routeID, customerID, customerID, dayNumber, dayNumber, date, date);
		return count != null && ((Number) count).intValue() > 0;
	}

	/** The route list instructions of the route stop if it is active on the date, else null. */
	public String getActiveRouteListInstructions(long routeStopID, Date date) throws ServerArchipelException {
		// ACTIVE_ON starts with " and" and binds the date twice. A stop that is not active and a
		// stop without instructions both give null.
		Object instructions = queryValue("select ROUTLISTINSTRUCTIONS from ROUTESTOP where ROUTESTOP_ID = ?" + ACTIVE_ON, routeStopID, date, date);
		return instructions == null ? null : instructions.toString();
	}

	/** The route with the lowest route number on which the customer has a stop active on the date, or null. */
	public Route getMinRouteForCustomer(long customerID, Date date) throws ServerArchipelException {
		// Only the row with the lowest ROUTENUMBER is fetched. The route returned is a shell
		// holding just the ID.
		Object routeID = queryValue("select RS.ROUTE_ID from ROUTESTOP RS join ROUTE R on R.ROUTE_ID = RS.ROUTE_ID where RS.CUSTOMER_ID = ?"
				+ " and RS.DATEACTIVE <= ? and (RS.DATEINACTIVE is null or RS.DATEINACTIVE >= ?) order by R.ROUTENUMBER fetch first 1 rows only",
				customerID, date, date);
		return routeID == null ? null : new Route(((Number) routeID).longValue());
	}

	/** The number of route stops of the customer at the delivery point on routes of the plant. */
	public long getNoOfRouteStopsForCustomer(long customerID, long deliveryPointID, long plantID) throws ServerArchipelException {
		// No date or active filter, so ended and future stops are counted as well.
		Object count = queryValue("select count(*) from ROUTESTOP RS join ROUTE R on R.ROUTE_ID = RS.ROUTE_ID"
				+ " where RS.CUSTOMER_ID = ? and RS.DELIVERYPOINT_ID = ? and R.PLANT_ID = ?", customerID, deliveryPointID, plantID);
		return count == null ? 0 : ((Number) count).longValue();
	}

	/**
	 * The route stop of the customer at the delivery point that is active on the date, on a route of
	 * the plant of the business unit that is driven on that weekday; null when there is none.
	 */
	public RouteStop getRouteStopForCustomerForDate(long customerID, Date date, long deliveryPointID, long businessUnitID) throws ServerArchipelException {
		// The alias RS follows the table name in SELECT so that the columns can be qualified. The
		// date's weekday from ABSDateUtils.getABSDayOfWeek is compared with DRIVINGDAY_ID, and
		// when several stops match, the lowest stop number wins.
		List<RouteStop> stops = select(SELECT + " RS where RS.CUSTOMER_ID = ? and RS.DELIVERYPOINT_ID = ?"
				+ " and RS.DATEACTIVE <= ? and (RS.DATEINACTIVE is null or RS.DATEINACTIVE >= ?)"
				+ " and RS.ROUTE_ID in (select R.ROUTE_ID from ROUTE R join BUSINESSUNIT BU on BU.PLANT_ID = R.PLANT_ID"
				+ " where BU.BUSINESSUNIT_ID = ? and R.DRIVINGDAY_ID = ?) order by RS.STOPNUMBER",
				null, customerID, deliveryPointID, date, date, businessUnitID, obvatia.util.ABSDateUtils.getABSDayOfWeek(date));
		return stops.isEmpty() ? null : stops.get(0);
	}

	/** The first route stop (lowest stop number) of the customer on the route, or null. */
	public RouteStop getRouteStopForCustomerForRoute(long customerID, long routeID) throws ServerArchipelException {
		// Neither dates nor the active flag are checked, so an ended stop can be returned.
		List<RouteStop> stops = select(SELECT + " where CUSTOMER_ID = ? and ROUTE_ID = ? order by STOPNUMBER", null, customerID, routeID);
		return stops.isEmpty() ? null : stops.get(0);
	}

	/** The first route stop of the customer on the route that is active on the date, or null. */
	public RouteStop getRouteStopForCustomerForRouteActiveOnDate(long customerID, long routeID, Date date) throws ServerArchipelException {
		// ACTIVE_ON binds the date twice, after the customer and route.
		List<RouteStop> stops = select(SELECT + " where CUSTOMER_ID = ? and ROUTE_ID = ?" + ACTIVE_ON + " order by STOPNUMBER", null,
				customerID, routeID, date, date);
		return stops.isEmpty() ? null : stops.get(0);
	}

	/**
	 * The bring stops (stop type 2) of the route controls that have no packing note or work order
	 * linked; with onlyCancellable, only those that are not delivered yet (status 1).
	 */
	public List<Stop> getStopsSatusBring(List<RouteControl> routeControls, boolean onlyCancellable) throws ServerArchipelException {
		List<Stop> result = new ArrayList<>();
		// One statement per route control, prepared and closed inside the loop; results come in
		// the order of the list, and by stop number within each control. An empty list gives an
		// empty result.
		for (RouteControl routeControl : routeControls) {
			PreparedStatement stmt = null;
			ResultSet rs = null;
			try {
				stmt = Transaction.getConnection().prepareStatement("select S.STOP_ID, S.STOPNUMBER, C.CUSTOMER_ID, C.CUSTOMERNUMBER from STOP S left join CUSTOMER C on C.CUSTOMER_ID = S.CUSTOMER_LINK_ID"
						+ " where S.ROUTECONTROL_ID = ? and S.STOPTYPE = 2"
						+ (onlyCancellable ? " and S.STATUS = 1" : "")
						+ " and not exists (select 1 from PACKINGNOTE PN where PN.STOP_ID = S.STOP_ID)"
						+ " and not exists (select 1 from WORKORDER WO where WO.STOP_ID = S.STOP_ID) order by S.STOPNUMBER");
				stmt.setLong(1, routeControl.getID());
				rs = stmt.executeQuery();
				while (rs.next()) {
					Stop stop = new Stop(rs.getLong(1));
					stop.setStopNumber(rs.getInt(2));
					// Each stop gets the passed RouteControl object itself rather than a shell.
					stop.setRouteControl(routeControl);
					if (rs.getObject(3) != null) { // its customer, with the number for the warning on a cancelled stop
						// The customer comes from CUSTOMER_LINK_ID through the left join, so a
						// stop without a linked customer keeps none.
						Customer customer = new Customer(rs.getLong(3));
						customer.setNumber(rs.getLong(4));
						stop.setCustomer(customer);
					}
					result.add(stop);
				}
			} catch (Exception e) {
				// If the handler returns, the loop goes on with the next route control.
				ExceptionHandlerServer.handle(e);
			} finally {
				DbUtils.close(rs, stmt);
			}
		}
		return result;
	}

	// ---- the route stop queries of the delivery manager ----

	private List<RouteStop> routeStops(String where, Object... params) throws ServerArchipelException {
		// Appends the where clause to SELECT and binds params positionally, without selection
		// criteria.
		return select(SELECT + " where " + where, null, params);
	}

	private boolean exists(String sqlStatement, Object... params) throws ServerArchipelException {
		// Meant for count(*) statements: true when the count is above zero.
		return DbUtils.queryLong(0, sqlStatement, params) > 0;
	}

	/**
	 * The online route change: the route stop of the customer (number) at the delivery point (code) on the route (number, driving day number) with the
	 * stop number ends the day before the start date, and a copy of it starts on that date on the new route (number, driving day) with the new stop
	 * number (the old ones when 0). Key 17 of the result holds 1 on success (0 otherwise), key 16 the message.
	 */
	public java.util.Map<Integer, Object> callOnlineRouteChange(Date startDate, Date oldStartDate, long customerNumber, String deliveryPointCode, int drivingDay, long routeNumber,
			String depotCode, int stopNumber, String deliveryScheme, int newDrivingDay, long newRouteNumber, int newStopNumber, String newDeliveryScheme, int sortSequence)
			throws ServerArchipelException, java.sql.SQLException {
		java.util.Map<Integer, Object> result = new java.util.HashMap<>();
		// Finds a route by route number and driving day number; it is used both as a subquery for
		// the old route and on its own for the new one, with the same two parameters each time.
		String route = "select R.ROUTE_ID from ROUTE R, DAY D where D.DAY_ID = R.DRIVINGDAY_ID and R.ROUTENUMBER = ? and D.DAYNUMBER = ?";
		// Picks the lowest ROUTESTOP_ID of the customer number with the stop number on the old
		// route that has not ended before the start date. A null delivery point code matches any
		// delivery point; the cast gives the null test a type, and the code is bound twice.
		long routeStopID = DbUtils.queryLong(-1, "select min(RS.ROUTESTOP_ID) from ROUTESTOP RS, CUSTOMER C where C.CUSTOMER_ID = RS.CUSTOMER_ID and C.CUSTOMERNUMBER = ?"
				+ " and RS.STOPNUMBER = ? and RS.ROUTE_ID in (" + route + ") and (cast(? as varchar2(4000)) is null or RS.DELIVERYPOINT_ID in (select DELIVERYPOINT_ID from DELIVERYPOINT"
				+ " where CODE = ?)) and (RS.DATEINACTIVE is null or RS.DATEINACTIVE >= ?)", customerNumber, stopNumber, routeNumber, drivingDay, deliveryPointCode,
				deliveryPointCode, startDate);
		// A new route number or driving day of 0 or less keeps the old value. For example,
		// newRouteNumber 0 and newDrivingDay 3 look up the old route number on day 3.
		long newRouteID = DbUtils.queryLong(-1, route, newRouteNumber > 0 ? newRouteNumber : routeNumber, newDrivingDay > 0 ? newDrivingDay : drivingDay);
		// A missing old stop or new route puts 0 and a message in the result and writes nothing.
		if (routeStopID <= 0 || newRouteID <= 0) {
			result.put(17, 0);
			result.put(16, routeStopID <= 0 ? "No route stop " + routeNumber + "/" + stopNumber + " of customer " + customerNumber : "No route " + newRouteNumber);
			return result;
		}
		long newID = getTableNextID("ROUTESTOP");
		// The copy takes every listed column from the old row except the ID, DATEACTIVE (the start
		// date), ROUTE_ID (the new route) and STOPNUMBER (the new number, or the old one when 0).
		// DATEINACTIVE is copied too, so a planned end carries over to the copy.
		DbUtils.update("insert into ROUTESTOP (ROUTESTOP_ID, ACTIVE, CONTACTPERSON_ID, CUSTOMER_ID, DATEACTIVE, DATEINACTIVE, DELIVERYFEE, DELIVERYPOINT_ID, ROUTE_ID,"
				+ " ROUTLISTINSTRUCTIONS, SOILTICKETS, STOPNUMBER, STOPTYPE) select ?, ACTIVE, CONTACTPERSON_ID, CUSTOMER_ID, ?, DATEINACTIVE, DELIVERYFEE, DELIVERYPOINT_ID, ?,"
				+ " ROUTLISTINSTRUCTIONS, SOILTICKETS, ?, STOPTYPE from ROUTESTOP where ROUTESTOP_ID = ?", newID, startDate, newRouteID,
				newStopNumber > 0 ? newStopNumber : stopNumber, routeStopID);
		// Each delivery scheme of the old stop is copied to the new stop under a fresh ID.
		for (Object[] row : DbUtils.queryRows("select DELIVERYSCHEME_ID, DAY_ID from DELIVERYSCHEMESPERSTOP where ROUTESTOP_ID = ?", routeStopID)) {
			DbUtils.update("insert into DELIVERYSCHEMESPERSTOP (DELIVERYSCHEMESPERSTOP_ID, ROUTESTOP_ID, DELIVERYSCHEME_ID, DAY_ID) values (?, ?, ?, ?)",
					getTableNextID("DELIVERYSCHEMESPERSTOP"), newID, row[0], row[1]);
		}
		// The old stop ends on the day before the start, for example on the 9th for a start on the
		// 10th. This runs after the copy: run first, the copy would inherit that end date and end
		// before it starts.
		DbUtils.update("update ROUTESTOP set DATEINACTIVE = ? where ROUTESTOP_ID = ?", Date.valueOf(startDate.toLocalDate().minusDays(1)), routeStopID);
		result.put(17, 1);
		result.put(16, "Route stop moved");
		return result;
	}

	/** A permanent route stop from the route assistant's request: the customer on the route, from the request date, as the next stop number. */
	public void createNewPermanentRouteStop(obvatia.bl.billing.RouteAssistantTransaction rat) throws ServerArchipelException {
		RouteStop rs = new RouteStop();
		rs.setRoute(rat.getRoute());
		rs.setCustomer(rat.getCustomer());
		rs.setActive(true);
		// A null request date gives a null DATEACTIVE; otherwise its millisecond value becomes an
		// SQL date.
		rs.setActiveDate(rat.getRequestDate() == null ? null : new Date(rat.getRequestDate().getTime()));
		// The next stop number is one above the highest on the route; idOf supplies the route's
		// ID.
		rs.setStopNumber((int) DbUtils.queryLong(0, "select max(STOPNUMBER) from ROUTESTOP where ROUTE_ID = ?", DbUtils.idOf(rat.getRoute())) + 1);
		rs.setRoutListInstructions(rat.getRemark());
		// The new ID is set on the stop before it is linked to the transaction.
		rs.setID(create(rs));
		rat.setRouteStop(rs);
	}

	/** Whether the customer has other route stops (than the one) with delivery days (delivery schemes). */
	public boolean existsOtherStopsWithGarmentDeliveryDays(long customerID, long routeStopID) throws ServerArchipelException {
		// The join keeps only stops that have at least one delivery scheme. Today's date is the
		// cut-off, so a stop ending today still counts.
		return exists("select count(*) from ROUTESTOP RS, DELIVERYSCHEMESPERSTOP DSPS where DSPS.ROUTESTOP_ID = RS.ROUTESTOP_ID and RS.CUSTOMER_ID = ? and RS.ROUTESTOP_ID <> ?"
				+ " and (RS.DATEINACTIVE is null or RS.DATEINACTIVE >= ?)", customerID, routeStopID, new Date(System.currentTimeMillis()));
	}

	public List<RouteStop> getAllRouteStopsForCustomerForDay(long customerID, int dayNumber, long plantID, long deliveryPointID, Date date) throws ServerArchipelException {
		// The day number is translated into its DAY_ID first. An int argument selects this
		// overload, while a long selects the DAY_ID one.
		return getAllRouteStopsForCustomerForDay(customerID, DbUtils.queryLong(-1, "select DAY_ID from DAY where DAYNUMBER = ?", dayNumber), plantID, deliveryPointID, date);
	}

	/** The customer's route stops active on the date on the plant's routes driven on the day (at the delivery point, when given). */
	public List<RouteStop> getAllRouteStopsForCustomerForDay(long customerID, long dayID, long plantID, long deliveryPointID, Date date) throws ServerArchipelException {
		// Each optional filter is off when its ID is 0 or less. For example, plantID 5 and dayID 0
		// match the plant's routes on every day. Unlike ACTIVE_ON, a null DATEACTIVE counts as
		// already started.
		return routeStops("CUSTOMER_ID = ? and (? <= 0 or DELIVERYPOINT_ID = ?) and (DATEACTIVE is null or DATEACTIVE <= ?) and (DATEINACTIVE is null or DATEINACTIVE >= ?)"
				+ " and ROUTE_ID in (select ROUTE_ID from ROUTE where (? <= 0 or DRIVINGDAY_ID = ?) and (? <= 0 or PLANT_ID = ?)) order by STOPNUMBER", customerID, deliveryPointID,
				deliveryPointID, date, date, dayID, dayID, plantID, plantID);
	}

	/** The details of the sort batch definition (sequence numbers). */
	public List<SortBatchDefinitionContentDTO> getAllSortBatchDefinitionsContents(long sortBatchDefinitionID) throws ServerArchipelException {
		List<SortBatchDefinitionContentDTO> result = new ArrayList<>();
		for (Object[] row : DbUtils.queryRows("select SORTBATCHDEFINITION_ID, SEQUENCENUMBER from SORTBATCHDEFINITIONDETAIL where SORTBATCHDEFINITION_ID = ? order by SEQUENCENUMBER",
				sortBatchDefinitionID)) {
			SortBatchDefinitionContentDTO dto = new SortBatchDefinitionContentDTO();
			// Both columns are read through asLong, and the sequence number is narrowed to int.
			dto.setSortBatchDefinitionID(DbUtils.asLong(row[0]));
			dto.setSequenceNumber((int) DbUtils.asLong(row[1]));
			result.add(dto);
		}
		return result;
	}

	/** The route stops of the customers in the sort batch. */
	public List<RouteStop> getContentsPerSortBatch(long sortBatchID) throws ServerArchipelException {
		// The cut-off is today, so stops that start later are included; results are ordered by
		// route, then stop number.
		return routeStops("CUSTOMER_ID in (select CUSTOMER_ID from SORTBATCHCONTENTS where SORTBATCH_ID = ?) and (DATEINACTIVE is null or DATEINACTIVE >= ?) order by ROUTE_ID, STOPNUMBER",
				sortBatchID, new Date(System.currentTimeMillis()));
	}

	/** The customer's active delivery schemes per day with the route stops that deliver them (of the department's delivery point, when given). */
	public List<obvatia.bl.customer.CustomerDeliveryScheme> getCustomerAndDeliverySchemesForDateField(long customerID, long departmentID) throws ServerArchipelException {
		List<obvatia.bl.customer.CustomerDeliveryScheme> result = new ArrayList<>();
		// A null ACTIVE counts as active. The left joins leave the day, code or frequency null
		// when there is no match.
		for (Object[] row : DbUtils.queryRows("select CDS.CUSTOMERDELIVERYSCHEME_ID, CDS.DAY_ID, CDS.DELIVERYSCHEME_ID, D.DAYNUMBER, DS.CODE, DS.FREQUENCY"
				+ " from CUSTOMERDELIVERYSCHEME CDS left join DAY D on D.DAY_ID = CDS.DAY_ID left join DELIVERYSCHEME DS on DS.DELIVERYSCHEME_ID = CDS.DELIVERYSCHEME_ID"
				+ " where CDS.CUSTOMER_ID = ? and nvl(CDS.ACTIVE, 'Y') = 'Y' order by CDS.DAY_ID", customerID)) {
			obvatia.bl.customer.CustomerDeliveryScheme cds = new obvatia.bl.customer.CustomerDeliveryScheme(DbUtils.asLong(row[0]));
			cds.setCustomerID(customerID);
			cds.setActive(true);
			cds.setDay(row[1] == null ? null : new obvatia.bl.customer.Day(DbUtils.asLong(row[1])));
			if (cds.getDay() != null) {
				// Without a day the day number is skipped, and the DAY_ID = null comparison below
				// matches no stops.
				cds.getDay().setDayNumber((byte) DbUtils.asLong(row[3]));
			}
			cds.setCode((String) row[4]);
			cds.setFrequency((int) DbUtils.asLong(row[5]));
			// One route stop query runs per scheme row. A departmentID of 0 or less keeps every
			// delivery point, and stops without a delivery point are always kept.
			cds.setAllRoutes(routeStops("CUSTOMER_ID = ? and ROUTESTOP_ID in (select ROUTESTOP_ID from DELIVERYSCHEMESPERSTOP where DELIVERYSCHEME_ID = ? and DAY_ID = ?)"
					+ " and (? <= 0 or DELIVERYPOINT_ID is null or DELIVERYPOINT_ID in (select DP.DELIVERYPOINT_ID from DISTRIBUTIONPOINT DP where DP.DEPARTMENT_ID = ?))"
					+ " order by STOPNUMBER", customerID, row[2], row[1], departmentID, departmentID));
			result.add(cds);
		}
		return result;
	}

	/** The first free sort sequence (stop number) of the route: one above the highest (1 when none); the usage setting does not change it. */
	public short getFirstUniqueSequence(long routeID, int deliverySortSequenceUsage) throws ServerArchipelException {
		// The value is narrowed to short.
		return (short) (DbUtils.queryLong(0, "select max(STOPNUMBER) from ROUTESTOP where ROUTE_ID = ?", routeID) + 1);
	}

	/** The route stops of the same customer and route that start after the route stop. */
	public List<RouteStop> getFutureStops(RouteStop routeStop) throws ServerArchipelException {
		// nvl replaces a null start date with an early fixed date, so any other stop that has a
		// start date counts as later. Results come in order of start date.
		return routeStops("CUSTOMER_ID = ? and ROUTE_ID = ? and ROUTESTOP_ID <> ? and DATEACTIVE > nvl(?, DATE '1900-01-01') order by DATEACTIVE",
				DbUtils.idOf(routeStop.getCustomer()), DbUtils.idOf(routeStop.getRoute()), routeStop.getID(), routeStop.getActiveDate());
	}

	/** The number of the customer's other route stops on routes driven on the day. */
	public int getNoOfRouteStopsForCustomerAndDay(long customerID, long dayID, long routeStopID) throws ServerArchipelException {
		// Stops not ended before today are counted, including those that start later.
		return (int) DbUtils.queryLong(0, "select count(*) from ROUTESTOP RS, ROUTE R where R.ROUTE_ID = RS.ROUTE_ID and RS.CUSTOMER_ID = ? and R.DRIVINGDAY_ID = ?"
				+ " and RS.ROUTESTOP_ID <> ? and (RS.DATEINACTIVE is null or RS.DATEINACTIVE >= ?)", customerID, dayID, routeStopID, new Date(System.currentTimeMillis()));
	}

	public String getRouteListInstructions(long routeStopID) throws ServerArchipelException {
		List<Object[]> rows = DbUtils.queryRows("select ROUTLISTINSTRUCTIONS from ROUTESTOP where ROUTESTOP_ID = ?", routeStopID);
		// null when the route stop does not exist or its instructions are null.
		return rows.isEmpty() ? null : (String) rows.get(0)[0];
	}

	/** The customer's route stop on the route at the delivery point (any, when -1; only an active one when asked), or null. */
	public RouteStop getRouteStopForCustRouteDelPoint(long customerID, long routeID, long deliveryPointID, boolean active) throws ServerArchipelException {
		// When active is false, the " and ? is not null" placeholder takes the date argument, so
		// both variants bind the same five arguments. The newest start date comes first.
		List<RouteStop> list = routeStops("CUSTOMER_ID = ? and ROUTE_ID = ? and (? <= 0 or DELIVERYPOINT_ID = ?)" + (active ? " and (DATEINACTIVE is null or DATEINACTIVE >= ?)"
				: " and ? is not null") + " order by DATEACTIVE desc", customerID, routeID, deliveryPointID, deliveryPointID, new Date(System.currentTimeMillis()));
		return list.isEmpty() ? null : list.get(0);
	}

	/** The route stop of the customer (delivery point) on the route stop's return route, or null. */
	public RouteStop getRouteStopForReturnRoute(RouteStop routeStop) throws ServerArchipelException {
		// Without a return route no query runs.
		if (routeStop.getReturnRoute() == null) {
			return null;
		}
		// The delivery point matches loosely: a null on either side matches any value. The newest
		// start date comes first.
		List<RouteStop> list = routeStops("CUSTOMER_ID = ? and ROUTE_ID = ? and (DELIVERYPOINT_ID is null or ? is null or DELIVERYPOINT_ID = ?) order by DATEACTIVE desc",
				DbUtils.idOf(routeStop.getCustomer()), routeStop.getReturnRoute().getID(), DbUtils.idOf(routeStop.getDeliveryPoint()), DbUtils.idOf(routeStop.getDeliveryPoint()));
		return list.isEmpty() ? null : list.get(0);
	}

	/** The route's route stops active today, by stop number, for creating its route controls. */
	public List<RouteStop> getRouteStopsForRouteControlCreation(long routeID) throws ServerArchipelException {
		Date today = new Date(System.currentTimeMillis());
		// Today is computed once and bound twice; a null ACTIVE counts as active, and a null
		// DATEACTIVE counts as started.
		return routeStops("ROUTE_ID = ? and nvl(ACTIVE, 'Y') = 'Y' and (DATEACTIVE is null or DATEACTIVE <= ?) and (DATEINACTIVE is null or DATEINACTIVE >= ?) order by STOPNUMBER",
				routeID, today, today);
	}

	/** The customer's stops on the route's route controls between the dates with the status (any when negative). */
	public List<Long> getStopsForCustomerRoute(long customerID, long routeID, Date minDate, Date maxDate, int status) throws ServerArchipelException {
		// The customer is matched on CUSTOMER_LINK_ID, falling back to CUSTOMER_ID when that is
		// null. between includes both dates, and a negative status turns off the status filter.
		return DbUtils.queryLongs("select S.STOP_ID from STOP S, ROUTECONTROL RC where RC.ROUTECONTROL_ID = S.ROUTECONTROL_ID and nvl(S.CUSTOMER_LINK_ID, S.CUSTOMER_ID) = ?"
				+ " and RC.ROUTE_ID = ? and RC.DRIVINGDATE between ? and ? and (? < 0 or S.STATUS = ?) order by RC.DRIVINGDATE", customerID, routeID, minDate, maxDate, status, status);
	}

	public boolean hasRouteStopsForCustomerAndRoute(long customerID, long routeID) throws ServerArchipelException {
		// Counts all stops ever, whatever their dates.
		return exists("select count(*) from ROUTESTOP where CUSTOMER_ID = ? and ROUTE_ID = ?", customerID, routeID);
	}

	/** The route stop ends today. */
	public void inactivateRouteStop(long routeStopID) throws ServerArchipelException {
		// Only stops with no end, or an end after today, are changed, so an earlier end date is
		// kept.
		DbUtils.update("update ROUTESTOP set DATEINACTIVE = ? where ROUTESTOP_ID = ? and (DATEINACTIVE is null or DATEINACTIVE > ?)", new Date(System.currentTimeMillis()),
				routeStopID, new Date(System.currentTimeMillis()));
	}

	/** Whether the stop number is free on the route in the period (for another customer too, unless the customer is checked: then only other customers count). */
	public boolean isAllowedStopNumber(RouteStop routeStop, Date dateActive, Date dateInactive, boolean checkCustomer) throws ServerArchipelException {
		// checkCustomer false binds 0, so a stop of any customer conflicts; with true, only other
		// customers do. The stop itself is left out by its ID. A stop overlaps when it has not
		// ended before dateActive and, if dateInactive is given, starts on or before it. For
		// example, a null dateInactive makes any stop not ended before dateActive conflict.
		return !exists("select count(*) from ROUTESTOP where ROUTE_ID = ? and STOPNUMBER = ? and ROUTESTOP_ID <> ? and (? = 0 or CUSTOMER_ID <> ?)"
				+ " and (DATEINACTIVE is null or DATEINACTIVE >= ?) and (cast(? as date) is null or DATEACTIVE is null or DATEACTIVE <= ?)", DbUtils.idOf(routeStop.getRoute()),
				routeStop.getStopNumber(), routeStop.getID(), checkCustomer ? 1 : 0, DbUtils.idOf(routeStop.getCustomer()), dateActive, dateInactive, dateInactive);
	}

	public boolean isRouteStopDefinedForAnotherCustomer(long customerID, long routeID, int stopNumber) throws ServerArchipelException {
		// Only stops not ended before today count.
		return exists("select count(*) from ROUTESTOP where ROUTE_ID = ? and STOPNUMBER = ? and CUSTOMER_ID <> ? and (DATEINACTIVE is null or DATEINACTIVE >= ?)", routeID, stopNumber,
				customerID, new Date(System.currentTimeMillis()));
	}

	/** The customer's route stop on the route with the stop number, or -1. */
	public long isRouteStopDefinedForCustomer(long customerID, long routeID, int stopNumber) throws ServerArchipelException {
		// Returns the highest matching ID when there are several; dates are not checked.
		return DbUtils.queryLong(-1, "select max(ROUTESTOP_ID) from ROUTESTOP where ROUTE_ID = ? and STOPNUMBER = ? and CUSTOMER_ID = ?", routeID, stopNumber, customerID);
	}

	public boolean isRouteStopDefinedForRoute(long routeID) throws ServerArchipelException {
		return exists("select count(*) from ROUTESTOP where ROUTE_ID = ?", routeID);
	}

	/** The route's stops (only those active today, when asked), by stop number. */
	public List<RouteStop> loadAll(long routeID, boolean onlyActive) throws ServerArchipelException {
		Date today = new Date(System.currentTimeMillis());
		// The " and ? is not null" placeholder takes the date when onlyActive is false, so both
		// variants bind the same two arguments; a null ACTIVE counts as active.
		return routeStops("ROUTE_ID = ?" + (onlyActive ? " and nvl(ACTIVE, 'Y') = 'Y' and (DATEINACTIVE is null or DATEINACTIVE >= ?)" : " and ? is not null")
				+ " order by STOPNUMBER", routeID, today);
	}
}
