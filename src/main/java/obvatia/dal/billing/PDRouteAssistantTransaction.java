/*
 * Maps route assistant transactions between RouteAssistantTransaction objects and
 * ROUTEASSISTANTTRANSACTION rows. It uses the constructor's statements, readDataIntoObject for
 * reads from column 2 and createOrStore for writes in the same column order. Route stop, route and
 * customer are kept as references holding only their IDs. Further methods change transaction
 * statuses in place, and load route stops in full through the PDRouteStop bean obtained from Main.
 */
package obvatia.dal.billing;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import obvatia.bl.Main;
import obvatia.bl.billing.RouteAssistantTransaction;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.delivery.PDRouteStop;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Repository;

/**
 * Persists RouteAssistantTransaction objects in ROUTEASSISTANTTRANSACTION.
 */
@Repository
public class PDRouteAssistantTransaction extends PersistenceDelegate<RouteAssistantTransaction> {

	/**
	 * Ten columns, ID first. STORE repeats them without the ID, which moves to the where clause;
	 * readDataIntoObject and createOrStore follow this same order.
	 */
	public PDRouteAssistantTransaction() {
		TABLENAME = "ROUTEASSISTANTTRANSACTION";
		TABLENAME_ID = "ROUTEASSISTANTTRANSACTION_ID";
		TABLE_FIELDS = "ROUTEASSISTANTTRANSACTION_ID, ROUTESTOP_ID, ROUTE_ID, CUSTOMER_ID, TRANSACTIONTYPE, STATUS, REQUESTDATE, REMARK, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into ROUTEASSISTANTTRANSACTION (" + TABLE_FIELDS + ") values (" + getParams(10) + ")";
		STORE = "update ROUTEASSISTANTTRANSACTION set ROUTESTOP_ID = ?, ROUTE_ID = ?, CUSTOMER_ID = ?, TRANSACTIONTYPE = ?, STATUS = ?, REQUESTDATE = ?, REMARK = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where ROUTEASSISTANTTRANSACTION_ID = ?";
		LOAD = "select " + TABLE_FIELDS + " from ROUTEASSISTANTTRANSACTION where ROUTEASSISTANTTRANSACTION_ID = ?";
		REMOVE = "delete from ROUTEASSISTANTTRANSACTION where ROUTEASSISTANTTRANSACTION_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from ROUTEASSISTANTTRANSACTION where ROUTEASSISTANTTRANSACTION_ID = ? for update";
	}

