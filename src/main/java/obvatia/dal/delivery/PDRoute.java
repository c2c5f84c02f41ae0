/*
 * Maps Route objects to and from the ROUTE table and answers the route lookups of the delivery
 * code. The constructor fills the inherited statement strings, create, store and loadInfo work on
 * a statement they are handed, and bindColumns and readColumns share the column order of SELECT.
 * Most finders go through routes or routesOfCriteria into select, which runs on the connection
 * from Transaction.getConnection and builds one Route per row. The others read single values or
 * raw rows through DbUtils into DTOs. Many filters use (? <= 0 or COL = ?), binding one value
 * twice, so a zero or negative value turns that filter off.
 */
package obvatia.dal.delivery;

import obvatia.bl.customer.Day;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Truck;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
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
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * The persistence delegate for {@link Route} objects (table ROUTE).
 */
@Repository
public class PDRoute extends PersistenceDelegate<Route> {

	/**
	 * The column order is shared by CREATE, STORE, bindColumns and readColumns: the ID is column
	 * 1, then twenty data and audit columns.
	 */
	private static final String SELECT = "select ROUTE_ID, PLANT_ID, DRIVER_ID, PACKINGDAY_ID, PACKINGDEADLINE, LOADINGDOCK, TRUCK_ID, DRIVINGDAY_ID, ROUTENUMBER, DESCRIPTION, PUTUPREPORTPERROUTE, BUNDLETAGSFLATW, PUTUPREPORTPERCUSTOMER, SPAREROUTE, HOUSEROUTE, STARTTIME, QTYDEDUCTFROMTRUCKCAPA, ROUTEMANAGER_ID, DEPOT_ID, SYSTEMUSER_ID, TIMESTAMP from ROUTE";

