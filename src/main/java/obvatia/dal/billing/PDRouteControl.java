/*
 * Maps route controls, one per route and driving date, between RouteControl objects and the 41
 * columns of ROUTECONTROL, and answers the queries around them: settlement, packing, route
 * assistant import, stops and delivery notes. Object reads go through getCollectionWhere, mostly
 * via rcs and rcsFor. These turn a hand-written where clause and its values into
 * SelectionCriteria, so that doBindVariables binds the values in order. readDataIntoObject then
 * fills each object, loading its route and resolving its driver by employee number, and writes go
 * through createOrStore in the same column order. Status changes and checks run as direct SQL
 * through DbUtils, and recalculatePackingStatus recounts the packing status from the delivery
 * notes.
 */
package obvatia.dal.billing;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.RouteControlExtraInfo;
import obvatia.bl.customer.Day;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Truck;
import obvatia.bl.plant.Employee;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.RouteControlStatusDTO;
import obvatia.bl.garment.VStockRoomPerRoute;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.scan.BulkPutUpRouteView;
import obvatia.dal.DbUtils;
import obvatia.dal.plant.PDEmployee;
import obvatia.dto.DTOTwoIntegers;
import obvatia.dto.billing.DTOInvoiceHeaderDetails;
import obvatia.dto.billing.DTORouteControlPackingStatus;
import obvatia.dto.customer.DTORouteDeliveryDateInfo;
import obvatia.dto.delivery.DTORouteInfoForAssignToRoute;
import obvatia.rest.client.dtos.truckload.EditedRouteDTO;
import obvatia.util.ABSDateUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Repository;

/**
 * Persists RouteControl objects in ROUTECONTROL.
 */
@Repository
public class PDRouteControl extends PersistenceDelegate<RouteControl> {

	/**
	 * TABLE_FIELDS lists 41 columns, matching getParams(41). readDataIntoObject and createOrStore
	 * walk them in exactly this order, so a new column must go at the same place in both and in
	 * STORE.
	 */
	public PDRouteControl() {
		TABLENAME = "ROUTECONTROL";
		TABLENAME_ID = "ROUTECONTROL_ID";
		TABLE_FIELDS = "ROUTECONTROL_ID, CODE, DRIVINGDATE, ORIGINALDRIVINGDATE, RETURNDATE, RETURNTIME, STARTTIME, BULKPUTUPFIRSTTIMESTAMP, BULKPUTUPROUTECOMPLETED, PACKINGDEADLINE, PACKINGDAY_ID, ROUTE_ID, PLANT_ID, TRUCK_ID, DRIVERNUMBER, ROUTECONTROLEXTRAINFO_ID, PACKINGSTATUS, SOILCOUNTSTATUS, SETTLEMENTSTATUS, INVOICESGENERATED, POCKETPCSTATUS, ROUTELISTPRINTED, SOILTICKETSPRINTED, OVERAGEAMOUNT, VOUCHERAMOUNT, TOTALCASHCOLLECTED, TOTALCHARGECOLLECTIONS, TOTALCHARGEMINUSADJ, TOTALCHARGEPAYTHISAMNT, TOTALCHARGEPLUSADJ, TOTALCHARGEPREBILLED, TOTALCHARGEUNDELIVERED, TOTALCODDELAYED, TOTALCODMINUSADJ, TOTALCODPAYTHISAMNT, TOTALCODPLUSADJ, TOTALCODPREBILLED, TOTALCODUNDELIVERED, LOADINGDOCK, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into ROUTECONTROL (" + TABLE_FIELDS + ") values (" + getParams(41) + ")";
		STORE = "update ROUTECONTROL set CODE = ?, DRIVINGDATE = ?, ORIGINALDRIVINGDATE = ?, RETURNDATE = ?, RETURNTIME = ?, STARTTIME = ?, BULKPUTUPFIRSTTIMESTAMP = ?, BULKPUTUPROUTECOMPLETED = ?, PACKINGDEADLINE = ?, PACKINGDAY_ID = ?, ROUTE_ID = ?, PLANT_ID = ?, TRUCK_ID = ?, DRIVERNUMBER = ?, ROUTECONTROLEXTRAINFO_ID = ?, PACKINGSTATUS = ?, SOILCOUNTSTATUS = ?, SETTLEMENTSTATUS = ?, INVOICESGENERATED = ?, POCKETPCSTATUS = ?, ROUTELISTPRINTED = ?, SOILTICKETSPRINTED = ?, OVERAGEAMOUNT = ?, VOUCHERAMOUNT = ?, TOTALCASHCOLLECTED = ?, TOTALCHARGECOLLECTIONS = ?, TOTALCHARGEMINUSADJ = ?, TOTALCHARGEPAYTHISAMNT = ?, TOTALCHARGEPLUSADJ = ?, TOTALCHARGEPREBILLED = ?, TOTALCHARGEUNDELIVERED = ?, TOTALCODDELAYED = ?, TOTALCODMINUSADJ = ?, TOTALCODPAYTHISAMNT = ?, TOTALCODPLUSADJ = ?, TOTALCODPREBILLED = ?, TOTALCODUNDELIVERED = ?, LOADINGDOCK = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where ROUTECONTROL_ID = ?";
		LOAD = "select " + TABLE_FIELDS + " from ROUTECONTROL where ROUTECONTROL_ID = ?";
		REMOVE = "delete from ROUTECONTROL where ROUTECONTROL_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from ROUTECONTROL where ROUTECONTROL_ID = ? for update";
	}