	@Override
	public List<RouteAssistantTransaction> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// A null criteria or a blank clause becomes null, so the query has no where and binds
		// nothing.
		String where = sc == null ? null : getSQLWhere(sc);
		return getCollectionWhere(where == null || where.isBlank() ? null : where, sc);
	}

	/** The rows that match the where clause (null: all), its markers bound from the criteria. */
	protected List<RouteAssistantTransaction> getCollectionWhere(String sqlWhere, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<RouteAssistantTransaction> al = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sql = "select " + TABLE_FIELDS + " from ROUTEASSISTANTTRANSACTION" + (sqlWhere != null ? " where " + sqlWhere : "") + " order by ROUTEASSISTANTTRANSACTION_ID";
			stmt = Transaction.getConnection().prepareStatement(sql);
			// Explicit params are bound instead of the criteria's values whenever any are given.
			if (params.length > 0) {
				DbUtils.bind(stmt, params);
			} else if (sqlWhere != null && sc != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				// Column 1 is the ID; the data columns start at 2.
				RouteAssistantTransaction obj = new RouteAssistantTransaction(rs.getLong(1));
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

	/**
	 * A null reference column gives a null reference, because wasNull is tested after each
	 * getLong. Primitive columns read a null as 0. Returns idx + 9.
	 */
	@Override
	public int readDataIntoObject(ResultSet rs, RouteAssistantTransaction obj, int idx) throws SQLException {
		{ long refID = rs.getLong(idx++); obj.setRouteStop(rs.wasNull() ? null : new RouteStop(refID)); }
		{ long refID = rs.getLong(idx++); obj.setRoute(rs.wasNull() ? null : new Route(refID)); }
		{ long refID = rs.getLong(idx++); obj.setCustomer(rs.wasNull() ? null : new Customer(refID)); }
		obj.setTransactionType(rs.getInt(idx++));
		obj.setStatus(rs.getInt(idx++));
		// requestDate comes back as a java.sql.Date, the type createOrStore converts to when
		// writing.
		obj.setRequestDate(rs.getDate(idx++));
		obj.setRemark(rs.getString(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	@Override
	public int readDataIntoObject(ResultSet rs, RouteAssistantTransaction obj, int idx, boolean loadAll) throws SQLException {
		return readDataIntoObject(rs, obj, idx);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, RouteAssistantTransaction obj) throws Exception {
		ResultSet rs = null;
		try {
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
	 * Binds CREATE's markers with the ID first, or STORE's with the ID last, in TABLE_FIELDS
	 * order. Before an insert, an ID of 0 or less gets the next table ID. Null references are
	 * written as SQL NULL of type NUMERIC.
	 */
	private long createOrStore(PreparedStatement stmt, RouteAssistantTransaction obj, long sysUserID, boolean createOperation) throws Exception {
		int idx = 1;
		if (createOperation) {
			if (obj.getID() <= 0) {
				obj.setID(getTableNextID(Transaction.getConnection(), "ROUTEASSISTANTTRANSACTION"));
			}
			stmt.setLong(idx++, obj.getID());
		}
		if (obj.getRouteStop() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getRouteStop().getID());
		}
		if (obj.getRoute() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getRoute().getID());
		}
		if (obj.getCustomer() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getCustomer().getID());
		}
		stmt.setInt(idx++, obj.getTransactionType());
		stmt.setInt(idx++, obj.getStatus());
		// The request date may be any java.util.Date. It is rebuilt as a java.sql.Date from its
		// milliseconds, and null stays null.
		stmt.setDate(idx++, obj.getRequestDate() == null ? null : new java.sql.Date(obj.getRequestDate().getTime()));
		stmt.setString(idx++, obj.getRemark());
		stmt.setLong(idx++, sysUserID);
		Timestamp now = Timestamp.valueOf(java.time.LocalDateTime.now());
		stmt.setTimestamp(idx++, now);
		if (!createOperation) {
			stmt.setLong(idx++, obj.getID());
		}
		int rows = stmt.executeUpdate();
		// An update that hits no row means the transaction is gone and is raised as an error;
		// inserts are not checked.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", 1403);
		}
		// User and timestamp reach the object only after the write succeeded, and carry the same
		// instant that was bound.
		obj.setSystemUserID(sysUserID);
		obj.setTimestamp(now);
		return obj.getID();
	}

	@Override
	public long create(PreparedStatement stmt, RouteAssistantTransaction obj, long sysUserID) throws Exception {
		return createOrStore(stmt, obj, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, RouteAssistantTransaction obj, long sysUserID) throws Exception {
		createOrStore(stmt, obj, sysUserID, false);
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Maps criteria property names to columns; unknown names give null.
		switch (property) {
			case "ID": return "ROUTEASSISTANTTRANSACTION_ID";
			case "routeStop": return "ROUTESTOP_ID";
			case "route": return "ROUTE_ID";
			case "customer": return "CUSTOMER_ID";
			case "transactionType": return "TRANSACTIONTYPE";
			case "status": return "STATUS";
			case "requestDate": return "REQUESTDATE";
			case "remark": return "REMARK";
			default: return null;
		}
	}

	/** Status of a cancelled transaction. */
	public static final int STATUS_CANCELLED = 9;

	/**
	 * The raw list must hold Numbers, or the cast fails. Each ID gets its own update, and an ID
	 * without a row changes nothing.
	 */
	public void cancelRouteAssistantTransactions(List ratIDs) throws ServerArchipelException {
		for (Object id : ratIDs) {
			changeStatusOfRouteAssistantTransaction(((Number) id).longValue(), STATUS_CANCELLED);
		}
	}

	public void changeStatusOfRouteAssistantTransaction(long ratID, int newStatus) throws ServerArchipelException {
		// Writes only the status; SYSTEMUSER_ID and TIMESTAMP keep their old values.
		DbUtils.update("update ROUTEASSISTANTTRANSACTION set STATUS = ? where ROUTEASSISTANTTRANSACTION_ID = ?", newStatus, ratID);
	}

	/** The transaction with its route stop loaded, for a permanent stop change. */
	public RouteAssistantTransaction loadRATforPermanentStopChange(long ratID) throws ServerArchipelException {
		RouteAssistantTransaction rat = new RouteAssistantTransaction(ratID);
		// load fills the transaction but leaves its route stop as a reference with only an ID; the
		// second load fills that stop.
		load(rat);
		if (rat.getRouteStop() != null) {
			Main.getBean(PDRouteStop.class).load(rat.getRouteStop());
		}
		return rat;
	}

	/** The stops of the route that are active at the date. */
	public List<RouteStop> getRouteStops(long routeID, Date date) throws ServerArchipelException {
		List<RouteStop> stops = new ArrayList<>();
		PDRouteStop pdRouteStop = Main.getBean(PDRouteStop.class);
		// A stop is active when it became active on or before the date and turns inactive only
		// after it; a null bound is open. The date is bound twice, once per bound, and stops come
		// in stop number order.
		for (Long id : DbUtils.queryLongs("select ROUTESTOP_ID from ROUTESTOP where ROUTE_ID = ? and (DATEACTIVE is null or DATEACTIVE <= ?) and (DATEINACTIVE is null or DATEINACTIVE > ?) order by STOPNUMBER",
				routeID, date, date)) {
			RouteStop rs = new RouteStop(id);
			// Each stop is filled with its own load call through PDRouteStop.
			pdRouteStop.load(rs);
			stops.add(rs);
		}
		return stops;
	}

}
