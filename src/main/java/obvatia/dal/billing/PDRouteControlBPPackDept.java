/*
 * Maps the bulk-packing progress of a route control between RouteControlBPPackDept objects and
 * ROUTECONTROLBPPACKDEPT, where each row ties a route control and a customer to a department, a
 * numeric packing status and a start time. The constructor sets the SQL texts the base class uses.
 * Reads share one column order across getCollectionWhere and readDataIntoObject, and createOrStore
 * binds that order for inserts and moves the ID to the end for updates. Two helpers answer
 * questions about a single route control: the list of its rows, and whether any row has a status
 * above zero.
 */
package obvatia.dal.billing;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.RouteControlBPPackDept;
import obvatia.bl.customer.Customer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Repository;

/**
 * Persists RouteControlBPPackDept objects in ROUTECONTROLBPPACKDEPT.
 */
@Repository
public class PDRouteControlBPPackDept extends PersistenceDelegate<RouteControlBPPackDept> {

	public PDRouteControlBPPackDept() {
		TABLENAME = "ROUTECONTROLBPPACKDEPT";
		TABLENAME_ID = "ROUTECONTROLBPPACKDEPT_ID";
		// After the ID, this is the order readDataIntoObject reads and createOrStore binds on
		// insert, eight columns to match getParams(8).
		TABLE_FIELDS = "ROUTECONTROLBPPACKDEPT_ID, ROUTECONTROL_ID, CUSTOMER_ID, DEPARTMENT, PACKINGSTATUS, STARTTIMESTAMP, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into ROUTECONTROLBPPACKDEPT (" + TABLE_FIELDS + ") values (" + getParams(8) + ")";
		// The ID comes last to fill the where marker, matching the final bind in createOrStore.
		STORE = "update ROUTECONTROLBPPACKDEPT set ROUTECONTROL_ID = ?, CUSTOMER_ID = ?, DEPARTMENT = ?, PACKINGSTATUS = ?, STARTTIMESTAMP = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where ROUTECONTROLBPPACKDEPT_ID = ?";
		LOAD = "select " + TABLE_FIELDS + " from ROUTECONTROLBPPACKDEPT where ROUTECONTROLBPPACKDEPT_ID = ?";
		REMOVE = "delete from ROUTECONTROLBPPACKDEPT where ROUTECONTROLBPPACKDEPT_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from ROUTECONTROLBPPACKDEPT where ROUTECONTROLBPPACKDEPT_ID = ? for update";
	}