	@Override
	public List<RouteControl> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// The criteria's clause is passed on as getSQLWhere builds it; a null clause selects all
		// route controls.
		return getCollectionWhere(getSQLWhere(sc), sc);
	}

	/** The rows that match the where clause (null: all), its markers bound from the criteria. */
	protected List<RouteControl> getCollectionWhere(String sqlWhere, SelectionCriteria sc) throws ServerArchipelException {
		List<RouteControl> al = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sql = "select " + TABLE_FIELDS + " from ROUTECONTROL" + (sqlWhere != null ? " where " + sqlWhere : "") + " order by ROUTECONTROL_ID";
			stmt = Transaction.getConnection().prepareStatement(sql);
			// Markers are bound only when there is both a clause and a criteria to take their
			// values from.
			if (sqlWhere != null && sc != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				// Column 1 is the ID and data starts at column 2. Rows come sorted by
				// ROUTECONTROL_ID, so methods that take the first element get the lowest ID.
				RouteControl obj = new RouteControl(rs.getLong(1));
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
	public int readDataIntoObject(ResultSet rs, RouteControl obj, int idx) throws SQLException {
		obj.setCode(rs.getString(idx++));
		obj.setDrivingDate(rs.getDate(idx++));
		obj.setOriginalDrivingDate(rs.getDate(idx++));
		obj.setReturnDate(rs.getDate(idx++));
		obj.setReturnTime(rs.getTime(idx++));
		obj.setStartTime(rs.getTime(idx++));
		obj.setBulkPutUpFirstTimestamp(rs.getTimestamp(idx++));
		// Flag columns hold 'Y' or 'N'; anything else, null included, reads as false.
		obj.setBulkPutUpRouteCompleted("Y".equals(rs.getString(idx++)));
		obj.setPackingDeadline(rs.getTime(idx++));
		long packingDayID = rs.getLong(idx++);
		obj.setPackingDay(rs.wasNull() ? null : new Day(packingDayID));
		long routeID = rs.getLong(idx++);
		obj.setRoute(rs.wasNull() ? null : new Route(routeID));
		// The route is filled at once through its persistence delegate, which costs one more query
		// per row. Its ServerArchipelException is wrapped because this method may only throw
		// SQLException.
		if (obj.getRoute() != null) {
			try {
				getPersistenceDelegateByPO(Route.class).loadInfo(obj.getRoute());
			} catch (ServerArchipelException e) {
				throw new SQLException(e);
			}
		}
		// PLANT_ID is read before DRIVERNUMBER because driverOf needs the plant; a null plant
		// column gives 0 here.
		long plantID = rs.getLong(idx++);
		obj.setPlant(rs.wasNull() ? null : new obvatia.bl.plant.Plant(plantID));
		long truckID = rs.getLong(idx++);
		obj.setTruck(rs.wasNull() ? null : new Truck(truckID));
		long driverNumber = rs.getLong(idx++);
		// DRIVERNUMBER holds an employee number, not an EMPLOYEE_ID; driverOf turns it into an
		// employee of the route control's plant.
		obj.setDriver(rs.wasNull() ? null : driverOf(driverNumber, plantID));
		long routeControlExtraInfoID = rs.getLong(idx++);
		obj.setRouteControlExtraInfo(rs.wasNull() ? null : new RouteControlExtraInfo(routeControlExtraInfoID));
		// Primitive columns read a null as 0, so absent statuses and amounts come back as 0.
		obj.setPackingstatus(rs.getInt(idx++));
		obj.setSoilcountstatus(rs.getInt(idx++));
		obj.setSettlementstatus(rs.getInt(idx++));
		obj.setInvoicesGenStatus(rs.getInt(idx++));
		obj.setPocketPCStatus(rs.getInt(idx++));
		obj.setRouteListPrinted("Y".equals(rs.getString(idx++)));
		obj.setSoilTicketPrinted("Y".equals(rs.getString(idx++)));
		obj.setOverageAmount(rs.getDouble(idx++));
		obj.setVoucherAmount(rs.getDouble(idx++));
		obj.setTotalCashCollected(rs.getDouble(idx++));
		obj.setTotalChargeCollections(rs.getDouble(idx++));
		obj.setTotalChargeMinusAdj(rs.getDouble(idx++));
		obj.setTotalChargePayThisAmnt(rs.getDouble(idx++));
		obj.setTotalChargePlusAdj(rs.getDouble(idx++));
		obj.setTotalChargePreBilled(rs.getDouble(idx++));
		obj.setTotalChargeUndelivered(rs.getDouble(idx++));
		obj.setTotalCodDelayed(rs.getDouble(idx++));
		obj.setTotalCodMinusAdj(rs.getDouble(idx++));
		obj.setTotalCodPayThisAmnt(rs.getDouble(idx++));
		obj.setTotalCodPlusAdj(rs.getDouble(idx++));
		obj.setTotalCodPreBilled(rs.getDouble(idx++));
		obj.setTotalCodUndelivered(rs.getDouble(idx++));
		obj.setLoadingDock(rs.getString(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/** The driver of a route control: the employee of its plant with the driver number (as DRIVERNUMBER is read elsewhere), or null. */
	private static Employee driverOf(long driverNumber, long plantID) throws SQLException {
		try {
			// min picks one employee when the number occurs more than once in the plant; a result
			// of 0 is taken to mean no driver.
			long id = DbUtils.queryLong(0, "select min(EMPLOYEE_ID) from EMPLOYEE where EMPLOYEENUMBER = ? and PLANT_ID = ?", driverNumber, plantID);
			return id == 0 ? null : new Employee(id);
		} catch (ServerArchipelException e) {
			throw new SQLException(e);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, RouteControl obj, int idx, boolean loadAll) throws SQLException {
		return readDataIntoObject(rs, obj, idx);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, RouteControl obj) throws Exception {
		ResultSet rs = null;
		try {
			// LOAD selects by ROUTECONTROL_ID, its only marker.
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// No row raises an SQLException with vendor code 1403, as createOrStore does for
				// an update that hits no row.
				throw new SQLException("", "", 1403);
			}
			readDataIntoObject(rs, obj, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * Binds CREATE's 41 markers with the ID first, or STORE's 41 with the ID last in the where,
	 * always in TABLE_FIELDS order. Before an insert, an ID of 0 or less is replaced by the next
	 * table ID, so an ID set beforehand is kept.
	 */
	private long createOrStore(PreparedStatement stmt, RouteControl obj, long sysUserID, boolean createOperation) throws Exception {
		int idx = 1;
		if (createOperation) {
			if (obj.getID() <= 0) {
				obj.setID(getTableNextID(Transaction.getConnection(), "ROUTECONTROL"));
			}
			stmt.setLong(idx++, obj.getID());
		}
		stmt.setString(idx++, obj.getCode());
		stmt.setDate(idx++, obj.getDrivingDate());
		stmt.setDate(idx++, obj.getOriginalDrivingDate());
		stmt.setDate(idx++, obj.getReturnDate());
		stmt.setTime(idx++, obj.getReturnTime());
		stmt.setTime(idx++, obj.getStartTime());
		stmt.setTimestamp(idx++, obj.getBulkPutUpFirstTimestamp());
		// Booleans are written as 'Y' or 'N', the values readDataIntoObject reads back as true or
		// false.
		stmt.setString(idx++, obj.isBulkPutUpRouteCompleted() ? "Y" : "N");
		stmt.setTime(idx++, obj.getPackingDeadline());
		if (obj.getPackingDay() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getPackingDay().getID());
		}
		if (obj.getRoute() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getRoute().getID());
		}
		if (obj.getPlant() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getPlant().getID());
		}
		if (obj.getTruck() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getTruck().getID());
		}
		if (obj.getDriver() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			// The driver is written back as its EMPLOYEENUMBER, looked up by EMPLOYEE_ID. Reading
			// the row again through driverOf then yields an employee with the same number in the
			// plant.
			stmt.setLong(idx++, DbUtils.queryLong(0, "select EMPLOYEENUMBER from EMPLOYEE where EMPLOYEE_ID = ?", obj.getDriver().getID()));
		}
		if (obj.getRouteControlExtraInfo() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getRouteControlExtraInfo().getID());
		}
		stmt.setInt(idx++, obj.getPackingstatus());
		stmt.setInt(idx++, obj.getSoilcountstatus());
		stmt.setInt(idx++, obj.getSettlementstatus());
		stmt.setInt(idx++, obj.getInvoicesGenStatus());
		stmt.setInt(idx++, obj.getPocketPCStatus());
		stmt.setString(idx++, obj.isRouteListPrinted() ? "Y" : "N");
		stmt.setString(idx++, obj.isSoilTicketPrinted() ? "Y" : "N");
		stmt.setDouble(idx++, obj.getOverageAmount());
		stmt.setDouble(idx++, obj.getVoucherAmount());
		stmt.setDouble(idx++, obj.getTotalCashCollected());
		stmt.setDouble(idx++, obj.getTotalChargeCollections());
		stmt.setDouble(idx++, obj.getTotalChargeMinusAdj());
		stmt.setDouble(idx++, obj.getTotalChargePayThisAmnt());
		stmt.setDouble(idx++, obj.getTotalChargePlusAdj());
		stmt.setDouble(idx++, obj.getTotalChargePreBilled());
		stmt.setDouble(idx++, obj.getTotalChargeUndelivered());
		stmt.setDouble(idx++, obj.getTotalCodDelayed());
		stmt.setDouble(idx++, obj.getTotalCodMinusAdj());
		stmt.setDouble(idx++, obj.getTotalCodPayThisAmnt());
		stmt.setDouble(idx++, obj.getTotalCodPlusAdj());
		stmt.setDouble(idx++, obj.getTotalCodPreBilled());
		stmt.setDouble(idx++, obj.getTotalCodUndelivered());
		stmt.setString(idx++, obj.getLoadingDock());
		stmt.setLong(idx++, sysUserID);
		Timestamp now = Timestamp.valueOf(LocalDateTime.now());
		// One instant is bound here and copied to the object once the write succeeded.
		stmt.setTimestamp(idx++, now);
		if (!createOperation) {
			stmt.setLong(idx++, obj.getID());
		}
		int rows = stmt.executeUpdate();
		// An update that hits no row means the route control is gone and is raised as an error;
		// inserts are not checked.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", 1403);
		}
		obj.setSystemUserID(sysUserID);
		obj.setTimestamp(now);
		return obj.getID();
	}

	@Override
	public long create(PreparedStatement stmt, RouteControl obj, long sysUserID) throws Exception {
		return createOrStore(stmt, obj, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, RouteControl obj, long sysUserID) throws Exception {
		createOrStore(stmt, obj, sysUserID, false);
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Maps criteria property names to columns or SQL expressions; unknown names give null.
		// routeControlID is a second name for the ID.
		switch (property) {
			case "ID": return "ROUTECONTROL_ID";
			case "routeControlID": return "ROUTECONTROL_ID";
			case "code": return "CODE";
			case "drivingDate": return "DRIVINGDATE";
			case "originalDrivingDate": return "ORIGINALDRIVINGDATE";
			case "returnDate": return "RETURNDATE";
			case "returnTime": return "RETURNTIME";
			case "startTime": return "STARTTIME";
			case "bulkPutUpFirstTimestamp": return "BULKPUTUPFIRSTTIMESTAMP";
			case "bulkPutUpRouteCompleted": return "BULKPUTUPROUTECOMPLETED";
			case "packingDeadline": return "PACKINGDEADLINE";
			case "packingDay": return "PACKINGDAY_ID";
			case "route": return "ROUTE_ID";
			case "truck": return "TRUCK_ID";
			case "driver": return "DRIVERNUMBER";
			case "routeControlExtraInfo": return "ROUTECONTROLEXTRAINFO_ID";
			case "packingstatus": return "PACKINGSTATUS";
			case "soilcountstatus": return "SOILCOUNTSTATUS";
			case "settlementstatus": return "SETTLEMENTSTATUS";
			case "invoicesGenStatus": return "INVOICESGENERATED";
			case "pocketPCStatus": return "POCKETPCSTATUS";
			case "routeListPrinted": return "ROUTELISTPRINTED";
			case "soilTicketPrinted": return "SOILTICKETSPRINTED";
			case "overageAmount": return "OVERAGEAMOUNT";
			case "voucherAmount": return "VOUCHERAMOUNT";
			case "totalCashCollected": return "TOTALCASHCOLLECTED";
			case "totalChargeCollections": return "TOTALCHARGECOLLECTIONS";
			case "totalChargeMinusAdj": return "TOTALCHARGEMINUSADJ";
			case "totalChargePayThisAmnt": return "TOTALCHARGEPAYTHISAMNT";
			case "totalChargePlusAdj": return "TOTALCHARGEPLUSADJ";
			case "totalChargePreBilled": return "TOTALCHARGEPREBILLED";
			case "totalChargeUndelivered": return "TOTALCHARGEUNDELIVERED";
			case "totalCodDelayed": return "TOTALCODDELAYED";
			case "totalCodMinusAdj": return "TOTALCODMINUSADJ";
			case "totalCodPayThisAmnt": return "TOTALCODPAYTHISAMNT";
			case "totalCodPlusAdj": return "TOTALCODPLUSADJ";
			case "totalCodPreBilled": return "TOTALCODPREBILLED";
			case "totalCodUndelivered": return "TOTALCODUNDELIVERED";
			case "loadingDock": return "LOADINGDOCK";
			case "plant": return "PLANT_ID";
			// routenr yields a subquery correlated on ROUTECONTROL.ROUTE_ID, so it only works in a
			// query on ROUTECONTROL under its own table name.
			case "routenr": return "(select R.ROUTENUMBER from ROUTE R where R.ROUTE_ID = ROUTECONTROL.ROUTE_ID)";
			default: return null;
		}
	}

	/** Settlement status of a settled (completed) route control. */
	public static final int SETTLEMENT_COMPLETED = 3;

	/** The route control of the route on the driving date, or null. */
	public RouteControl getRouteControlForRouteAndDate(long routeID, Date drivingDate) throws ServerArchipelException {
		// Settled route controls are included.
		return getRouteControlForRouteAndDate(routeID, drivingDate, false);
	}

	/** The route control of the route on the driving date (not a settled one, if asked), or null. */
	public RouteControl getRouteControlForRouteAndDate(long routeID, Date drivingDate, boolean excludeCompletedRouteControl) throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		// The two conditions give the clause its markers, route first and then date, together with
		// the values to bind.
		sc.addCondition("ROUTE_ID", 1, routeID, 9);
		sc.addCondition("DRIVINGDATE", 1, drivingDate, 9);
		// The settlement filter is appended as literal SQL, so it adds no marker, and a null
		// status counts as not settled. With SETTLEMENTSTATUS 3 and the flag set, the row is left
		// out.
		String where = getSQLWhere(sc) + (excludeCompletedRouteControl ? " and (SETTLEMENTSTATUS is null or SETTLEMENTSTATUS <> " + SETTLEMENT_COMPLETED + ")" : "");
		List<RouteControl> list = getCollectionWhere(where, sc);
		// With more than one match, the one with the lowest ID is returned.
		return list.isEmpty() ? null : list.get(0);
	}

	/** The route controls with the given IDs. */
	public List<RouteControl> getRouteControls(List<? extends Object> routeControlIDs) throws ServerArchipelException {
		// A null or empty list returns an empty list without querying.
		if (routeControlIDs == null || routeControlIDs.isEmpty()) {
			return new ArrayList<>();
		}
		// No criteria is passed, so doBindVariables is not called for this clause.
		return getCollectionWhere(getEquivalentINStatement("ROUTECONTROL_ID", new ArrayList<Object>(routeControlIDs), false), null);
	}

	/** The route control with its own columns only (no details), or null when there is none. */
	public RouteControl loadRouteControlMinInfo(long routeControlID) throws ServerArchipelException {
		List<RouteControl> list = getRouteControls(Collections.singletonList(routeControlID));
		return list.isEmpty() ? null : list.get(0);
	}

	/** Locks the route control row (waitForLock: "NOWAIT" or a wait clause of the database). */
	public void lockRouteControl(long routeControlID, String waitForLock) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			// waitForLock is appended to the SQL as given; null waits until the lock is free.
			stmt = Transaction.getConnection().prepareStatement("select ROUTECONTROL_ID from ROUTECONTROL where ROUTECONTROL_ID = ? for update"
					+ (waitForLock == null ? "" : " " + waitForLock));
			stmt.setLong(1, routeControlID);
			// The result set is closed at once. The row lock taken by for update lasts until the
			// transaction ends, not until this statement closes.
			stmt.executeQuery().close();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/** Locks the rows of the route controls, waiting for them. */
	public void lockRouteControls(List<Long> routeControlIDs) throws ServerArchipelException {
		for (Long id : routeControlIDs) {
			// Locks one row at a time in list order, each call waiting for its lock.
			lockRouteControl(id, null);
		}
	}

	/**
	 * Stamps the settlement of the route controls: their settlement status (left as it is for -1),
	 * where the settlement came from, who and when.
	 */
	public void stampCompleteSettlement(List<Long> routeControlIDs, int settlementStatus, int settlementOrigin) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			// settlementStatus is bound twice, once for the -1 test and once as the new value.
			// With -1 the status stays as it is; with 3 it becomes 3. Origin, user and time are
			// written either way.
			stmt = Transaction.getConnection().prepareStatement("update ROUTECONTROL set SETTLEMENTSTATUS = case when ? = -1 then SETTLEMENTSTATUS else ? end, "
					+ "SETTLEMENTORIGIN = ?, SETTLEMENTUSER_ID = ?, SETTLEMENTTIMESTAMP = ? where ROUTECONTROL_ID = ?");
			// All route controls of the call get the same timestamp.
			Timestamp now = Timestamp.valueOf(LocalDateTime.now());
			for (Long id : routeControlIDs) {
				stmt.setInt(1, settlementStatus);
				stmt.setInt(2, settlementStatus);
				stmt.setInt(3, settlementOrigin);
				// The user is the session's, from getSysUserID.
				stmt.setLong(4, getSysUserID());
				stmt.setTimestamp(5, now);
				stmt.setLong(6, id);
				stmt.executeUpdate();
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * The column name is concatenated into the SQL, and the callers here pass fixed names. The
	 * criteria supplies the ROUTECONTROL_ID condition and its value.
	 */
	private Object selectColumn(String column, long routeControlID) throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("ROUTECONTROL_ID", 1, routeControlID, 9);
		return selectOneColumnGeneric("select " + column + " from ROUTECONTROL where 0 = 0", sc);
	}

	/** The settlement status as stored now (re-read from the database). */
	public int getUpdatedSettlementStatus(long routeControlID) throws ServerArchipelException {
		Object status = selectColumn("SETTLEMENTSTATUS", routeControlID);
		// A null result reads as 0.
		return status == null ? 0 : ((Number) status).intValue();
	}

	public boolean isRouteControlSettled(long routeControlID) throws ServerArchipelException {
		// The status is re-read from the database, so changes made since the object was loaded are
		// taken into account.
		return getUpdatedSettlementStatus(routeControlID) == SETTLEMENT_COMPLETED;
	}

	/** Whether the route control is settled; the web check-in sees a route in settlement (2) as settled too. */
	public boolean isRouteControlSettledForWebX(long routeControlID) throws ServerArchipelException {
		int status = getUpdatedSettlementStatus(routeControlID);
		return status == SETTLEMENT_COMPLETED || status == 2;
	}

	public long getDriverNumber(long routeControlID) throws ServerArchipelException {
		Object nr = selectColumn("DRIVERNUMBER", routeControlID);
		// A null driver number reads as 0.
		return nr == null ? 0 : ((Number) nr).longValue();
	}

	public Date getDrivingDate(long routeControlID) throws ServerArchipelException {
		Object date = selectColumn("DRIVINGDATE", routeControlID);
		return DbUtils.asDate(date);
	}

	public void updateRouteControlPackingStatus(long routeControlID, int packingStatus) throws ServerArchipelException {
		// Sets the status as given, without the recount of recalculatePackingStatus and without
		// its rule that a status of 3 or more is kept.
		updateColumn("ROUTECONTROL", "PACKINGSTATUS", routeControlID, Integer.valueOf(packingStatus));
	}

	/** Marks whether the container usage report of the route control is still to be e-mailed. */
	public void updateEmailCNTUsageRpt(long routeControlID, boolean toBeSent) throws ServerArchipelException {
		updateColumn("ROUTECONTROL", "EMAILCNTUSAGERPT", routeControlID, toBeSent ? "Y" : "N");
	}

	/** The first route control after the date of the route with the given code, or null. */
	public RouteControl getNextRouteControlByCode(String routeCode, Date drivingDate) throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		// The conditions only carry the two values, in the order of the markers of the
		// hand-written clause: route code, then date.
		sc.addCondition("CODE", 1, routeCode, 9);
		sc.addCondition("DRIVINGDATE", 1, drivingDate, 9);
		List<RouteControl> list = getCollectionWhere("ROUTE_ID in (select R.ROUTE_ID from ROUTE R where R.CODE = ?) and DRIVINGDATE > ?", sc);
		RouteControl next = null;
		for (RouteControl rc : list) {
			// The earliest later date wins; between equal dates the first one found, the one with
			// the lower ID, is kept.
			if (next == null || rc.getDrivingDate().before(next.getDrivingDate())) {
				next = rc;
			}
		}
		return next;
	}

	/** The route controls on the date of the routes whose numbers lie in the range. */
	public List<RouteControl> getRouteControlsForRouteRangeAndDate(long minRouteNo, long maxRouteNo, Date drivingDate) throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		// The three conditions carry min, max and date in marker order; the clause itself is
		// written out here.
		sc.addCondition("ROUTENUMBER", 1, minRouteNo, 9);
		sc.addCondition("ROUTENUMBER", 1, maxRouteNo, 9);
		sc.addCondition("DRIVINGDATE", 1, drivingDate, 9);
		return getCollectionWhere("ROUTE_ID in (select R.ROUTE_ID from ROUTE R where R.ROUTENUMBER between ? and ?) and DRIVINGDATE = ?", sc);
	}

	/** The driving dates of the route controls on which stops of the customer were cancelled (1) or moved out (2). */
	public List<Date> getRouteControlDrivingDatesForCancelledOrMovedStops(long customerID) throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("CUSTOMER_LINK_ID", 1, customerID, 9);
		List<Date> dates = new ArrayList<>();
		// A route control is taken when it has a stop of the customer with status 1 or 2.
		for (RouteControl rc : getCollectionWhere("ROUTECONTROL_ID in (select S.ROUTECONTROL_ID from STOP S where S.CUSTOMER_LINK_ID = ? and S.STATUS in (1, 2))", sc)) {
			// Each date is kept once, and route controls without a date are skipped.
			if (rc.getDrivingDate() != null && !dates.contains(rc.getDrivingDate())) {
				dates.add(rc.getDrivingDate());
			}
		}
		// A null comparator sorts the dates in their natural, ascending order.
		dates.sort(null);
		return dates;
	}

	/** Pocket PC (route assistant) status of a route control whose data came back from the device. */
	public static final int POCKETPC_IMPORTED = 2;

	/**
	 * Runs a hand-written clause whose ? markers take the values in the order given. Each value
	 * becomes a VALUE condition only so that it gets bound; the clause is not built from these
	 * conditions.
	 */
	private List<RouteControl> rcs(String where, Object... values) throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		for (Object value : values) {
			sc.addCondition("VALUE", 1, value, 9);
		}
		return getCollectionWhere(where, sc);
	}

	/** The criteria's where clause (from its conditions) and the extra condition with its values, joined by and. */
	private List<RouteControl> rcsFor(SelectionCriteria sc, String extra, Object... values) throws ServerArchipelException {
		// With no criteria and no extra clause, the query has no where and selects every route
		// control.
		String where = sc == null ? null : getSQLWhere(sc);
		if (extra != null) {
			where = where == null ? extra : where + " and " + extra;
		}
		SelectionCriteria all = new SelectionCriteria();
		if (sc != null) {
			// The criteria's own conditions are copied before the extra values because its clause
			// comes first in the where, and binding follows condition order. For example, a
			// criteria on PLANT_ID plus the extra clause ROUTE_ID = ? with value 12 binds the
			// plant first, then 12.
			for (SelectionCriteria.ConditionObject co : sc.getConditions()) {
				all.addCondition(co.getField(), co.getRelOperator(), co.getValue(), co.getBoolOperator());
			}
		}
		for (Object value : values) {
			all.addCondition("VALUE", 1, value, 9);
		}
		return getCollectionWhere(where, all);
	}

	/**
	 * Has one marker, the customer ID. The string starts with the column name, so callers can
	 * prefix an alias, as in RC. plus this constant.
	 */
	private static final String ACTIVE_STOP_OF_CUSTOMER = "ROUTECONTROL_ID in (select S.ROUTECONTROL_ID from STOP S where S.CUSTOMER_LINK_ID = ? and S.STATUS in " + PDStop.ACTIVE_STATUSES + ")";

	/**
	 * Marks on each route control whether it has delivery notes that are linked to no stop;
	 * true when any of them has.
	 */
	public boolean calculateDnNotLinked(List<RouteControl> routeControls) throws ServerArchipelException {
		boolean any = false;
		for (RouteControl rc : routeControls) {
			// One count query per route control. Every flag is set, even after a first true.
			boolean notLinked = DbUtils.queryLong(0, "select count(*) from PACKINGNOTE where ROUTECONTROL_ID = ? and STOP_ID is null", rc.getID()) > 0;
			rc.setDnNotLinked(notLinked);
			any |= notLinked;
		}
		return any;
	}

	/** Links the delivery notes of the route control that have no stop to the active stop of their customer. */
	public void updateNotConnectedNotes(long routeControlID) throws ServerArchipelException {
		// Each note without a stop gets the lowest active stop of its customer on the same route
		// control. When there is none, the subquery gives null and STOP_ID stays null.
		DbUtils.update("update PACKINGNOTE PN set STOP_ID = (select min(S.STOP_ID) from STOP S where S.ROUTECONTROL_ID = PN.ROUTECONTROL_ID "
				+ "and S.CUSTOMER_LINK_ID = PN.CUSTOMER_ID and S.STATUS in " + PDStop.ACTIVE_STATUSES + ") where PN.ROUTECONTROL_ID = ? and PN.STOP_ID is null", routeControlID);
	}

	public void completeRouteForOutscanBulk(long routeControlID) throws ServerArchipelException {
		// Sets only the flag; the bulk put-up count and first timestamp are left alone.
		updateColumn("ROUTECONTROL", "BULKPUTUPROUTECOMPLETED", routeControlID, "Y");
	}

	/** Counts the outscans of bulk put-up of the routes (up or down); the first one stamps the route control. */
	public void updateAllRouteControlsForOutscanBulk(List<BulkPutUpRouteView> routeList, boolean increase) throws ServerArchipelException {
		for (BulkPutUpRouteView route : routeList) {
			// increase true adds 1 and stamps BULKPUTUPFIRSTTIMESTAMP with now, but only while it
			// is still null. false subtracts 1 and leaves the stamp. A null count counts as 0, so
			// a first decrease gives -1.
			DbUtils.update("update ROUTECONTROL set OUTSCANBULKCOUNT = coalesce(OUTSCANBULKCOUNT, 0) + ?, "
					+ "BULKPUTUPFIRSTTIMESTAMP = case when ? = 1 then coalesce(BULKPUTUPFIRSTTIMESTAMP, ?) else BULKPUTUPFIRSTTIMESTAMP end where ROUTECONTROL_ID = ?",
					increase ? 1 : -1, increase ? 1 : 0, Timestamp.valueOf(LocalDateTime.now()), route.getID());
		}
	}

	public boolean existsCustomerAndDeliveryPointForRouteControl(long routeControlID, long customerID, long deliveryPointID) throws ServerArchipelException {
		// The stop must be active and match both the customer and the delivery point.
		return DbUtils.queryLong(0, "select count(*) from STOP where ROUTECONTROL_ID = ? and CUSTOMER_LINK_ID = ? and DELIVERYPOINT_ID = ? and STATUS in "
				+ PDStop.ACTIVE_STATUSES, routeControlID, customerID, deliveryPointID) > 0;
	}

	/** Whether containers were picked up at the customer on a route control of the date. */
	public boolean existsPickUpContainersForThisDateAndCustomer(Date date, long customerID) throws ServerArchipelException {
		// Any route control of the date counts, whatever its route.
		return DbUtils.queryLong(0, "select count(*) from PICKEDUPCONTAINERS PC, ROUTECONTROL RC where PC.ROUTECONTROL_ID = RC.ROUTECONTROL_ID "
				+ "and RC.DRIVINGDATE = ? and PC.CUSTOMER_ID = ?", date, customerID) > 0;
	}

	/** Whether the route's route control of the (original) date was bulk packed. */
	public boolean existsRouteControlBulkPackedForPreviousWeek(long routeID, Date originalDrivingDate) throws ServerArchipelException {
		// Matches on ORIGINALDRIVINGDATE, so a route control moved to another day still counts
		// under its planned date; the caller passes the date of the week it wants.
		return DbUtils.queryLong(0, "select count(*) from ROUTECONTROL RC, ROUTECONTROLEXTRAINFO RCEI where RCEI.ROUTECONTROL_ID = RC.ROUTECONTROL_ID "
				+ "and RC.ROUTE_ID = ? and RC.ORIGINALDRIVINGDATE = ? and RCEI.BULKPACKINGSTATUS > 0", routeID, originalDrivingDate) > 0;
	}

	/** The open route controls of the session's plant that are due for settlement (up to today). */
	public List<RouteControl> getAllRCsForAutomaticSettlementForCurrentPlant() throws ServerArchipelException {
		// Takes settlement status 1 and driving dates up to now; the plant is the session's
		// current one.
		return rcs("PLANT_ID = ? and SETTLEMENTSTATUS = 1 and DRIVINGDATE <= ?", getSession().getCurrentPlantID(), new Date(System.currentTimeMillis()));
	}

	/** The route controls of the plant on the date that visit the customer, on spare routes or not. */
	public List<RouteControl> getAllRouteControlsForCreditInvoiceAutomatic(long plantID, long customerID, Date date, boolean spareRoute) throws ServerArchipelException {
		// Values bind in marker order: plant, date, customer (inside ACTIVE_STOP_OF_CUSTOMER),
		// then the spare flag. A route with a null SPAREROUTE counts as 'N'.
		return rcs("PLANT_ID = ? and DRIVINGDATE = ? and " + ACTIVE_STOP_OF_CUSTOMER
				+ " and ROUTE_ID in (select R.ROUTE_ID from ROUTE R where coalesce(R.SPAREROUTE, 'N') = ?)", plantID, date, customerID, spareRoute ? "Y" : "N");
	}

	/** The not settled route controls of the route (criteria applied) that visit the customer. */
	public List<RouteControl> getAllRouteControlsForSpecialOrders(SelectionCriteria sc, long customerID, long routeID) throws ServerArchipelException {
		// The criteria's clause comes first, then this one with route and then customer. A null
		// settlement status counts as not settled.
		List<RouteControl> list = rcsFor(sc, "ROUTE_ID = ? and coalesce(SETTLEMENTSTATUS, 0) <> " + SETTLEMENT_COMPLETED
				+ " and ROUTECONTROL_ID in (select S.ROUTECONTROL_ID from STOP S where S.CUSTOMER_LINK_ID = ?)", routeID, customerID);
		// Sorted by driving date in Java. The sort is stable, so ties keep the ID order of the
		// query.
		list.sort((a, b) -> a.getDrivingDate().compareTo(b.getDrivingDate()));
		return list;
	}

	/** Packing status (first) and bulk packing status (second) of the customer's route control on the date, or null. */
	public DTOTwoIntegers getBulkPackingStatusDTOForRouteControl(Date deliveryDate, long customerID) throws ServerArchipelException {
		// The left join keeps route controls without extra info, whose bulk packing status then
		// reads as 0. When several route controls match, only the first row is used.
		List<Object[]> rows = DbUtils.queryRows("select RC.PACKINGSTATUS, RCEI.BULKPACKINGSTATUS from ROUTECONTROL RC left join ROUTECONTROLEXTRAINFO RCEI "
				+ "on RCEI.ROUTECONTROL_ID = RC.ROUTECONTROL_ID where RC.DRIVINGDATE = ? and RC." + ACTIVE_STOP_OF_CUSTOMER, deliveryDate, customerID);
		return rows.isEmpty() ? null : new DTOTwoIntegers(intOf(rows.get(0)[0]), intOf(rows.get(0)[1]));
	}

	/**
	 * A SQL null reads as 0; any other value must be a Number.
	 */
	private static int intOf(Object o) {
		return o == null ? 0 : ((Number) o).intValue();
	}

	private static long longOf(Object o) {
		return o == null ? 0 : ((Number) o).longValue();
	}

	/** The first bulk put-up time of the same route a week before the route control, or null. */
	public Timestamp getBulkPutUpTimestampOneWeekEarlier(RouteControl routeControl) throws ServerArchipelException {
		if (routeControl.getRoute() == null || routeControl.getOriginalDrivingDate() == null) {
			return null;
		}
		// Looks exactly seven days before the original driving date, so day 15 looks up day 8; the
		// current driving date plays no part.
		Date weekEarlier = Date.valueOf(routeControl.getOriginalDrivingDate().toLocalDate().minusDays(7));
		List<Object[]> rows = DbUtils.queryRows("select BULKPUTUPFIRSTTIMESTAMP from ROUTECONTROL where ROUTE_ID = ? and ORIGINALDRIVINGDATE = ?",
				routeControl.getRoute().getID(), weekEarlier);
		// Takes the first row's value; null when there is no row or no stamp.
		return rows.isEmpty() ? null : (Timestamp) rows.get(0)[0];
	}

	/** The invoicing business unit of the customer's delivery notes on the route and date (0: none). */
	public long getBusinessUnitIDForRouteControl(long routeID, long customerID, Date drivingDate) throws ServerArchipelException {
		// max returns a single value when the notes name several business units; null units are
		// ignored.
		return DbUtils.queryLong(0, "select max(PN.INVOICEBUSINESSUNIT_ID) from PACKINGNOTE PN, ROUTECONTROL RC where PN.ROUTECONTROL_ID = RC.ROUTECONTROL_ID "
				+ "and RC.ROUTE_ID = ? and PN.CUSTOMER_ID = ? and RC.DRIVINGDATE = ?", routeID, customerID, drivingDate);
	}

	/** The route managers of the routes (of the criteria's route controls). */
	public List<Employee> getCollectionForRouteDistrictManagerCombo(SelectionCriteria sc) throws ServerArchipelException {
		List<Employee> managers = new ArrayList<>();
		List<Long> seen = new ArrayList<>();
		// Only route controls whose route has a manager qualify. Their route must be set, since
		// its ID is read below.
		for (RouteControl rc : rcsFor(sc, "ROUTE_ID in (select R.ROUTE_ID from ROUTE R where R.ROUTEMANAGER_ID is not null)")) {
			// One lookup per route control. seen keeps each manager once, in the order first met,
			// and each one is loaded once through PDEmployee.
			long managerID = DbUtils.queryLong(0, "select ROUTEMANAGER_ID from ROUTE where ROUTE_ID = ?", rc.getRoute().getID());
			if (!seen.contains(managerID)) {
				seen.add(managerID);
				Employee manager = new Employee(managerID);
				getPD(PDEmployee.class).load(manager);
				managers.add(manager);
			}
		}
		return managers;
	}

	/** The route controls of the date that visit customers in the number range (of the chain and master account, when given). */
	public List<RouteControl> getCollectionForSampleInvoices(long minCustomerNumber, long maxCustomerNumber, long chainID, long masterAccountID, Date deliveryDate) throws ServerArchipelException {
		// Chain and master account filters are off for values of 0 or less, so each is bound
		// twice, for its test and its match. Values bind in marker order: date, min, max, chain,
		// chain, account, account.
		return rcs("DRIVINGDATE = ? and ROUTECONTROL_ID in (select S.ROUTECONTROL_ID from STOP S, CUSTOMER C where C.CUSTOMER_ID = S.CUSTOMER_LINK_ID "
				+ "and S.STATUS in " + PDStop.ACTIVE_STATUSES + " and C.CUSTOMERNUMBER between ? and ? and (? <= 0 or C.CHAIN_ID = ?) and (? <= 0 or C.MASTERACCOUNT_ID = ?))",
				deliveryDate, minCustomerNumber, maxCustomerNumber, chainID, chainID, masterAccountID, masterAccountID);
	}

	/** The IDs of the route controls that match the criteria (plant, route number, settlement status, driving date). */
	public ArrayList<Long> getCollectionForSettleWebCatalogRoutes(SelectionCriteria sc) throws ServerArchipelException {
		ArrayList<Long> ids = new ArrayList<>();
		// Goes through getCollection, so the criteria alone decides the filter; only the IDs are
		// kept, in ID order.
		for (RouteControl rc : getCollection(sc)) {
			ids.add(rc.getID());
		}
		return ids;
	}

	/** The invoicing business units of the customers visited on the route on the date. */
	public List<Long> getCustomersBusinessUnitIDsFromRoute(long routeID, java.util.Date drivingDate) throws ServerArchipelException {
		// The java.util.Date is turned into a java.sql.Date for binding. Customers without a
		// default invoicing business unit are left out.
		return DbUtils.queryLongs("select distinct C.DEFAULTINVOICEBUSINESSUNIT_ID from CUSTOMER C, STOP S, ROUTECONTROL RC where C.CUSTOMER_ID = S.CUSTOMER_LINK_ID "
				+ "and S.ROUTECONTROL_ID = RC.ROUTECONTROL_ID and RC.ROUTE_ID = ? and RC.DRIVINGDATE = ? and S.STATUS in " + PDStop.ACTIVE_STATUSES
				+ " and C.DEFAULTINVOICEBUSINESSUNIT_ID is not null", routeID, new Date(drivingDate.getTime()));
	}

	/** The invoicing business units of the customers visited by the route control. */
	public List<BusinessUnit> getDistinctBUCustomerPerRouteControl(long routeControlID) throws ServerArchipelException {
		List<BusinessUnit> units = new ArrayList<>();
		for (Long id : DbUtils.queryLongs("select distinct C.DEFAULTINVOICEBUSINESSUNIT_ID from CUSTOMER C, STOP S where C.CUSTOMER_ID = S.CUSTOMER_LINK_ID "
				+ "and S.ROUTECONTROL_ID = ? and S.STATUS in " + PDStop.ACTIVE_STATUSES + " and C.DEFAULTINVOICEBUSINESSUNIT_ID is not null", routeControlID)) {
			// Each business unit holds only its ID.
			units.add(new BusinessUnit(id));
		}
		return units;
	}

	/** The route control, when its route assistant data was imported; else null. */
	public RouteControl getImportedRouteControlInfo(long routeControlID) throws ServerArchipelException {
		// POCKETPC_IMPORTED is inlined into the SQL, so only the route control ID is bound.
		List<RouteControl> list = rcs("ROUTECONTROL_ID = ? and POCKETPCSTATUS = " + POCKETPC_IMPORTED, routeControlID);
		return list.isEmpty() ? null : list.get(0);
	}

	public List<RouteControl> getImportedRouteControls(SelectionCriteria sc) throws ServerArchipelException {
		return rcsFor(sc, "POCKETPCSTATUS = " + POCKETPC_IMPORTED);
	}

	public boolean isRouteControlNotImportedFromPocketPC(long routeControlID) throws ServerArchipelException {
		// Also true when no route control with the ID exists.
		return getImportedRouteControlInfo(routeControlID) == null;
	}

	/** The route assistant status of the route control of the stop. */
	public int getRouteControlExportedToPDAStatus(long stopID) throws ServerArchipelException {
		// The status is read as a long and cast to int.
		return (int) DbUtils.queryLong(0, "select RC.POCKETPCSTATUS from ROUTECONTROL RC, STOP S where S.ROUTECONTROL_ID = RC.ROUTECONTROL_ID and S.STOP_ID = ?", stopID);
	}

	/** The imported route controls of the plant (and depot, when given) on the date. */
	public List<RouteControl> getRouteControlWithPAStatusImported(Date drivingDate, long plantID, long depotID) throws ServerArchipelException {
		// A depotID of 0 or less turns off the depot filter; it is bound twice, once for the test
		// and once for the match.
		return rcs("DRIVINGDATE = ? and PLANT_ID = ? and POCKETPCSTATUS = " + POCKETPC_IMPORTED
				+ " and (? <= 0 or ROUTE_ID in (select R.ROUTE_ID from ROUTE R where R.DEPOT_ID = ?))", drivingDate, plantID, depotID, depotID);
	}

	/** The invoices with the statuses of their route controls. */
	public List<DTOInvoiceHeaderDetails> getInvoicesWithRouteControlStatus(List<Long> invoiceHeaderIDs) throws ServerArchipelException {
		List<DTOInvoiceHeaderDetails> result = new ArrayList<>();
		for (Long id : invoiceHeaderIDs) {
			// One query per invoice. The left join keeps invoices without a route control, whose
			// route control fields then read as 0; unknown IDs add nothing.
			for (Object[] row : DbUtils.queryRows("select IH.INVOICEHEADER_ID, IH.INVOICENUMBER, RC.ROUTECONTROL_ID, RC.SETTLEMENTSTATUS, RC.INVOICESGENERATED "
					+ "from INVOICEHEADER IH left join ROUTECONTROL RC on RC.ROUTECONTROL_ID = IH.ROUTECONTROL_ID where IH.INVOICEHEADER_ID = ?", id)) {
				result.add(new DTOInvoiceHeaderDetails(longOf(row[0]), longOf(row[1]), longOf(row[2]), intOf(row[3]), intOf(row[4])));
			}
		}
		return result;
	}

	/** The last date up to today on which the route stop was visited, or null. */
	public Date getLastVisitedOnDate(long routeStopID) throws ServerArchipelException {
		List<Object[]> rows = DbUtils.queryRows("select max(RC.DRIVINGDATE) from ROUTECONTROL RC, STOP S where S.ROUTECONTROL_ID = RC.ROUTECONTROL_ID "
				+ "and S.ROUTESTOP_ID = ? and S.STATUS in " + PDStop.ACTIVE_STATUSES + " and RC.DRIVINGDATE <= ?", routeStopID, new Date(System.currentTimeMillis()));
		return rows.isEmpty() ? null : DbUtils.asDate(rows.get(0)[0]);
	}

	public RouteControl getMainRouteControlForRouteList(long mainRouteControlID) throws ServerArchipelException {
		// Same as loadRouteControlMinInfo; the ID is looked up as given.
		return loadRouteControlMinInfo(mainRouteControlID);
	}

	/** The first date from today on, on a house route (or not) of the plant, on which the customer is visited and not invoiced yet (0: none). */
	private long getNextAvailableDateToBeCredited(long plantID, long customerID, boolean houseRoute) throws ServerArchipelException {
		// Values bind in order: plant, house route flag, today, customer. INVOICESGENERATED below
		// 2, null counted as 0, marks a route control not yet invoiced, and min gives the earliest
		// such date.
		List<Object[]> rows = DbUtils.queryRows("select min(RC.DRIVINGDATE) from ROUTECONTROL RC, ROUTE R where R.ROUTE_ID = RC.ROUTE_ID and RC.PLANT_ID = ? "
				+ "and coalesce(R.HOUSEROUTE, 'N') = ? and RC.DRIVINGDATE >= ? and coalesce(RC.INVOICESGENERATED, 0) < 2 and RC." + ACTIVE_STOP_OF_CUSTOMER,
				plantID, houseRoute ? "Y" : "N", new Date(System.currentTimeMillis()), customerID);
		// The date is returned as a long through ABSDateUtils; no match gives 0.
		return rows.isEmpty() || rows.get(0)[0] == null ? 0 : ABSDateUtils.fromDateToLong((java.util.Date) rows.get(0)[0]);
	}

	public long getNextAvailableDateToBeCreditedWithHouseRouteChecked(long plantID, long customerID) throws ServerArchipelException {
		return getNextAvailableDateToBeCredited(plantID, customerID, true);
	}

	public long getNextAvailableDateToBeCreditedWithHouseRouteUnchecked(long plantID, long customerID) throws ServerArchipelException {
		return getNextAvailableDateToBeCredited(plantID, customerID, false);
	}

	/** The first route control from the delivery date on that visits the customer (delivery point, route when given); not a settled one, if asked. */
	public RouteControl getNextRouteControlForCustomerAndDeliveryDate(long customerID, long deliveryPointID, long routeID, long deliveryDate, boolean excludeSettled) throws ServerArchipelException {
		// routeID and deliveryPointID of 0 or less drop their filters, and each is bound twice.
		// The settled filter is literal SQL and adds no marker.
		List<RouteControl> list = rcs("DRIVINGDATE >= ? and (? <= 0 or ROUTE_ID = ?) and ROUTECONTROL_ID in (select S.ROUTECONTROL_ID from STOP S where S.CUSTOMER_LINK_ID = ? "
				+ "and (? <= 0 or S.DELIVERYPOINT_ID = ?) and S.STATUS in " + PDStop.ACTIVE_STATUSES + ")"
				+ (excludeSettled ? " and coalesce(SETTLEMENTSTATUS, 0) <> " + SETTLEMENT_COMPLETED : ""),
				ABSDateUtils.fromLongToDate(deliveryDate), routeID, routeID, customerID, deliveryPointID, deliveryPointID);
		// The earliest driving date wins.
		list.sort((a, b) -> a.getDrivingDate().compareTo(b.getDrivingDate()));
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * Has one marker, the route control ID, and counts active stops with stop number 0.
	 */
	private static final String ZERO_STOPS = "select count(*) from STOP where ROUTECONTROL_ID = ? and STOPNUMBER = 0 and STATUS in " + PDStop.ACTIVE_STATUSES;

	/** Per route control of the combined route (the main one and those combined into it): its active stops without a stop number. */
	public Map<RouteControl, Integer> getNumberZeroStopsForCombinedRoute(long mainRouteControlID) throws ServerArchipelException {
		Map<RouteControl, Integer> result = new LinkedHashMap<>();
		// The main route control comes along with those whose extra info points to it; the map
		// keeps the query's ID order.
		for (RouteControl rc : rcs("ROUTECONTROL_ID = ? or ROUTECONTROL_ID in (select RCEI.ROUTECONTROL_ID from ROUTECONTROLEXTRAINFO RCEI where RCEI.MAINROUTECONTROL_ID = ?)",
				mainRouteControlID, mainRouteControlID)) {
			// One count query per route control.
			result.put(rc, (int) DbUtils.queryLong(0, ZERO_STOPS, rc.getID()));
		}
		return result;
	}

	public Map<Long, Integer> getNumberZeroStopsRoute(List<Long> routeControlIDs) throws ServerArchipelException {
		Map<Long, Integer> result = new LinkedHashMap<>();
		for (Long id : routeControlIDs) {
			// Keeps the order of the list; a repeated ID leaves a single entry.
			result.put(id, (int) DbUtils.queryLong(0, ZERO_STOPS, id));
		}
		return result;
	}

	/** The packing, invoicing, tax, route assistant and finalization statuses of the route control. */
	public RouteControlStatusDTO getPackingAndInvoiceGeneratedStatus(long routeControlID) throws ServerArchipelException {
		RouteControlStatusDTO dto = new RouteControlStatusDTO();
		// The left join keeps a route control without extra info, whose tax and finalization
		// statuses then read as 0. With no row at all, the DTO keeps its defaults.
		for (Object[] row : DbUtils.queryRows("select RC.PACKINGSTATUS, RC.INVOICESGENERATED, RCEI.TAXSTATUS, RC.POCKETPCSTATUS, RCEI.FINALIZATIONSTATUS, RC.SOILTICKETSPRINTED "
				+ "from ROUTECONTROL RC left join ROUTECONTROLEXTRAINFO RCEI on RCEI.ROUTECONTROL_ID = RC.ROUTECONTROL_ID where RC.ROUTECONTROL_ID = ?", routeControlID)) {
			dto.setPackingStatus(intOf(row[0]));
			dto.setInvoicesGenerated(intOf(row[1]));
			dto.setTaxStatus(intOf(row[2]));
			dto.setPocketPcStatus(intOf(row[3]));
			dto.setFinalizationStatus(intOf(row[4]));
			// A null SOILTICKETSPRINTED becomes 'N'; only 'Y' sets existSoilTicket.
			dto.setSoilTicketPrinted(row[5] == null ? "N" : row[5].toString());
			dto.setExistSoilTicket("Y".equals(row[5]));
		}
		return dto;
	}

	/** The route controls of the criteria from daysBefore days before today to daysAfter days after it. */
	public List<RouteControl> getRouteControlForBagTransferStatusControl(SelectionCriteria sc, int daysBefore, int daysAfter) throws ServerArchipelException {
		java.time.LocalDate today = java.time.LocalDate.now();
		// Both ends are included: with today as day 10, daysBefore 2 and daysAfter 1 give days 8
		// to 11.
		return rcsFor(sc, "DRIVINGDATE between ? and ?", Date.valueOf(today.minusDays(daysBefore)), Date.valueOf(today.plusDays(daysAfter)));
	}

	/** The route controls of the date that visit one of the customers. */
	public List<RouteControl> getRouteControlForDeliveryDateAndCustomers(Date deliveryDate, List<Long> customerIDs) throws ServerArchipelException {
		if (customerIDs == null || customerIDs.isEmpty()) {
			return new ArrayList<>();
		}
		// The customer IDs sit in the clause's IN list, so only the date is bound.
		return rcs("DRIVINGDATE = ? and ROUTECONTROL_ID in (select S.ROUTECONTROL_ID from STOP S where S.STATUS in " + PDStop.ACTIVE_STATUSES + " and "
				+ getEquivalentINStatement("S.CUSTOMER_LINK_ID", new ArrayList<Object>(customerIDs), false) + ")", deliveryDate);
	}

	/** The oldest route control of the plant that waits for finalization, leaving out those that failed; or null. */
	public RouteControl getRouteControlForRouteFinalizationProcess(Long plantID, List<Long> routeControlsWithErrors) throws ServerArchipelException {
		// Finalization status 1 in the extra info marks a route control as waiting.
		String where = "PLANT_ID = ? and ROUTECONTROL_ID in (select RCEI.ROUTECONTROL_ID from ROUTECONTROLEXTRAINFO RCEI where RCEI.FINALIZATIONSTATUS = 1)";
		if (routeControlsWithErrors != null && !routeControlsWithErrors.isEmpty()) {
			where += " and not " + getEquivalentINStatement("ROUTECONTROL_ID", new ArrayList<Object>(routeControlsWithErrors), false);
		}
		// Only the plant is bound; the excluded IDs are part of the clause.
		List<RouteControl> list = rcs(where, plantID);
		// The oldest driving date comes first.
		list.sort((a, b) -> a.getDrivingDate().compareTo(b.getDrivingDate()));
		return list.isEmpty() ? null : list.get(0);
	}

	/** The route control of the plant's route with the number on the date, or null. */
	public RouteControl getRouteControlForRouteNumberAndDate(String plantCode, int routeNumber, Date drivingDate) throws ServerArchipelException {
		// Binds date, plant code and route number in marker order; with several matches, the
		// lowest ID wins.
		List<RouteControl> list = rcs("DRIVINGDATE = ? and ROUTE_ID in (select R.ROUTE_ID from ROUTE R, PLANT P where P.PLANT_ID = R.PLANT_ID and P.CODE = ? and R.ROUTENUMBER = ?)",
				drivingDate, plantCode, routeNumber);
		return list.isEmpty() ? null : list.get(0);
	}

	/** The not settled route controls of the routes to which invoices of the customer are attached. */
	public List<RouteControl> getRouteControlsWithAttachedInvoiceForCustomer(long customerID, List<Long> routeIDs) throws ServerArchipelException {
		if (routeIDs == null || routeIDs.isEmpty()) {
			return new ArrayList<>();
		}
		// A null settlement status counts as not settled. Only the customer is bound, as the route
		// IDs are in the clause.
		return rcs(getEquivalentINStatement("ROUTE_ID", new ArrayList<Object>(routeIDs), false) + " and coalesce(SETTLEMENTSTATUS, 0) <> " + SETTLEMENT_COMPLETED
				+ " and ROUTECONTROL_ID in (select IH.ROUTECONTROL_ID from INVOICEHEADER IH where IH.DELTOCUSTOMER_LINK_ID = ?)", customerID);
	}

	public List<RouteControl> getRouteControlsWithPendingTaxationStatus(long plantID) throws ServerArchipelException {
		// TAX_PENDING of PDRouteControlExtraInfo is inlined, so only the plant is bound.
		return rcs("PLANT_ID = ? and ROUTECONTROL_ID in (select RCEI.ROUTECONTROL_ID from ROUTECONTROLEXTRAINFO RCEI where RCEI.TAXSTATUS = "
				+ PDRouteControlExtraInfo.TAX_PENDING + ")", plantID);
	}

	/** The stock room view row of the route on the date (keyed by its route control), or null. */
	public VStockRoomPerRoute getRouteFromVStockRoomPerRoute(long routeID, Date drivingDate) throws ServerArchipelException {
		RouteControl rc = getRouteControlForRouteAndDate(routeID, drivingDate);
		// The view object gets only the route control ID; nothing of the view is read here.
		return rc == null ? null : new VStockRoomPerRoute(rc.getID());
	}

	public DTORouteDeliveryDateInfo getRouteInfoForRouteControl(long routeControlID) throws ServerArchipelException {
		DTORouteDeliveryDateInfo dto = new DTORouteDeliveryDateInfo();
		// With no row the DTO stays empty; a null driver number reads as 0.
		for (Object[] row : DbUtils.queryRows("select DRIVINGDATE, DRIVERNUMBER from ROUTECONTROL where ROUTECONTROL_ID = ?", routeControlID)) {
			dto.setDeliveryDate(DbUtils.asDate(row[0]));
			dto.setDriverNumber(longOf(row[1]));
		}
		return dto;
	}

	/** The truck, driver and date that were edited on the truck load screen. */
	public void updateRouteControlDetails(EditedRouteDTO editedRoute) throws ServerArchipelException {
		// The date arrives as a long and is converted through ABSDateUtils. TRUCKCODE is written,
		// not TRUCK_ID, and the row's user and timestamp are not touched.
		DbUtils.update("update ROUTECONTROL set TRUCKCODE = ?, DRIVERNUMBER = ?, DRIVINGDATE = ? where ROUTECONTROL_ID = ?", editedRoute.getTruckCode(),
				editedRoute.getDriverNumber(), ABSDateUtils.fromLongToDate(editedRoute.getDrivingDate()), editedRoute.getRouteControlID());
	}

	/** The route controls of the date, each with the customer's stop on it (0 when it has none). */
	public List<DTORouteInfoForAssignToRoute> getRoutesForAssignToRoute(long customerID, long deliveryPointID, Date deliveryDate) throws ServerArchipelException {
		List<DTORouteInfoForAssignToRoute> result = new ArrayList<>();
		// The left join gives one row per route control of the date, with stop ID and number 0
		// when the customer's delivery point has no active stop on it. A route control with
		// several such stops gives several rows, and rows are ordered by route code.
		for (Object[] row : DbUtils.queryRows("select R.ROUTE_ID, R.CODE, RC.ROUTECONTROL_ID, S.STOP_ID, S.STOPNUMBER from ROUTECONTROL RC join ROUTE R on R.ROUTE_ID = RC.ROUTE_ID "
				+ "left join STOP S on S.ROUTECONTROL_ID = RC.ROUTECONTROL_ID and S.CUSTOMER_LINK_ID = ? and S.DELIVERYPOINT_ID = ? and S.STATUS in " + PDStop.ACTIVE_STATUSES
				+ " where RC.DRIVINGDATE = ? order by R.CODE", customerID, deliveryPointID, deliveryDate)) {
			DTORouteInfoForAssignToRoute dto = new DTORouteInfoForAssignToRoute();
			dto.setRouteID(longOf(row[0]));
			dto.setRouteCode((String) row[1]);
			dto.setRouteControlID(longOf(row[2]));
			dto.setStopID(longOf(row[3]));
			dto.setStopNumber(intOf(row[4]));
			result.add(dto);
		}
		return result;
	}

	public List<RouteControl> getRoutesForCheckInScreen(SelectionCriteria sc) throws ServerArchipelException {
		List<RouteControl> list = rcsFor(sc, null);
		// A route control without a driving date compares as equal to every other one.
		list.sort((a, b) -> a.getDrivingDate() == null || b.getDrivingDate() == null ? 0 : a.getDrivingDate().compareTo(b.getDrivingDate()));
		return list;
	}

	public List<RouteControl> loadRouteControlChooser(SelectionCriteria sc) throws ServerArchipelException {
		// Same filter and order as getRoutesForCheckInScreen.
		return getRoutesForCheckInScreen(sc);
	}

	/** Whether invoices were generated for the customer on a route control that went to the route assistant and is not settled. */
	public boolean hasCustomerAnUnsettledGeneratedInvoiceOnARouteOnRA(long customerID) throws ServerArchipelException {
		// customerID is bound twice, for the deliver-to and the bill-to customer.
		// INVOICESGENERATED of 2 or more and POCKETPCSTATUS above 0 are the conditions tested.
		return DbUtils.queryLong(0, "select count(*) from INVOICEHEADER IH, ROUTECONTROL RC where RC.ROUTECONTROL_ID = IH.ROUTECONTROL_ID "
				+ "and (IH.DELTOCUSTOMER_LINK_ID = ? or IH.BILLTOCUSTOMER_LINK_ID = ?) and coalesce(RC.SETTLEMENTSTATUS, 0) <> " + SETTLEMENT_COMPLETED
				+ " and RC.INVOICESGENERATED >= 2 and RC.POCKETPCSTATUS > 0", customerID, customerID) > 0;
	}

	/** Marks the route controls as exported to the external route optimization. */
	public void updateAllRouteControlsForExternalRouteOptimization(ArrayList<Long> routeControlIDs) throws ServerArchipelException {
		for (Long id : routeControlIDs) {
			// One update per route control ID.
			updateColumn("ROUTECONTROL", "EXTROUTEOPTEXPORTED", id, "Y");
		}
	}

	public void updateOrdersReview(long routeControlID) throws ServerArchipelException {
		// Updates the extra info row, so a route control without one is not changed.
		DbUtils.update("update ROUTECONTROLEXTRAINFO set ORDERSREVIEW = 'Y' where ROUTECONTROL_ID = ?", routeControlID);
	}

	/**
	 * Recounts the delivery notes of the route control by status (the given one counted as
	 * processed) and sets its packing status, unless it is past packing (3 and up): in packing (1)
	 * while notes are new or in progress, else packed (2); -1 when it has no notes (left as it is).
	 */
	private DTORouteControlPackingStatus recalculatePackingStatus(long routeControlID, long processedNoteID) throws ServerArchipelException {
		DTORouteControlPackingStatus dto = new DTORouteControlPackingStatus();
		int inProgress = 0;
		// The processed note is counted in advance if it belongs to this route control, and left
		// out of the grouped counts below, so its stored status does not matter.
		int processed = (int) DbUtils.queryLong(0, "select count(*) from PACKINGNOTE where PACKINGNOTE_ID = ? and ROUTECONTROL_ID = ?", processedNoteID, routeControlID);
		int packed = 0;
		for (Object[] row : DbUtils.queryRows("select S.CODE, count(*) from PACKINGNOTE PN left join STATUS S on S.STATUS_ID = PN.STATUS_ID "
				+ "where PN.ROUTECONTROL_ID = ? and PN.PACKINGNOTE_ID <> ? group by S.CODE", routeControlID, processedNoteID)) {
			// Status code 30 counts as processed and 40 as packed; any other code, or no status at
			// all, counts as in progress.
			if ("30".equals(row[0])) {
				processed += intOf(row[1]);
			} else if ("40".equals(row[0])) {
				packed += intOf(row[1]);
			} else {
				inProgress += intOf(row[1]);
			}
		}
		dto.setCountStatusInProgress(inProgress);
		dto.setCountStatusProcessed(processed);
		dto.setCountStatusPacked(packed);
		// The stored packing status decides whether a recount may change it at all.
		int current = (int) DbUtils.queryLong(0, "select PACKINGSTATUS from ROUTECONTROL where ROUTECONTROL_ID = ?", routeControlID);
		// For example, current 1 with counts 0 in progress, 2 processed and 3 packed gives 2.
		// Current 3 stays 3 whatever the notes say, and no notes at all give -1.
		int status = current >= 3 ? current : inProgress + processed + packed == 0 ? -1 : inProgress > 0 ? 1 : 2;
		// Written only when it changes and is not -1, so a route control without notes keeps its
		// status.
		if (status != -1 && status != current) {
			updateRouteControlPackingStatus(routeControlID, status);
		}
		dto.setPackingStatusAfterUpdate(status);
		return dto;
	}

	/** Recalculates the packing status of the route control from its delivery notes. */
	public DTORouteControlPackingStatus updateRouteControlPackingStatus(RouteControl routeControl) throws ServerArchipelException {
		// Note ID 0 makes the advance count find nothing unless a note has that ID, so all notes
		// count by their status.
		return routeControl == null ? null : recalculatePackingStatus(routeControl.getID(), 0);
	}

	public void updatePackingStatusAfterPNProcessing(ArrayList<Long> routeControlIDs, long packingNoteID) throws ServerArchipelException {
		// Each route control is recounted with the same processed note.
		for (Long id : routeControlIDs) {
			recalculatePackingStatus(id, packingNoteID);
		}
	}

	/** Recalculates the packing status of the route controls of the reduced delivery notes. */
	public void updatePackingStatusAfterPNReduce(ArrayList<Long> packingNoteIDs) throws ServerArchipelException {
		if (packingNoteIDs == null || packingNoteIDs.isEmpty()) {
			return;
		}
		// Each route control of the notes is recounted once; notes without one are skipped.
		for (Long id : DbUtils.queryLongs("select distinct ROUTECONTROL_ID from PACKINGNOTE where ROUTECONTROL_ID is not null and "
				+ getEquivalentINStatement("PACKINGNOTE_ID", new ArrayList<Object>(packingNoteIDs), false))) {
			recalculatePackingStatus(id, 0);
		}
	}

	/**
	 * After a stop was moved in or out, cancelled or reactivated: recalculates the packing status of
	 * its route control; a reactivated stop makes a packed route control in packing again.
	 */
	public void updatePackingStatusForRouteControlAfterMovedIN_OUT_CANCEL_Stop(RouteControl routeControl, boolean reactivated) throws ServerArchipelException {
		if (routeControl == null) {
			return;
		}
		// The recount must come first; running the reactivation update before it would let a
		// recount to 2 undo it.
		updateRouteControlPackingStatus(routeControl);
		if (reactivated) {
			// Only a packed route control (2) goes back to 1; other statuses stay.
			DbUtils.update("update ROUTECONTROL set PACKINGSTATUS = 1 where ROUTECONTROL_ID = ? and PACKINGSTATUS = 2", routeControl.getID());
		}
	}

	public void updateStatusOfRouteControlAfterProcessingNote(PackingNote packingNote) throws ServerArchipelException {
		// Waits for the lock instead of failing.
		updateStatusOfRouteControlAfterProcessingNote(packingNote, false);
	}

	/** Recalculates the packing status of the note's route control, locking it first (failing at once when asked). */
	public void updateStatusOfRouteControlAfterProcessingNote(PackingNote packingNote, boolean throwLockedException) throws ServerArchipelException {
		if (packingNote.getRouteControl() == null) {
			return;
		}
		long routeControlID = packingNote.getRouteControl().getID();
		// Locking before the recount stops two note updates from counting and writing the status
		// at the same time. NOWAIT makes a held lock fail at once instead of waiting.
		lockRouteControl(routeControlID, throwLockedException ? "NOWAIT" : null);
		recalculatePackingStatus(routeControlID, packingNote.getID());
	}

	/** Resets the invoice generation of the route control (and the object) after its invoices were cancelled. */
	public void updateRouteControlAfterCancelInvoice(RouteControl routeControl) throws ServerArchipelException {
		// The database is updated first, then the object is set to match it.
		DbUtils.update("update ROUTECONTROL set INVOICESGENERATED = 0, SOILTICKETSPRINTED = 'N', ROUTELISTPRINTED = 'N' where ROUTECONTROL_ID = ?", routeControl.getID());
		routeControl.setInvoicesGenStatus(0);
		routeControl.setSoilTicketPrinted(false);
		routeControl.setRouteListPrinted(false);
	}

	/** A reopened truck goes back to the route assistant: the route control is no longer imported. */
	public void updateRouteControlForReopenTruck(long routeControlID) throws ServerArchipelException {
		// Only an imported route control (2) is set back to 1; other statuses stay.
		DbUtils.update("update ROUTECONTROL set POCKETPCSTATUS = 1 where ROUTECONTROL_ID = ? and POCKETPCSTATUS = " + POCKETPC_IMPORTED, routeControlID);
	}

	public void updateRouteControlSortingStatus(List<Long> routeControlIDs, int sortingStatus) throws ServerArchipelException {
		for (Long id : routeControlIDs) {
			// One update per route control ID.
			updateColumn("ROUTECONTROL", "SORTINGSTATUS", id, Integer.valueOf(sortingStatus));
		}
	}

	/** Locks the route control for the session's user at a workstation, or frees it. */
	public void updateRouteControlWorkstationLock(long routeControlID, boolean unlock) throws ServerArchipelException {
		// unlock writes NULL; otherwise the session user's ID is written.
		DbUtils.update("update ROUTECONTROL set WORKSTATIONLOCKUSER_ID = ? where ROUTECONTROL_ID = ?", unlock ? null : Long.valueOf(getSysUserID()), routeControlID);
	}

	/** Sets the settlement status, giving up (with an error) when the row stays locked beyond the query timeout. */
	public void updateSettlementStatusWithTimeout(long routeControlID, int settlementStatus) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			stmt = Transaction.getConnection().prepareStatement("update ROUTECONTROL set SETTLEMENTSTATUS = ? where ROUTECONTROL_ID = ?");
			// QUERY_TIMEOUT is in seconds, as JDBC setQueryTimeout takes it. A wait beyond it
			// raises an SQLException, which ExceptionHandlerServer handles.
			stmt.setQueryTimeout(QUERY_TIMEOUT);
			stmt.setInt(1, settlementStatus);
			stmt.setLong(2, routeControlID);
			stmt.executeUpdate();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/** Whether a sales order delivery note of the customer is on the route control. */
	public boolean hasSalesNote(long routeControlID, long customerID) throws ServerArchipelException {
		return DbUtils.queryLong(0, "select count(*) from PACKINGNOTE where ROUTECONTROL_ID = ? and CUSTOMER_ID = ? and ORIGIN in (11, 12, 13)", routeControlID, customerID) > 0;
	}

	/**
	 * The route control of the same route one week (two weeks when twoWeekly) before the route control; -1 if there is none.
	 * byOriginalDrivingDate compares the original driving dates (else the driving dates), exactDay asks for exactly that day
	 * (else the latest control of that week), sameRoute for the same route (else any route of the plant with the route's number).
	 */
	public long getRouteControlForPreviousWeek(long routeControlID, boolean byOriginalDrivingDate, boolean exactDay, boolean sameRoute, boolean twoWeekly)
			throws ServerArchipelException {
		// Each %s becomes the alias of one side, P for the candidate and RC for the given route
		// control. nvl falls back to DRIVINGDATE when the original date is null.
		String dateColumn = byOriginalDrivingDate ? "nvl(%s.ORIGINALDRIVINGDATE, %s.DRIVINGDATE)" : "%s.DRIVINGDATE";
		String prevDate = String.format(dateColumn, "P", "P");
		String refDate = String.format(dateColumn, "RC", "RC") + " - " + (twoWeekly ? 14 : 7);
		// Other routes qualify when they are in the same plant and carry the same route number.
		String route = sameRoute ? "P.ROUTE_ID = RC.ROUTE_ID"
				: "P.ROUTE_ID in (select R2.ROUTE_ID from ROUTE R1, ROUTE R2 where R1.ROUTE_ID = RC.ROUTE_ID and R2.PLANT_ID = R1.PLANT_ID and R2.ROUTENUMBER = R1.ROUTENUMBER)";
		// The window is the day itself, or the seven days ending on it. For example, a weekly
		// route control on day 15 gives refDate day 8, and P's date must be after day 1 and up to
		// day 8, so days 2 to 8. With twoWeekly, a route control on day 22 gives the same days 2
		// to 8.
		String day = exactDay ? prevDate + " = " + refDate : prevDate + " > " + refDate + " - 7 and " + prevDate + " <= " + refDate;
		// The route control itself is excluded. The latest date comes first, and ties go to the
		// higher ID.
		List<Object[]> rows = DbUtils.queryRows("select P.ROUTECONTROL_ID from ROUTECONTROL P, ROUTECONTROL RC where RC.ROUTECONTROL_ID = ? and P.ROUTECONTROL_ID <> RC.ROUTECONTROL_ID and "
				+ route + " and " + day + " order by " + prevDate + " desc, P.ROUTECONTROL_ID desc", routeControlID);
		// -1 means no earlier route control was found.
		return rows.isEmpty() ? -1 : ((Number) rows.get(0)[0]).longValue();
	}
}
