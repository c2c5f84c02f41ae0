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
import java.util.List;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.RouteControlExtraInfo;
import obvatia.bl.customer.Day;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Truck;
import obvatia.bl.plant.Employee;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.DTONumber;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Repository;

/**
 * Persists RouteControl objects in ROUTECONTROL.
 */
@Repository
public class PDRouteControl extends PersistenceDelegate<RouteControl> {

	public PDRouteControl() {
		TABLENAME = "ROUTECONTROL";
		TABLENAME_ID = "ROUTECONTROL_ID";
		TABLE_FIELDS = "ROUTECONTROL_ID, CODE, DRIVINGDATE, ORIGINALDRIVINGDATE, RETURNDATE, RETURNTIME, STARTTIME, BULKPUTUPFIRSTTIMESTAMP, BULKPUTUPROUTECOMPLETED, PACKINGDEADLINE, PACKINGDAY_ID, ROUTE_ID, DTOPLANT_ID, TRUCK_ID, DRIVER_ID, ROUTECONTROLEXTRAINFO_ID, PACKINGSTATUS, SOILCOUNTSTATUS, SETTLEMENTSTATUS, INVOICESGENSTATUS, POCKETPCSTATUS, ROUTELISTPRINTED, SOILTICKETPRINTED, OVERAGEAMOUNT, VOUCHERAMOUNT, TOTALCASHCOLLECTED, TOTALCHARGECOLLECTIONS, TOTALCHARGEMINUSADJ, TOTALCHARGEPAYTHISAMNT, TOTALCHARGEPLUSADJ, TOTALCHARGEPREBILLED, TOTALCHARGEUNDELIVERED, TOTALCODDELAYED, TOTALCODMINUSADJ, TOTALCODPAYTHISAMNT, TOTALCODPLUSADJ, TOTALCODPREBILLED, TOTALCODUNDELIVERED, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into ROUTECONTROL (" + TABLE_FIELDS + ") values (" + getParams(40) + ")";
		STORE = "update ROUTECONTROL set CODE = ?, DRIVINGDATE = ?, ORIGINALDRIVINGDATE = ?, RETURNDATE = ?, RETURNTIME = ?, STARTTIME = ?, BULKPUTUPFIRSTTIMESTAMP = ?, BULKPUTUPROUTECOMPLETED = ?, PACKINGDEADLINE = ?, PACKINGDAY_ID = ?, ROUTE_ID = ?, DTOPLANT_ID = ?, TRUCK_ID = ?, DRIVER_ID = ?, ROUTECONTROLEXTRAINFO_ID = ?, PACKINGSTATUS = ?, SOILCOUNTSTATUS = ?, SETTLEMENTSTATUS = ?, INVOICESGENSTATUS = ?, POCKETPCSTATUS = ?, ROUTELISTPRINTED = ?, SOILTICKETPRINTED = ?, OVERAGEAMOUNT = ?, VOUCHERAMOUNT = ?, TOTALCASHCOLLECTED = ?, TOTALCHARGECOLLECTIONS = ?, TOTALCHARGEMINUSADJ = ?, TOTALCHARGEPAYTHISAMNT = ?, TOTALCHARGEPLUSADJ = ?, TOTALCHARGEPREBILLED = ?, TOTALCHARGEUNDELIVERED = ?, TOTALCODDELAYED = ?, TOTALCODMINUSADJ = ?, TOTALCODPAYTHISAMNT = ?, TOTALCODPLUSADJ = ?, TOTALCODPREBILLED = ?, TOTALCODUNDELIVERED = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where ROUTECONTROL_ID = ?";
		LOAD = "select " + TABLE_FIELDS + " from ROUTECONTROL where ROUTECONTROL_ID = ?";
		REMOVE = "delete from ROUTECONTROL where ROUTECONTROL_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from ROUTECONTROL where ROUTECONTROL_ID = ? for update";
	}

