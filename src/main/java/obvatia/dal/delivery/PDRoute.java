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

	private static final String SELECT = "select ROUTE_ID, PLANT_ID, DRIVER_ID, PACKINGDAY_ID, PACKINGDEADLINE, LOADINGDOCK, TRUCK_ID, DRIVINGDAY_ID, ROUTENUMBER, DESCRIPTION, PUTUPREPORTPERROUTE, BUNDLETAGSFLATW, PUTUPREPORTPERCUSTOMER, SPAREROUTE, HOUSEROUTE, STARTTIME, QTYDEDUCTFROMTRUCKCAPA, ROUTEMANAGER_ID, SYSTEMUSER_ID, TIMESTAMP from ROUTE";

	public PDRoute() {
		TABLENAME = "ROUTE";
		TABLENAME_ID = "ROUTE_ID";
		LOAD = SELECT + " where ROUTE_ID = ?";
		CREATE = "insert into ROUTE (ROUTE_ID, PLANT_ID, DRIVER_ID, PACKINGDAY_ID, PACKINGDEADLINE, LOADINGDOCK, TRUCK_ID, DRIVINGDAY_ID, ROUTENUMBER, DESCRIPTION, PUTUPREPORTPERROUTE, BUNDLETAGSFLATW, PUTUPREPORTPERCUSTOMER, SPAREROUTE, HOUSEROUTE, STARTTIME, QTYDEDUCTFROMTRUCKCAPA, ROUTEMANAGER_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(20) + ")";
		STORE = "update ROUTE set PLANT_ID = ?, DRIVER_ID = ?, PACKINGDAY_ID = ?, PACKINGDEADLINE = ?, LOADINGDOCK = ?, TRUCK_ID = ?, DRIVINGDAY_ID = ?, ROUTENUMBER = ?, DESCRIPTION = ?, PUTUPREPORTPERROUTE = ?, BUNDLETAGSFLATW = ?, PUTUPREPORTPERCUSTOMER = ?, SPAREROUTE = ?, HOUSEROUTE = ?, STARTTIME = ?, QTYDEDUCTFROMTRUCKCAPA = ?, ROUTEMANAGER_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where ROUTE_ID = ?";
		REMOVE = "delete from ROUTE where ROUTE_ID = ?";
	}

	/** Binds the columns after the ID, in the order of SELECT; returns the next index. */
	private int bindColumns(PreparedStatement stmt, Route obj, long sysUserID, int idx) throws SQLException {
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
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		return idx;
	}

	/** Reads the columns of SELECT from the current row into the object. */
	private void readColumns(ResultSet rs, Route obj) throws SQLException {
		int idx = 2;
		long plantID = rs.getLong(idx++);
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
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx));
	}

	@Override
	public long create(PreparedStatement stmt, Route obj, long sysUserID) throws Exception {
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
			DbUtils.close(rs);
		}
	}

	@Override
	public List<Route> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String sqlWhere = getSQLWhere(sc);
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
				stmt.setObject(i + 1, params[i]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				Route obj = new Route(rs.getLong(1));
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


	/** The weekdays (ABS day numbers) on which the route with the number is driven in the plant. */
	public List<Integer> getAllDrivenDaysForRouteNoAndPlant(int routeNumber, long plantID) throws ServerArchipelException {
		List<Integer> result = new ArrayList<>();
		for (Route route : select(SELECT + " where ROUTENUMBER = ? and PLANT_ID = ? order by DRIVINGDAY_ID", null, routeNumber, plantID)) {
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
		String display = route.getRouteNumber() + " - " + (route.getDescription() != null ? route.getDescription() : "");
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
}
