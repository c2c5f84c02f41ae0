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
import java.util.List;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.garment.ReasonCode;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Repository;

/**
 * Persists Stop objects in STOP.
 */
@Repository
public class PDStop extends PersistenceDelegate<Stop> {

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
		return getCollectionWhere(getSQLWhere(sc), sc);
	}

	/** The rows that match the where clause (null: all), its markers bound from the criteria. */
	protected List<Stop> getCollectionWhere(String sqlWhere, SelectionCriteria sc) throws ServerArchipelException {
		List<Stop> al = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sql = "select " + TABLE_FIELDS + " from STOP" + (sqlWhere != null ? " where " + sqlWhere : "") + " order by STOP_ID";
			stmt = Transaction.getConnection().prepareStatement(sql);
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
		obj.setHasContact("Y".equals(rs.getString(idx++)));
		obj.setArrivalTime(rs.getTime(idx++));
		obj.setDepartureTime(rs.getTime(idx++));
		obj.setContainerNumber(rs.getString(idx++));
		obj.setRouteListInstructions(rs.getString(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	@Override
	public int readDataIntoObject(ResultSet rs, Stop obj, int idx, boolean loadAll) throws SQLException {
		return readDataIntoObject(rs, obj, idx);
	}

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

	private long createOrStore(PreparedStatement stmt, Stop obj, long sysUserID, boolean createOperation) throws Exception {
		int idx = 1;
		if (createOperation) {
			if (obj.getID() <= 0) {
				obj.setID(getTableNextID(Transaction.getConnection(), "STOP"));
			}
			stmt.setLong(idx++, obj.getID());
		}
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
		stmt.setString(idx++, obj.isHasContact() ? "Y" : "N");
		stmt.setTime(idx++, obj.getArrivalTime());
		stmt.setTime(idx++, obj.getDepartureTime());
		stmt.setString(idx++, obj.getContainerNumber());
		stmt.setString(idx++, obj.getRouteListInstructions());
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
			default: return null;
		}
	}

	/** Stop statuses: 0 normal, 1 cancelled, 2 moved out, 3 moved in; normal and moved in stops are visited. */
	public static final String ACTIVE_STATUSES = "(0, 3)";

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
		List<Stop> stops = getStops("CUSTOMER_LINK_ID = ? and STATUS in " + ACTIVE_STATUSES
				+ (checkRouteStop ? " and ROUTESTOP_ID is not null" : "")
				+ " and ROUTECONTROL_ID in (select RC.ROUTECONTROL_ID from ROUTECONTROL RC where RC.DRIVINGDATE = ?)", customerID, drivingDate);
		return stops.isEmpty() ? null : stops.get(0);
	}

	/** The active stop of the customer (and delivery point, when one is given) on the route control, or null. */
	public Stop getStopForCustomerAndRouteControl(long customerID, long routeControlID, long deliveryPointID) throws ServerArchipelException {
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

	public boolean existsActiveStop(long stopID) throws ServerArchipelException {
		return !getStops("STOP_ID = ? and STATUS in " + ACTIVE_STATUSES, stopID).isEmpty();
	}

	/** The number of active stops of the customer (and delivery point) on the route on the date. */
	public long getActiveStop(long routeID, Date drivingDate, long customerID, long deliveryPointID) throws ServerArchipelException {
		String where = "CUSTOMER_LINK_ID = ? and STATUS in " + ACTIVE_STATUSES
				+ " and ROUTECONTROL_ID in (select RC.ROUTECONTROL_ID from ROUTECONTROL RC where RC.ROUTE_ID = ? and RC.DRIVINGDATE = ?)";
		return deliveryPointID > 0
				? getStops(where + " and DELIVERYPOINT_ID = ?", customerID, routeID, drivingDate, deliveryPointID).size()
				: getStops(where, customerID, routeID, drivingDate).size();
	}

	/** The stop that was moved to the given stop (its move-to stop is the given one), or null. */
	public Stop getMoveOutStop(long stopID) throws ServerArchipelException {
		List<Stop> stops = getStops("MOVETOSTOP_ID = ?", stopID);
		return stops.isEmpty() ? null : stops.get(0);
	}

	/** The stop with its customer and route control. */
	public Stop getCustomerForStop(long stopID) throws ServerArchipelException {
		List<Stop> stops = getStops("STOP_ID = ?", stopID);
		return stops.isEmpty() ? null : stops.get(0);
	}

	public boolean existsMovedStopsForRouteControl(long routeControlID) throws ServerArchipelException {
		return !getStops("ROUTECONTROL_ID = ? and STATUS in (2, 3)", routeControlID).isEmpty();
	}

	public void updateStopsStatus(List<Stop> stops, int status) throws ServerArchipelException {
		for (Stop stop : stops) {
			updateColumn("STOP", "STATUS", stop.getID(), Integer.valueOf(status));
			stop.setStatus(status);
		}
	}

	public void removeStops(List<Stop> stops) throws ServerArchipelException {
		for (Stop stop : stops) {
			remove(stop.getID());
		}
	}
}