	@Override
	public List<RouteControl> getCollection(SelectionCriteria sc) throws ServerArchipelException {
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
			if (sqlWhere != null && sc != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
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
		obj.setBulkPutUpRouteCompleted("Y".equals(rs.getString(idx++)));
		obj.setPackingDeadline(rs.getTime(idx++));
		long packingDayID = rs.getLong(idx++);
		obj.setPackingDay(rs.wasNull() ? null : new Day(packingDayID));
		long routeID = rs.getLong(idx++);
		obj.setRoute(rs.wasNull() ? null : new Route(routeID));
		long DTOPlantID = rs.getLong(idx++);
		obj.setDTOPlant(rs.wasNull() ? null : new DTONumber(DTOPlantID));
		long truckID = rs.getLong(idx++);
		obj.setTruck(rs.wasNull() ? null : new Truck(truckID));
		long driverID = rs.getLong(idx++);
		obj.setDriver(rs.wasNull() ? null : new Employee(driverID));
		long routeControlExtraInfoID = rs.getLong(idx++);
		obj.setRouteControlExtraInfo(rs.wasNull() ? null : new RouteControlExtraInfo(routeControlExtraInfoID));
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
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	@Override
	public int readDataIntoObject(ResultSet rs, RouteControl obj, int idx, boolean loadAll) throws SQLException {
		return readDataIntoObject(rs, obj, idx);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, RouteControl obj) throws Exception {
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
		if (obj.getDTOPlant() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getDTOPlant().getID());
		}
		if (obj.getTruck() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getTruck().getID());
		}
		if (obj.getDriver() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getDriver().getID());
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
		stmt.setLong(idx++, sysUserID);
		Timestamp now = Timestamp.valueOf(LocalDateTime.now());
		stmt.setTimestamp(idx++, now);
		if (!createOperation) {
			stmt.setLong(idx++, obj.getID());
		}
		int rows = stmt.executeUpdate();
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
		switch (property) {
			case "ID": return "ROUTECONTROL_ID";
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
			case "DTOPlant": return "DTOPLANT_ID";
			case "truck": return "TRUCK_ID";
			case "driver": return "DRIVER_ID";
			case "routeControlExtraInfo": return "ROUTECONTROLEXTRAINFO_ID";
			case "packingstatus": return "PACKINGSTATUS";
			case "soilcountstatus": return "SOILCOUNTSTATUS";
			case "settlementstatus": return "SETTLEMENTSTATUS";
			case "invoicesGenStatus": return "INVOICESGENSTATUS";
			case "pocketPCStatus": return "POCKETPCSTATUS";
			case "routeListPrinted": return "ROUTELISTPRINTED";
			case "soilTicketPrinted": return "SOILTICKETPRINTED";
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
			default: return null;
		}
	}

	/** Settlement status of a settled (completed) route control. */
	public static final int SETTLEMENT_COMPLETED = 3;

	/** The route control of the route on the driving date, or null. */
	public RouteControl getRouteControlForRouteAndDate(long routeID, Date drivingDate) throws ServerArchipelException {
		return getRouteControlForRouteAndDate(routeID, drivingDate, false);
	}