	public PDRoute() {
		TABLENAME = "ROUTE";
		TABLENAME_ID = "ROUTE_ID";
		LOAD = SELECT + " where ROUTE_ID = ?";
		// The count given to getParams must match the 21 listed columns.
		CREATE = "insert into ROUTE (ROUTE_ID, PLANT_ID, DRIVER_ID, PACKINGDAY_ID, PACKINGDEADLINE, LOADINGDOCK, TRUCK_ID, DRIVINGDAY_ID, ROUTENUMBER, DESCRIPTION, PUTUPREPORTPERROUTE, BUNDLETAGSFLATW, PUTUPREPORTPERCUSTOMER, SPAREROUTE, HOUSEROUTE, STARTTIME, QTYDEDUCTFROMTRUCKCAPA, ROUTEMANAGER_ID, DEPOT_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(21) + ")";
		// The ID is the last placeholder here, so store binds it at the index bindColumns returns.
		STORE = "update ROUTE set PLANT_ID = ?, DRIVER_ID = ?, PACKINGDAY_ID = ?, PACKINGDEADLINE = ?, LOADINGDOCK = ?, TRUCK_ID = ?, DRIVINGDAY_ID = ?, ROUTENUMBER = ?, DESCRIPTION = ?, PUTUPREPORTPERROUTE = ?, BUNDLETAGSFLATW = ?, PUTUPREPORTPERCUSTOMER = ?, SPAREROUTE = ?, HOUSEROUTE = ?, STARTTIME = ?, QTYDEDUCTFROMTRUCKCAPA = ?, ROUTEMANAGER_ID = ?, DEPOT_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where ROUTE_ID = ?";
		REMOVE = "delete from ROUTE where ROUTE_ID = ?";
	}

	/** Binds the columns after the ID, in the order of SELECT; returns the next index. */
	private int bindColumns(PreparedStatement stmt, Route obj, long sysUserID, int idx) throws SQLException {
		// A missing reference is written as NUMERIC NULL; each branch still advances idx, which
		// keeps later columns at their positions.
		if (obj.getPlant() != null) {
			stmt.setLong(idx++, obj.getPlant().getID());
		} else {
			stmt.setNull(idx++, Types.NUMERIC);
		}
		if (obj.getDriver() != null) {
			stmt.setLong(idx++, obj.getDriver().getID());
		} else {
			stmt.setNull(idx++, Types.NUMERIC);
		}
		if (obj.getPackingDay() != null) {
			stmt.setLong(idx++, obj.getPackingDay().getID());
		} else {
			stmt.setNull(idx++, Types.NUMERIC);
		}
		stmt.setTime(idx++, obj.getPackingDeadLine());
		stmt.setString(idx++, obj.getLoadingDock());
		if (obj.getTruck() != null) {
			stmt.setLong(idx++, obj.getTruck().getID());
		} else {
			stmt.setNull(idx++, Types.NUMERIC);
		}
		if (obj.getDrivingDay() != null) {
			stmt.setLong(idx++, obj.getDrivingDay().getID());
		} else {
			stmt.setNull(idx++, Types.NUMERIC);
		}
		stmt.setInt(idx++, obj.getRouteNumber());
		stmt.setString(idx++, obj.getDescription());
		// Boolean flags are stored as "Y" or "N"; readColumns treats anything other than "Y", NULL
		// included, as false.
		stmt.setString(idx++, obj.isPutUpReportPerRoute() ? "Y" : "N");
		stmt.setInt(idx++, obj.getBundleTagsFlatw());
		stmt.setInt(idx++, obj.getPutUpReportPerCustomer());
		stmt.setString(idx++, obj.isSpareRoute() ? "Y" : "N");
		stmt.setString(idx++, obj.isHouseRoute() ? "Y" : "N");
		stmt.setTime(idx++, obj.getStartTime());
		stmt.setInt(idx++, obj.getQtyDeductFromTruckCapa());
		if (obj.getRouteManager() != null) {
			stmt.setLong(idx++, obj.getRouteManager().getID());
		} else {
			stmt.setNull(idx++, Types.NUMERIC);
		}
		// The depot alone goes through DbUtils.idOf with a NUMERIC type instead of the explicit
		// null check used for the other references.
		stmt.setObject(idx++, DbUtils.idOf(obj.getDepot()), Types.NUMERIC);
		stmt.setLong(idx++, sysUserID);
		// Every create and store stamps the current time and the given user, not values taken from
		// the object.
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		// Starting at 1, the twenty columns take indexes 1 to 20 and 21 is returned, the position
		// of the ID in STORE.
		return idx;
	}

	/** Reads the columns of SELECT from the current row into the object. */
	private void readColumns(ResultSet rs, Route obj) throws SQLException {
		// Column 1 is the ID, read by the caller.
		int idx = 2;
		long plantID = rs.getLong(idx++);
		// getLong gives 0 for SQL NULL, so wasNull decides whether a reference is set; on NULL the
		// object's existing reference is kept.
		if (!rs.wasNull()) {
			obj.setPlant(new Plant(plantID));
		}
		long driverID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setDriver(new Employee(driverID));
		}
		long packingDayID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setPackingDay(new Day(packingDayID));
		}
		obj.setPackingDeadLine(rs.getTime(idx++));
		obj.setLoadingDock(rs.getString(idx++));
		long truckID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setTruck(new Truck(truckID));
		}
		long drivingDayID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setDrivingDay(new Day(drivingDayID));
		}
		obj.setRouteNumber(rs.getInt(idx++));
		obj.setDescription(rs.getString(idx++));
		obj.setPutUpReportPerRoute("Y".equals(rs.getString(idx++)));
		obj.setBundleTagsFlatw(rs.getInt(idx++));
		obj.setPutUpReportPerCustomer(rs.getInt(idx++));
		obj.setSpareRoute("Y".equals(rs.getString(idx++)));
		obj.setHouseRoute("Y".equals(rs.getString(idx++)));
		obj.setStartTime(rs.getTime(idx++));
		obj.setQtyDeductFromTruckCapa(rs.getInt(idx++));
		long routeManagerID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setRouteManager(new Employee(routeManagerID));
		}
		long depotID = rs.getLong(idx++);
		// Unlike the other references, the depot is set to null explicitly when the column is
		// NULL.
		obj.setDepot(rs.wasNull() ? null : new obvatia.bl.plant.Depot(depotID));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx));
	}

	@Override
	public long create(PreparedStatement stmt, Route obj, long sysUserID) throws Exception {
		// The ID is assigned to the object before the insert executes, so the object keeps it even
		// if the insert fails.
		long id = getTableNextID(Transaction.getConnection(), "ROUTE");
		stmt.setLong(1, id);
		obj.setID(id);
		bindColumns(stmt, obj, sysUserID, 2);
		stmt.execute();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, Route obj, long sysUserID) throws Exception {
		int idx = bindColumns(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		// No updated row means the ID does not exist; this is raised as an SQLException with
		// vendor code 1403.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, Route obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new NoDataFoundException("ROUTE " + obj.getID() + " not found");
			}
			readColumns(rs, obj);
		} finally {
			// Only the ResultSet is closed; the statement is owned by the caller.
			DbUtils.close(rs);
		}
	}

	@Override
	public List<Route> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String sqlWhere = getSQLWhere(sc);
		// Criteria are bound only when they yield a where clause, as there are no placeholders for
		// them otherwise.
		return select(SELECT + (sqlWhere != null ? " where " + sqlWhere : "") + " order by ROUTE_ID", sqlWhere != null ? sc : null);
	}

	/** Runs a select of the SELECT columns, binding the criteria when given. */
	private List<Route> select(String sqlStatement, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<Route> result = new ArrayList<>();
		try {
			stmt = con.prepareStatement(sqlStatement);
			if (sc != null) {
				doBindVariables(stmt, sc);
			}
			for (int i = 0; i < params.length; i++) {
				// Parameters are bound from index 1, so the finders pass either criteria or
				// positional parameters, never both.
				stmt.setObject(i + 1, params[i]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				Route obj = new Route(rs.getLong(1));
				readColumns(rs, obj);
				result.add(obj);
			}
		} catch (Exception e) {
			// Should the handler return, the routes read before the error are returned.
			ExceptionHandlerServer.handle(e);
		} finally {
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
			// Returns null both when the query finds no row and when the column value is NULL.
			return rs.next() ? rs.getObject(1) : null;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}


	/** The weekdays (ABS day numbers) on which the route with the number is driven in the plant. */
	public List<Integer> getAllDrivenDaysForRouteNoAndPlant(int routeNumber, long plantID) throws ServerArchipelException {
		List<Integer> result = new ArrayList<>();
		for (Route route : select(SELECT + " where ROUTENUMBER = ? and PLANT_ID = ? order by DRIVINGDAY_ID", null, routeNumber, plantID)) {
			// Routes come ordered by DRIVINGDAY_ID, so the days are ascending; contains drops the
			// repeats when several routes share a day.
			if (route.getDrivingDay() != null && !result.contains((int) route.getDrivingDay().getID())) {
				result.add((int) route.getDrivingDay().getID());
			}
		}
		return result;
	}

	/**
	 * The route on which the distribution point's delivery point has a stop active on the date, driven
	 * on the weekday (ABS day number); null when there is none.
	 */
	public Route getRouteForDistributionPointAndDay(long distributionPointID, int dayNumber, Date date) throws ServerArchipelException {
		// " R" after SELECT aliases ROUTE. A stop counts when DATEACTIVE is on or before the date
		// and DATEINACTIVE is empty or on or after it, both ends inclusive; the lowest route
		// number is returned.
		List<Route> routes = select(SELECT + " R where R.DRIVINGDAY_ID = ? and R.ROUTE_ID in (select RS.ROUTE_ID from ROUTESTOP RS"
				+ " join DISTRIBUTIONPOINT DP on DP.DELIVERYPOINT_ID = RS.DELIVERYPOINT_ID where DP.DISTRIBUTIONPOINT_ID = ?"
				+ " and RS.DATEACTIVE <= ? and (RS.DATEINACTIVE is null or RS.DATEINACTIVE >= ?)) order by R.ROUTENUMBER",
				null, dayNumber, distributionPointID, date, date);
		return routes.isEmpty() ? null : routes.get(0);
	}

	/** "route number - description" of the route, followed by " / stop number" when a stop is given. */
	public String getRouteNumberAndDescriptioForScanDisplay(long routeID, long stopID) throws ServerArchipelException {
		Route route = new Route(routeID);
		loadInfo(route);
		// A null description gives "12 - " for route 12; with description North and stop number 5
		// the result is "12 - North / 5".
		String display = route.getRouteNumber() + " - " + (route.getDescription() != null ? route.getDescription() : "");
		// A stop ID of 0 or less skips the stop lookup, and an unknown stop leaves the text
		// without the stop part.
		if (stopID > 0) {
			Object stopNumber = queryValue("select STOPNUMBER from STOP where STOP_ID = ?", stopID);
			if (stopNumber != null) {
				display += " / " + ((Number) stopNumber).intValue();
			}
		}
		return display;
	}

	/**
	 * The routes on which the customer has a stop at the delivery point that is active on the date
	 * and that are driven on that weekday, by route number.
	 */
	public List<Route> getRoutesForPendingDeliveries(Date date, long customerID, long deliveryPointID) throws ServerArchipelException {
		// The date's ABS weekday number is compared with DRIVINGDAY_ID, so the code treats driving
		// day IDs as ABS day numbers.
		return select(SELECT + " R where R.DRIVINGDAY_ID = ? and R.ROUTE_ID in (select RS.ROUTE_ID from ROUTESTOP RS"
				+ " where RS.CUSTOMER_ID = ? and RS.DELIVERYPOINT_ID = ? and RS.DATEACTIVE <= ? and (RS.DATEINACTIVE is null or RS.DATEINACTIVE >= ?))"
				+ " order by R.ROUTENUMBER", null, ABSDateUtils.getABSDayOfWeek(date), customerID, deliveryPointID, date, date);
	}

	/** Whether the session's plant has a house route. */
	public boolean hasHouseRouteOnCurrentPlant() throws ServerArchipelException {
		return !select(SELECT + " where HOUSEROUTE = 'Y' and PLANT_ID = ?", null, getSession().getCurrentPlantID()).isEmpty();
	}

	/** Loads the route with the data that a new route control copies: driver, truck, packing day, deadline and dock. */
	public void loadInfoForCreateRouteControl(Route route) throws ServerArchipelException {
		loadInfo(route);
	}

	// ---- the route queries of the delivery manager ----

	/** Only active routes when activeRoute is "Y" (ROUTE.ACTIVE, active when empty); all otherwise. */
	private static final String ACTIVE = " and (nvl(cast(? as varchar2(1)), 'N') <> 'Y' or nvl(ACTIVE, 'Y') = 'Y')";

	private List<Route> routes(String where, Object... params) throws ServerArchipelException {
		// The where text must carry its own order by, as none is added here.
		return select(SELECT + " where " + where, null, params);
	}

	private List<Route> routesOfCriteria(String extra, SelectionCriteria sc) throws ServerArchipelException {
		String sqlWhere = getSQLWhere(sc);
		// The extra condition has no placeholders, so only the criteria are bound; results are
		// always ordered by route number.
		return select(SELECT + " where " + extra + (sqlWhere != null ? " and " + sqlWhere : "") + " order by ROUTENUMBER", sqlWhere != null ? sc : null);
	}

	public List<Route> getAllActiveRoutesForPlant(long plantID) throws ServerArchipelException {
		// Passes "Y" for the ACTIVE placeholder, so inactive routes are left out.
		return routes("PLANT_ID = ?" + ACTIVE + " order by ROUTENUMBER", plantID, "Y");
	}

	/** One route per route number of the plant (the first). */
	public List<Route> getAllDistinctRouteNumbersForCombo(long plantID) throws ServerArchipelException {
		// A null activeRoute lets the ACTIVE filter pass every route.
		return getAllUniqueRoutesForCombo(plantID, null);
	}

	public List<Route> getAllRoutesForCombo(long plantID, String activeRoute) throws ServerArchipelException {
		// A plant ID of 0 or less returns routes of all plants.
		return routes("(? <= 0 or PLANT_ID = ?)" + ACTIVE + " order by ROUTENUMBER, ROUTE_ID", plantID, plantID, activeRoute);
	}

	public List<Route> getAllUniqueRoutesForCombo(Long plantID, String activeRoute) throws ServerArchipelException {
		// A null plant becomes -1, which turns the plant filter off.
		return getAllUniqueRoutesForCombo(plantID == null ? -1L : plantID.longValue(), activeRoute);
	}

	/** One route per route number of the plant (the first of each number). */
	public List<Route> getAllUniqueRoutesForCombo(long plantID, String activeRoute) throws ServerArchipelException {
		// The subquery keeps the lowest ROUTE_ID of each route number among the matching routes,
		// so exactly one route per number is returned.
		return routes("ROUTE_ID in (select min(ROUTE_ID) from ROUTE where (? <= 0 or PLANT_ID = ?)" + ACTIVE + " group by ROUTENUMBER) order by ROUTENUMBER", plantID, plantID,
				activeRoute);
	}

	/** The routes with a route control of the customer's stops in the week of the date (on the date itself unless only the week is checked). */
	public List<Route> getAllRoutesForCustomerAndDrivingDate(long customerID, Date drivingDate, boolean checkOnlyWeek) throws ServerArchipelException {
		java.time.LocalDate d = drivingDate.toLocalDate();
		// When only the week is checked the range runs from that week's Monday to its Sunday,
		// inclusive through between; otherwise it is the single date.
		Date from = checkOnlyWeek ? Date.valueOf(d.with(java.time.DayOfWeek.MONDAY)) : drivingDate;
		Date to = checkOnlyWeek ? Date.valueOf(d.with(java.time.DayOfWeek.SUNDAY)) : drivingDate;
		// A stop matches on its CUSTOMER_LINK_ID when set, else on its CUSTOMER_ID.
		return routes("ROUTE_ID in (select RC.ROUTE_ID from ROUTECONTROL RC, STOP S where S.ROUTECONTROL_ID = RC.ROUTECONTROL_ID and nvl(S.CUSTOMER_LINK_ID, S.CUSTOMER_ID) = ?"
				+ " and RC.DRIVINGDATE between ? and ?) order by ROUTENUMBER", customerID, from, to);
	}

	/**
	 * Takes eight parameters in order: customer, day twice, delivery point twice, date, plant
	 * twice. Day, delivery point and plant filters are off at 0 or less; a stop counts unless its
	 * DATEINACTIVE is on or before the date.
	 */
	private static final String CUSTOMER_DAY = "ROUTE_ID in (select RS.ROUTE_ID from ROUTESTOP RS, DELIVERYSCHEMESPERSTOP DSPS where DSPS.ROUTESTOP_ID = RS.ROUTESTOP_ID"
			+ " and RS.CUSTOMER_ID = ? and (? <= 0 or DSPS.DAY_ID = ?) and (? <= 0 or RS.DELIVERYPOINT_ID = ?) and (RS.DATEINACTIVE is null or RS.DATEINACTIVE > ?))"
			+ " and (? <= 0 or PLANT_ID = ?)";

	/** The routes with an active route stop of the customer (delivery point) delivered on the day. */
	public List<Route> getAllRoutesForCustomerForDay(long customerID, long dayID, long plantID, long deliveryPointID, boolean orderByDayNo, Date date)
			throws ServerArchipelException {
		return routes(CUSTOMER_DAY + " order by " + (orderByDayNo ? "DRIVINGDAY_ID, ROUTENUMBER" : "ROUTENUMBER"), customerID, dayID, dayID, deliveryPointID, deliveryPointID,
				date, plantID, plantID);
	}

	/** The same routes, leaving out those whose route control of the date is loaded in a closed truck load (status 3). */
	public List<Route> getRoutesForCustomerAndDayAndNotClosedTruckLoad(long customerID, long dayID, long plantID, long deliveryPointID, boolean orderByDayNo, Date date)
			throws ServerArchipelException {
		// ROUTE.ROUTE_ID ties the subquery to the outer row, and the date is bound a second time
		// as the ninth parameter for the route control's driving date.
		return routes(CUSTOMER_DAY + " and not exists (select 1 from ROUTECONTROL RC, ROUTECONTROLEXTRAINFO X where X.ROUTECONTROL_ID = RC.ROUTECONTROL_ID and RC.ROUTE_ID = ROUTE.ROUTE_ID and RC.DRIVINGDATE = ?"
				+ " and nvl(X.TRUCKLOADSTATUS, 0) = 3)"
				+ " order by ROUTENUMBER", customerID, dayID, dayID, deliveryPointID, deliveryPointID, date, plantID, plantID, date);
	}

	public List<Route> getAllRoutesForDay(long dayID, String activeRoute) throws ServerArchipelException {
		// No plant filter is applied here.
		return routes("DRIVINGDAY_ID = ?" + ACTIVE + " order by ROUTENUMBER", dayID, activeRoute);
	}

	/** The plant's routes of the driving day (only those with a route control on the date, when given). */
	public List<Route> getAllRoutesForDay(long dayID, long plantID, String activeRoute, Date onlyDrivenRoutesAtDate) throws ServerArchipelException {
		// A null date makes cast(? as date) is null true, so no route control is required; the
		// date is bound twice for the two placeholders.
		return routes("(? <= 0 or DRIVINGDAY_ID = ?) and (? <= 0 or PLANT_ID = ?)" + ACTIVE + " and (cast(? as date) is null or ROUTE_ID in (select ROUTE_ID from ROUTECONTROL"
				+ " where DRIVINGDATE = ?)) order by ROUTENUMBER", dayID, dayID, plantID, plantID, activeRoute, onlyDrivenRoutesAtDate, onlyDrivenRoutesAtDate);
	}

	/** The plant's routes of the driving (or packing) day, of the invoicing unit's customers when given. */
	public List<Route> getAllRoutesForDay(long dayID, long plantID, String activeRoute, boolean isPackingDay, long invoicingBuID) throws ServerArchipelException {
		// The column is chosen between two fixed names by isPackingDay; an invoicing unit of 0 or
		// less drops the customer filter.
		return routes("(? <= 0 or " + (isPackingDay ? "PACKINGDAY_ID" : "DRIVINGDAY_ID") + " = ?) and (? <= 0 or PLANT_ID = ?)" + ACTIVE + " and (? <= 0 or ROUTE_ID in (select RS.ROUTE_ID"
				+ " from ROUTESTOP RS, CUSTOMER C where C.CUSTOMER_ID = RS.CUSTOMER_ID and C.DEFAULTINVOICEBUSINESSUNIT_ID = ?)) order by ROUTENUMBER", dayID, dayID, plantID, plantID,
				activeRoute, invoicingBuID, invoicingBuID);
	}

	/** The routes of the day of the plants of the user's business units. */
	public List<Route> getAllRoutesForDayAndSystemUser(long dayID, long sysUserID, String activeRoute) throws ServerArchipelException {
		// The plant must belong to a business unit linked to the user's group.
		return routes("DRIVINGDAY_ID = ?" + ACTIVE + " and PLANT_ID in (select BU.PLANT_ID from BUSINESSUNIT BU, BUSINESSUNITSPERUSERGROUP BUG, SYSTEMUSER SU"
				+ " where BUG.BUSINESSUNIT_ID = BU.BUSINESSUNIT_ID and BUG.USERGROUP_ID = SU.USERGROUP_ID and SU.SYSTEMUSER_ID = ?) order by ROUTENUMBER", dayID, activeRoute, sysUserID);
	}

	/** The routes of the day and plant (driven on the date, when given) whose route manager's number is between (0 open); the district codes select nothing further. */
	public List<Route> getAllRoutesForDayDistrictRouteManager(long dayID, long plantID, String activeRoute, Date onlyDrivenRoutesAtDate, String minDistrictCode,
			String maxDistrictCode, long minRouteMgrNo, long maxRouteMgrNo) throws ServerArchipelException {
		List<Route> result = new ArrayList<>();
		for (Route r : getAllRoutesForDay(dayID, plantID, activeRoute, onlyDrivenRoutesAtDate)) {
			// One query per route; a route without a manager yields the default 0, which passes
			// only when minRouteMgrNo is 0 or less.
			long managerNo = DbUtils.queryLong(0, "select E.EMPLOYEENUMBER from EMPLOYEE E, ROUTE R where E.EMPLOYEE_ID = R.ROUTEMANAGER_ID and R.ROUTE_ID = ?", r.getID());
			// A bound of 0 or less is open: with min 100 and max 0, manager 150 is kept and
			// manager 50 is dropped.
			if ((minRouteMgrNo <= 0 || managerNo >= minRouteMgrNo) && (maxRouteMgrNo <= 0 || managerNo <= maxRouteMgrNo)) {
				result.add(r);
			}
		}
		return result;
	}

	/** The routes of the criteria with a route stop in one of the delivery schemes. */
	public List<Route> getAllRoutesForSchemes(SelectionCriteria sc, List<obvatia.bl.customer.DeliveryScheme> schemes) throws ServerArchipelException {
		// Starting with -1 keeps the IN list valid when no scheme is given, so an empty list
		// matches nothing.
		StringBuilder ids = new StringBuilder("-1");
		for (obvatia.bl.customer.DeliveryScheme ds : schemes) {
			ids.append(", ").append(ds.getID());
		}
		return routesOfCriteria("ROUTE_ID in (select RS.ROUTE_ID from ROUTESTOP RS, DELIVERYSCHEMESPERSTOP DSPS where DSPS.ROUTESTOP_ID = RS.ROUTESTOP_ID"
				+ " and DSPS.DELIVERYSCHEME_ID in (" + ids + "))", sc);
	}

	/** The routes of the criteria that have route controls. */
	public List<Route> getAllRoutesFromRouteControls(SelectionCriteria sc) throws ServerArchipelException {
		return routesOfCriteria("ROUTE_ID in (select ROUTE_ID from ROUTECONTROL)", sc);
	}

	/** The plant's routes of the day that are valid on the driving date (not a spare route, or one driven on it). */
	public List<Route> getAllRoutesValidForDay(long dayID, long plantID, String activeRoute, Date drivingDay) throws ServerArchipelException {
		// Non-spare routes always pass; a spare route passes only when it has a route control on
		// the driving date.
		return routes("(? <= 0 or DRIVINGDAY_ID = ?) and (? <= 0 or PLANT_ID = ?)" + ACTIVE + " and (nvl(SPAREROUTE, 'N') <> 'Y' or ROUTE_ID in (select ROUTE_ID from ROUTECONTROL"
				+ " where DRIVINGDATE = ?)) order by ROUTENUMBER", dayID, dayID, plantID, plantID, activeRoute, drivingDay);
	}

	/** The routes of the criteria whose route controls have delivery scans. */
	public List<Route> getAllScansByRoute(SelectionCriteria sc) throws ServerArchipelException {
		return routesOfCriteria("ROUTE_ID in (select RC.ROUTE_ID from ROUTECONTROL RC, DELIVERYSCAN DS where DS.ROUTECONTROL_ID = RC.ROUTECONTROL_ID)", sc);
	}

	/** The plant's routes with a route control of the date that has a soil count. */
	public List<Route> getAllSoilCountRoutesFromRouteControls(Date date, long plantID, String activeRoute) throws ServerArchipelException {
		return routes("(? <= 0 or PLANT_ID = ?)" + ACTIVE + " and ROUTE_ID in (select RC.ROUTE_ID from ROUTECONTROL RC where RC.DRIVINGDATE = ? and nvl(RC.SOILCOUNTSTATUS, 0) > 0)"
				+ " order by ROUTENUMBER", plantID, plantID, activeRoute, date);
	}

	private obvatia.bl.plant.BusinessUnit businessUnit(long id) {
		// IDs of 0 or less, including the -1 default for no row, give null.
		return id > 0 ? new obvatia.bl.plant.BusinessUnit(id) : null;
	}

	/** The business unit of the route's depot (else of its plant's first unit), or null. */
	public obvatia.bl.plant.BusinessUnit getBusinessUnitForRoute(long routeID) throws ServerArchipelException {
		// The left join keeps routes without a depot; for them nvl falls back to the lowest
		// business unit ID of the route's plant.
		return businessUnit(DbUtils.queryLong(-1, "select nvl(D.BUSINESSUNIT_ID, (select min(BU.BUSINESSUNIT_ID) from BUSINESSUNIT BU where BU.PLANT_ID = R.PLANT_ID))"
				+ " from ROUTE R left join DEPOT D on D.DEPOT_ID = R.DEPOT_ID where R.ROUTE_ID = ?", routeID));
	}

	/** The invoice business unit of the route's customers (the most common default one), or null. */
	public obvatia.bl.plant.BusinessUnit getInvoiceBusinessUnitForRoute(long routeID) throws ServerArchipelException {
		// Counts the route's stops per customer invoice unit; the most frequent wins and a tie
		// goes to the lower unit ID through "order by ... 1".
		return businessUnit(DbUtils.queryLong(-1, "select C.DEFAULTINVOICEBUSINESSUNIT_ID from ROUTESTOP RS, CUSTOMER C where C.CUSTOMER_ID = RS.CUSTOMER_ID and RS.ROUTE_ID = ?"
				+ " and C.DEFAULTINVOICEBUSINESSUNIT_ID is not null group by C.DEFAULTINVOICEBUSINESSUNIT_ID order by count(*) desc, 1", routeID));
	}

	/** The customer's last route control (date, route and route stop) on or before the date, at the delivery point when given; empty when none. */
	public obvatia.dto.delivery.DateRouteAndRouteStopDTO getLastInRouteAndRouteStopAndDateOfCustomer(long customerID, Date date, int typeOfMerchandise, long deliveryPointID)
			throws ServerArchipelException {
		obvatia.dto.delivery.DateRouteAndRouteStopDTO dto = new obvatia.dto.delivery.DateRouteAndRouteStopDTO();
		// Rows come latest driving date first, then latest route control, and the loop stops after
		// the first, so only the newest match fills the DTO.
		for (Object[] row : DbUtils.queryRows("select RC.DRIVINGDATE, RC.ROUTE_ID, S.ROUTESTOP_ID from ROUTECONTROL RC, STOP S where S.ROUTECONTROL_ID = RC.ROUTECONTROL_ID"
				+ " and nvl(S.CUSTOMER_LINK_ID, S.CUSTOMER_ID) = ? and RC.DRIVINGDATE <= ? and (? <= 0 or S.DELIVERYPOINT_ID = ?) order by RC.DRIVINGDATE desc, RC.ROUTECONTROL_ID desc",
				customerID, date, deliveryPointID, deliveryPointID)) {
			dto.setDate(DbUtils.asDate(row[0]));
			dto.setRoute(row[1] == null ? null : new Route(DbUtils.asLong(row[1])));
			dto.setRouteStop(row[2] == null ? null : new obvatia.bl.delivery.RouteStop(DbUtils.asLong(row[2])));
			break;
		}
		return dto;
	}

	/** The route of the route stop, or null. */
	public Route getRouteByRouteStop(long routeStopID) throws ServerArchipelException {
		// The scalar subquery yields at most one route ID, so the list has zero or one route.
		List<Route> list = routes("ROUTE_ID = (select ROUTE_ID from ROUTESTOP where ROUTESTOP_ID = ?)", routeStopID);
		return list.isEmpty() ? null : list.get(0);
	}

	/** The route codes in use (one per code). */
	public List<obvatia.dto.DTOCode> getRouteCodeMasterList() throws ServerArchipelException {
		List<obvatia.dto.DTOCode> result = new ArrayList<>();
		// The ID and the description are each the minimum within a code, so they may come from
		// different routes.
		for (Object[] row : DbUtils.queryRows("select min(ROUTE_ID), CODE, min(DESCRIPTION) from ROUTE where CODE is not null group by CODE order by CODE")) {
			result.add(new obvatia.dto.DTOCode(DbUtils.asLong(row[0]), (String) row[1], (String) row[2]));
		}
		return result;
	}

	/** The plant's route with the number that has a route control on the date (else any of the number), or -1. */
	public long getRouteIDByDateAndPlant(int routeNumber, Date drivingDate, long plantID) throws ServerArchipelException {
		// Routes with a route control on the date sort first, then by lowest ID; queryLong gives
		// -1 when no route has the number.
		return DbUtils.queryLong(-1, "select R.ROUTE_ID from ROUTE R where R.ROUTENUMBER = ? and (? <= 0 or R.PLANT_ID = ?) order by case when exists (select 1 from ROUTECONTROL RC"
				+ " where RC.ROUTE_ID = R.ROUTE_ID and RC.DRIVINGDATE = ?) then 0 else 1 end, R.ROUTE_ID", routeNumber, plantID, plantID, drivingDate);
	}

	/** The plant's routes of the driving day other than the current one, to link to the plant. */
	public List<Route> getRoutesForLinkToPlant(long plantID, long drivingDayID, long currentRouteID) throws ServerArchipelException {
		// The current route is always left out, even when the other filters are off.
		return routes("(? <= 0 or PLANT_ID = ?) and (? <= 0 or DRIVINGDAY_ID = ?) and ROUTE_ID <> ? order by ROUTENUMBER", plantID, plantID, drivingDayID, drivingDayID, currentRouteID);
	}

	/** The plant's routes driven on the date that have notes with bulk put-up lines (put-up type above 1). */
	public List<Route> getRoutesForReportMatBulkPutUpList(long plantID, Date drivingDate) throws ServerArchipelException {
		return routes("(? <= 0 or PLANT_ID = ?) and ROUTE_ID in (select RC.ROUTE_ID from ROUTECONTROL RC, PACKINGNOTE PN, PACKINGNOTELINE PNL where PN.ROUTECONTROL_ID = RC.ROUTECONTROL_ID"
				+ " and PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID and nvl(PNL.PUTUPTYPE, 0) > 1 and RC.DRIVINGDATE = ?) order by ROUTENUMBER", plantID, plantID, drivingDate);
	}

	/** The route controls of the date (with their number of open notes; only those with open notes when asked). */
	public List<obvatia.dto.delivery.DTOTSRouteInfo> getRoutesForSelection(Date date, boolean pendingNotes) throws ServerArchipelException {
		List<obvatia.dto.delivery.DTOTSRouteInfo> result = new ArrayList<>();
		for (Object[] row : DbUtils.queryRows("select RC.ROUTECONTROL_ID, R.CODE, R.DESCRIPTION, (select count(*) from PACKINGNOTE PN, STATUS S where S.STATUS_ID = PN.STATUS_ID"
				+ " and S.CODE in ('10', '20') and PN.ROUTECONTROL_ID = RC.ROUTECONTROL_ID) from ROUTECONTROL RC, ROUTE R where R.ROUTE_ID = RC.ROUTE_ID and RC.DRIVINGDATE = ?"
				+ " order by R.ROUTENUMBER", date)) {
			// The open note count is computed for every route control, and the filter for pending
			// notes is applied here, skipping rows whose count is 0.
			if (pendingNotes && DbUtils.asLong(row[3]) == 0) {
				continue;
			}
			obvatia.dto.delivery.DTOTSRouteInfo dto = new obvatia.dto.delivery.DTOTSRouteInfo();
			dto.setRouteControlID(DbUtils.asLong(row[0]));
			dto.setRouteCode((String) row[1]);
			dto.setDescription((String) row[2]);
			dto.setPendingNotes((int) DbUtils.asLong(row[3]));
			result.add(dto);
		}
		return result;
	}

	/** The customer's stops on the route controls of the date. */
	public List<obvatia.dto.delivery.DTOTSRouteExtraInfo> getRoutesForSelection(Date date, long customerID) throws ServerArchipelException {
		List<obvatia.dto.delivery.DTOTSRouteExtraInfo> result = new ArrayList<>();
		// Stops match the customer on CUSTOMER_LINK_ID when set, else on CUSTOMER_ID, and are
		// returned by stop number.
		for (Object[] row : DbUtils.queryRows("select RC.ROUTECONTROL_ID, S.STOP_ID, S.STOPNUMBER from ROUTECONTROL RC, STOP S where S.ROUTECONTROL_ID = RC.ROUTECONTROL_ID"
				+ " and RC.DRIVINGDATE = ? and nvl(S.CUSTOMER_LINK_ID, S.CUSTOMER_ID) = ? order by S.STOPNUMBER", date, customerID)) {
			obvatia.dto.delivery.DTOTSRouteExtraInfo dto = new obvatia.dto.delivery.DTOTSRouteExtraInfo();
			dto.setRouteControlId(DbUtils.asLong(row[0]));
			dto.setStopId(DbUtils.asLong(row[1]));
			dto.setStopNumber((int) DbUtils.asLong(row[2]));
			result.add(dto);
		}
		return result;
	}
}
