package obvatia.dal.delivery;

import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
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

	private static final String SELECT = "select ROUTESTOP_ID, ROUTE_ID, STOPNUMBER, CUSTOMER_ID, DELIVERYPOINT_ID, ACTIVE, DATEACTIVE, DATEINACTIVE, SOILTICKETS, CONTACTPERSON_ID, STOPTYPE, DELIVERYFEE, ROUTLISTINSTRUCTIONS, SYSTEMUSER_ID, TIMESTAMP from ROUTESTOP";

	public PDRouteStop() {
		super("insert into ROUTESTOP (ROUTESTOP_ID, ROUTE_ID, STOPNUMBER, CUSTOMER_ID, DELIVERYPOINT_ID, ACTIVE, DATEACTIVE, DATEINACTIVE, SOILTICKETS, CONTACTPERSON_ID, STOPTYPE, DELIVERYFEE, ROUTLISTINSTRUCTIONS, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(15) + ")",
				"update ROUTESTOP set ROUTE_ID = ?, STOPNUMBER = ?, CUSTOMER_ID = ?, DELIVERYPOINT_ID = ?, ACTIVE = ?, DATEACTIVE = ?, DATEINACTIVE = ?, SOILTICKETS = ?, CONTACTPERSON_ID = ?, STOPTYPE = ?, DELIVERYFEE = ?, ROUTLISTINSTRUCTIONS = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where ROUTESTOP_ID = ?",
				"delete from ROUTESTOP where ROUTESTOP_ID = ?");
		TABLENAME = "ROUTESTOP";
		TABLENAME_ID = "ROUTESTOP_ID";
		LOAD = SELECT + " where ROUTESTOP_ID = ?";
	}

	@Override
	protected long getParentID(PersistentObject po) {
		RouteStop obj = (RouteStop) po;
		return obj.getRoute() != null ? obj.getRoute().getID() : -1;
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, RouteStop obj, long sysUserID) throws Exception {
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
		int idx = bindColumns(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	public List<RouteStop> loadAll(long parentID) throws ServerArchipelException {
		return select(SELECT + " where ROUTE_ID = ? order by ROUTESTOP_ID", null, parentID);
	}

	@Override
	public void loadInfo(RouteStop obj) throws ServerArchipelException {
		loadInfoFromPersistenceDelegate(obj);
	}

	/** Binds the columns after the ID, in the order of SELECT; returns the next index. */
	private int bindColumns(PreparedStatement stmt, RouteStop obj, long sysUserID, int idx) throws SQLException {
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
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		return idx;
	}

	/** Reads the columns of SELECT from the current row into the object. */
	private void readColumns(ResultSet rs, RouteStop obj) throws SQLException {
		int idx = 2;
		long routeID = rs.getLong(idx++);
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
		obj.setTimestamp(rs.getTimestamp(idx));
	}

	@Override
	public long create(PreparedStatement stmt, RouteStop obj, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "ROUTESTOP");
		stmt.setLong(1, id);
		obj.setID(id);
		bindColumns(stmt, obj, sysUserID, 2);
		stmt.execute();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, RouteStop obj, long sysUserID) throws Exception {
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
				doBindVariables(stmt, sc);
			}
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(i + 1, params[i]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				RouteStop obj = new RouteStop(rs.getLong(1));
				readColumns(rs, obj);
				result.add(obj);
			}
		} catch (Exception e) {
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
			return rs.next() ? rs.getObject(1) : null;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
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
		Object count = queryValue("select count(*) from ROUTESTOP RS join ROUTE R on R.ROUTE_ID = RS.ROUTE_ID"
				+ " where (? = -1 or RS.STOPNUMBER = ?) and (? = -1 or RS.ROUTE_ID = ?) and (? = -1 or RS.CUSTOMER_ID = ?)"
				+ " and (? = -1 or R.DRIVINGDAY_ID = ?)"
				+ " and RS.DATEACTIVE <= ? and (RS.DATEINACTIVE is null or RS.DATEINACTIVE >= ?)",
				stopNumber, stopNumber, routeID, routeID, customerID, customerID, dayNumber, dayNumber, date, date);
		return count != null && ((Number) count).intValue() > 0;
	}

	public boolean checkIfExistsRouteStop(int stopNumber, Date date, long routeID) throws ServerArchipelException {
		return checkIfExistsRouteStop(stopNumber, date, routeID, -1L, -1);
	}

	/** As checkIfExistsRouteStop, for route stops that are active (not switched off). */
	public boolean checkIfExistsActiveRouteStop(int stopNumber, Date date, long routeID, long customerID, int dayNumber) throws ServerArchipelException {
		Object count = queryValue("select count(*) from ROUTESTOP RS join ROUTE R on R.ROUTE_ID = RS.ROUTE_ID"
				+ " where RS.ACTIVE = 'Y' and (? = -1 or RS.STOPNUMBER = ?) and (? = -1 or RS.ROUTE_ID = ?) and (? = -1 or RS.CUSTOMER_ID = ?)"
				+ " and (? = -1 or R.DRIVINGDAY_ID = ?)"
				+ " and RS.DATEACTIVE <= ? and (RS.DATEINACTIVE is null or RS.DATEINACTIVE >= ?)",
				stopNumber, stopNumber, routeID, routeID, customerID, customerID, dayNumber, dayNumber, date, date);
		return count != null && ((Number) count).intValue() > 0;
	}

	/** The route list instructions of the route stop if it is active on the date, else null. */
	public String getActiveRouteListInstructions(long routeStopID, Date date) throws ServerArchipelException {
		Object instructions = queryValue("select ROUTLISTINSTRUCTIONS from ROUTESTOP where ROUTESTOP_ID = ?" + ACTIVE_ON, routeStopID, date, date);
		return instructions == null ? null : instructions.toString();
	}

	/** The route with the lowest route number on which the customer has a stop active on the date, or null. */
	public Route getMinRouteForCustomer(long customerID, Date date) throws ServerArchipelException {
		Object routeID = queryValue("select RS.ROUTE_ID from ROUTESTOP RS join ROUTE R on R.ROUTE_ID = RS.ROUTE_ID where RS.CUSTOMER_ID = ?"
				+ " and RS.DATEACTIVE <= ? and (RS.DATEINACTIVE is null or RS.DATEINACTIVE >= ?) order by R.ROUTENUMBER fetch first 1 rows only",
				customerID, date, date);
		return routeID == null ? null : new Route(((Number) routeID).longValue());
	}

	/** The number of route stops of the customer at the delivery point on routes of the plant. */
	public long getNoOfRouteStopsForCustomer(long customerID, long deliveryPointID, long plantID) throws ServerArchipelException {
		Object count = queryValue("select count(*) from ROUTESTOP RS join ROUTE R on R.ROUTE_ID = RS.ROUTE_ID"
				+ " where RS.CUSTOMER_ID = ? and RS.DELIVERYPOINT_ID = ? and R.PLANT_ID = ?", customerID, deliveryPointID, plantID);
		return count == null ? 0 : ((Number) count).longValue();
	}

	/**
	 * The route stop of the customer at the delivery point that is active on the date, on a route of
	 * the plant of the business unit that is driven on that weekday; null when there is none.
	 */
	public RouteStop getRouteStopForCustomerForDate(long customerID, Date date, long deliveryPointID, long businessUnitID) throws ServerArchipelException {
		List<RouteStop> stops = select(SELECT + " RS where RS.CUSTOMER_ID = ? and RS.DELIVERYPOINT_ID = ?"
				+ " and RS.DATEACTIVE <= ? and (RS.DATEINACTIVE is null or RS.DATEINACTIVE >= ?)"
				+ " and RS.ROUTE_ID in (select R.ROUTE_ID from ROUTE R join BUSINESSUNIT BU on BU.PLANT_ID = R.PLANT_ID"
				+ " where BU.BUSINESSUNIT_ID = ? and R.DRIVINGDAY_ID = ?) order by RS.STOPNUMBER",
				null, customerID, deliveryPointID, date, date, businessUnitID, obvatia.util.ABSDateUtils.getABSDayOfWeek(date));
		return stops.isEmpty() ? null : stops.get(0);
	}

	/** The first route stop (lowest stop number) of the customer on the route, or null. */
	public RouteStop getRouteStopForCustomerForRoute(long customerID, long routeID) throws ServerArchipelException {
		List<RouteStop> stops = select(SELECT + " where CUSTOMER_ID = ? and ROUTE_ID = ? order by STOPNUMBER", null, customerID, routeID);
		return stops.isEmpty() ? null : stops.get(0);
	}

	/** The first route stop of the customer on the route that is active on the date, or null. */
	public RouteStop getRouteStopForCustomerForRouteActiveOnDate(long customerID, long routeID, Date date) throws ServerArchipelException {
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
		for (RouteControl routeControl : routeControls) {
			PreparedStatement stmt = null;
			ResultSet rs = null;
			try {
				stmt = Transaction.getConnection().prepareStatement("select S.STOP_ID, S.STOPNUMBER from STOP S where S.ROUTECONTROL_ID = ? and S.STOPTYPE = 2"
						+ (onlyCancellable ? " and S.STATUS = 1" : "")
						+ " and not exists (select 1 from PACKINGNOTE PN where PN.STOP_ID = S.STOP_ID)"
						+ " and not exists (select 1 from WORKORDER WO where WO.STOP_ID = S.STOP_ID) order by S.STOPNUMBER");
				stmt.setLong(1, routeControl.getID());
				rs = stmt.executeQuery();
				while (rs.next()) {
					Stop stop = new Stop(rs.getLong(1));
					stop.setStopNumber(rs.getInt(2));
					stop.setRouteControl(routeControl);
					result.add(stop);
				}
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			} finally {
				DbUtils.close(rs, stmt);
			}
		}
		return result;
	}
}