	/** The route control of the route on the driving date (not a settled one, if asked), or null. */
	public RouteControl getRouteControlForRouteAndDate(long routeID, Date drivingDate, boolean excludeCompletedRouteControl) throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("ROUTE_ID", 1, routeID, 9);
		sc.addCondition("DRIVINGDATE", 1, drivingDate, 9);
		String where = getSQLWhere(sc) + (excludeCompletedRouteControl ? " and (SETTLEMENTSTATUS is null or SETTLEMENTSTATUS <> " + SETTLEMENT_COMPLETED + ")" : "");
		List<RouteControl> list = getCollectionWhere(where, sc);
		return list.isEmpty() ? null : list.get(0);
	}

	/** The route controls with the given IDs. */
	public List<RouteControl> getRouteControls(List<? extends Object> routeControlIDs) throws ServerArchipelException {
		if (routeControlIDs == null || routeControlIDs.isEmpty()) {
			return new ArrayList<>();
		}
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
			stmt = Transaction.getConnection().prepareStatement("select ROUTECONTROL_ID from ROUTECONTROL where ROUTECONTROL_ID = ? for update"
					+ (waitForLock == null ? "" : " " + waitForLock));
			stmt.setLong(1, routeControlID);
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
			stmt = Transaction.getConnection().prepareStatement("update ROUTECONTROL set SETTLEMENTSTATUS = case when ? = -1 then SETTLEMENTSTATUS else ? end, "
					+ "SETTLEMENTORIGIN = ?, SETTLEMENTUSER_ID = ?, SETTLEMENTTIMESTAMP = ? where ROUTECONTROL_ID = ?");
			Timestamp now = Timestamp.valueOf(LocalDateTime.now());
			for (Long id : routeControlIDs) {
				stmt.setInt(1, settlementStatus);
				stmt.setInt(2, settlementStatus);
				stmt.setInt(3, settlementOrigin);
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

	private Object selectColumn(String column, long routeControlID) throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("ROUTECONTROL_ID", 1, routeControlID, 9);
		return selectOneColumnGeneric("select " + column + " from ROUTECONTROL where 0 = 0", sc);
	}

	/** The settlement status as stored now (re-read from the database). */
	public int getUpdatedSettlementStatus(long routeControlID) throws ServerArchipelException {
		Object status = selectColumn("SETTLEMENTSTATUS", routeControlID);
		return status == null ? 0 : ((Number) status).intValue();
	}

	public boolean isRouteControlSettled(long routeControlID) throws ServerArchipelException {
		return getUpdatedSettlementStatus(routeControlID) == SETTLEMENT_COMPLETED;
	}

	/** Whether the route control is settled; the web check-in sees a route in settlement (2) as settled too. */
	public boolean isRouteControlSettledForWebX(long routeControlID) throws ServerArchipelException {
		int status = getUpdatedSettlementStatus(routeControlID);
		return status == SETTLEMENT_COMPLETED || status == 2;
	}

	public long getDriverNumber(long routeControlID) throws ServerArchipelException {
		Object nr = selectColumn("DRIVERNUMBER", routeControlID);
		return nr == null ? 0 : ((Number) nr).longValue();
	}

	public Date getDrivingDate(long routeControlID) throws ServerArchipelException {
		Object date = selectColumn("DRIVINGDATE", routeControlID);
		return date == null ? null : new Date(((java.util.Date) date).getTime());
	}

	public void updateRouteControlPackingStatus(long routeControlID, int packingStatus) throws ServerArchipelException {
		updateColumn("ROUTECONTROL", "PACKINGSTATUS", routeControlID, Integer.valueOf(packingStatus));
	}

	/** Marks whether the container usage report of the route control is still to be e-mailed. */
	public void updateEmailCNTUsageRpt(long routeControlID, boolean toBeSent) throws ServerArchipelException {
		updateColumn("ROUTECONTROL", "EMAILCNTUSAGERPT", routeControlID, toBeSent ? "Y" : "N");
	}

	/** The first route control after the date of the route with the given code, or null. */
	public RouteControl getNextRouteControlByCode(String routeCode, Date drivingDate) throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("CODE", 1, routeCode, 9);
		sc.addCondition("DRIVINGDATE", 1, drivingDate, 9);
		List<RouteControl> list = getCollectionWhere("ROUTE_ID in (select R.ROUTE_ID from ROUTE R where R.CODE = ?) and DRIVINGDATE > ?", sc);
		RouteControl next = null;
		for (RouteControl rc : list) {
			if (next == null || rc.getDrivingDate().before(next.getDrivingDate())) {
				next = rc;
			}
		}
		return next;
	}

	/** The route controls on the date of the routes whose numbers lie in the range. */
	public List<RouteControl> getRouteControlsForRouteRangeAndDate(long minRouteNo, long maxRouteNo, Date drivingDate) throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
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
		for (RouteControl rc : getCollectionWhere("ROUTECONTROL_ID in (select S.ROUTECONTROL_ID from STOP S where S.CUSTOMER_LINK_ID = ? and S.STATUS in (1, 2))", sc)) {
			if (rc.getDrivingDate() != null && !dates.contains(rc.getDrivingDate())) {
				dates.add(rc.getDrivingDate());
			}
		}
		dates.sort(null);
		return dates;
	}
}