	@Override
	public List<RouteControlBPPackDept> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// A blank where clause is treated as none, so every row comes back.
		String where = sc == null ? null : getSQLWhere(sc);
		return getCollectionWhere(where == null || where.isBlank() ? null : where, sc);
	}

	/** The rows that match the where clause (null: all), its markers bound from the criteria. */
	protected List<RouteControlBPPackDept> getCollectionWhere(String sqlWhere, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<RouteControlBPPackDept> al = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Ordering by ID keeps results stable across calls, lowest ID first.
			String sql = "select " + TABLE_FIELDS + " from ROUTECONTROLBPPACKDEPT" + (sqlWhere != null ? " where " + sqlWhere : "") + " order by ROUTECONTROLBPPACKDEPT_ID";
			stmt = Transaction.getConnection().prepareStatement(sql);
			// Params passed by a caller, as getAllBulkPackingStatusForRouteControl does, are bound
			// instead of the criteria markers.
			if (params.length > 0) {
				DbUtils.bind(stmt, params);
			} else if (sqlWhere != null && sc != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				// Column 1 is the ID, so the other fields are read from index 2.
				RouteControlBPPackDept obj = new RouteControlBPPackDept(rs.getLong(1));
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

	@Override
	public int readDataIntoObject(ResultSet rs, RouteControlBPPackDept obj, int idx) throws SQLException {
		{ long refID = rs.getLong(idx++); obj.setRouteControl(rs.wasNull() ? null : new RouteControl(refID)); }
		{ long refID = rs.getLong(idx++); obj.setCustomer(rs.wasNull() ? null : new Customer(refID)); }
		// The two reference columns above become null objects on SQL null, checked with wasNull
		// because getLong gives 0 for null.
		obj.setDepartment(rs.getString(idx++));
		// getInt gives 0 for a null status, and bulkPackingStarted also counts that as not
		// started.
		obj.setPackingStatus(rs.getInt(idx++));
		obj.setStartTimestamp(rs.getTimestamp(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		// Returns idx advanced by seven, the next unread column.
		return idx;
	}

	@Override
	public int readDataIntoObject(ResultSet rs, RouteControlBPPackDept obj, int idx, boolean loadAll) throws SQLException {
		// loadAll is ignored because there are no deeper columns to load.
		return readDataIntoObject(rs, obj, idx);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, RouteControlBPPackDept obj) throws Exception {
		ResultSet rs = null;
		try {
			// stmt is expected to be the LOAD statement, with the ID as its only marker.
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// A missing row throws an SQLException with vendor code 1403.
				throw new SQLException("", "", 1403);
			}
			readDataIntoObject(rs, obj, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * Binds in CREATE order when createOperation is true and in STORE order otherwise, then copies
	 * the caller's user ID and the write time onto the object once the statement has run.
	 */
	private long createOrStore(PreparedStatement stmt, RouteControlBPPackDept obj, long sysUserID, boolean createOperation) throws Exception {
		int idx = 1;
		if (createOperation) {
			// Only an ID of zero or less draws the table's next ID; a positive ID is inserted
			// unchanged.
			if (obj.getID() <= 0) {
				obj.setID(getTableNextID(Transaction.getConnection(), "ROUTECONTROLBPPACKDEPT"));
			}
			stmt.setLong(idx++, obj.getID());
		}
		if (obj.getRouteControl() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getRouteControl().getID());
		}
		// A row without a customer stores NULL, which readDataIntoObject reads back as a null
		// customer.
		if (obj.getCustomer() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getCustomer().getID());
		}
		stmt.setString(idx++, obj.getDepartment());
		stmt.setInt(idx++, obj.getPackingStatus());
		stmt.setTimestamp(idx++, obj.getStartTimestamp());
		stmt.setLong(idx++, sysUserID);
		// The same value goes to the row and to the object.
		Timestamp now = Timestamp.valueOf(java.time.LocalDateTime.now());
		stmt.setTimestamp(idx++, now);
		if (!createOperation) {
			stmt.setLong(idx++, obj.getID());
		}
		int rows = stmt.executeUpdate();
		// An update that matches no row throws with code 1403 rather than passing silently;
		// inserts are not checked.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", 1403);
		}
		obj.setSystemUserID(sysUserID);
		obj.setTimestamp(now);
		return obj.getID();
	}

	@Override
	public long create(PreparedStatement stmt, RouteControlBPPackDept obj, long sysUserID) throws Exception {
		return createOrStore(stmt, obj, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, RouteControlBPPackDept obj, long sysUserID) throws Exception {
		createOrStore(stmt, obj, sysUserID, false);
	}

	@Override
	public String getDBColumnByProperty(String property) {
		switch (property) {
			case "ID": return "ROUTECONTROLBPPACKDEPT_ID";
			case "routeControl": return "ROUTECONTROL_ID";
			case "customer": return "CUSTOMER_ID";
			case "department": return "DEPARTMENT";
			case "packingStatus": return "PACKINGSTATUS";
			case "startTimestamp": return "STARTTIMESTAMP";
			default: return null;
		}
	}

	/**
	 * Every row of the route control in ID order, or an empty list when it has none.
	 */
	public List<RouteControlBPPackDept> getAllBulkPackingStatusForRouteControl(long routeControlID) throws ServerArchipelException {
		return getCollectionWhere("ROUTECONTROL_ID = ?", null, routeControlID);
	}

	/** Whether bulk packing of any department of the route control has started. */
	public boolean bulkPackingStarted(long routeControlID) throws ServerArchipelException {
		// A status of 0 or NULL does not count, so for example rows with statuses 0 and 2 give a
		// count of 1, which means started.
		return DbUtils.queryLong(0, "select count(*) from ROUTECONTROLBPPACKDEPT where ROUTECONTROL_ID = ? and PACKINGSTATUS > 0", routeControlID) > 0;
	}

}
