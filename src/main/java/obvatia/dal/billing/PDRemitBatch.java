/*
 * Maps remit batches between RemitBatch objects and REMITBATCH rows. It uses the statements set in
 * the constructor, the column reader readDataIntoObject and the binder createOrStore, which must
 * keep the same column order. loadInfo and getCollectionWhere both read the data from column 2 on,
 * after the ID. Further methods update or query remit batches, their transactions and user-group
 * business units directly through DbUtils.
 */
package obvatia.dal.billing;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import obvatia.bl.billing.RemitBatch;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Repository;

/**
 * Persists RemitBatch objects in REMITBATCH.
 */
@Repository
public class PDRemitBatch extends PersistenceDelegate<RemitBatch> {

	/**
	 * TABLE_FIELDS has eight columns, hence getParams(8). STORE lists the same columns without the
	 * ID, which moves to the where clause.
	 */
	public PDRemitBatch() {
		TABLENAME = "REMITBATCH";
		TABLENAME_ID = "REMITBATCH_ID";
		TABLE_FIELDS = "REMITBATCH_ID, BATCHDATE, PAYMENTTYPE, TOTALAMOUNT, CODE, BATCHNUMBER, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into REMITBATCH (" + TABLE_FIELDS + ") values (" + getParams(8) + ")";
		STORE = "update REMITBATCH set BATCHDATE = ?, PAYMENTTYPE = ?, TOTALAMOUNT = ?, CODE = ?, BATCHNUMBER = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where REMITBATCH_ID = ?";
		LOAD = "select " + TABLE_FIELDS + " from REMITBATCH where REMITBATCH_ID = ?";
		REMOVE = "delete from REMITBATCH where REMITBATCH_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from REMITBATCH where REMITBATCH_ID = ? for update";
	}

	@Override
	public List<RemitBatch> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// The criteria's clause is passed on as getSQLWhere returns it; a null clause selects
		// every remit batch.
		return getCollectionWhere(getSQLWhere(sc), sc);
	}

	/** The rows that match the where clause (null: all), its markers bound from the criteria. */
	protected List<RemitBatch> getCollectionWhere(String sqlWhere, SelectionCriteria sc) throws ServerArchipelException {
		List<RemitBatch> al = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sql = "select " + TABLE_FIELDS + " from REMITBATCH" + (sqlWhere != null ? " where " + sqlWhere : "") + " order by REMITBATCH_ID";
			stmt = Transaction.getConnection().prepareStatement(sql);
			// Markers are bound only when there is both a clause and a criteria to take their
			// values from.
			if (sqlWhere != null && sc != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				// Column 1 is the ID; the data columns start at 2.
				RemitBatch obj = new RemitBatch(rs.getLong(1));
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
	public int readDataIntoObject(ResultSet rs, RemitBatch obj, int idx) throws SQLException {
		obj.setBatchDate(rs.getDate(idx++));
		// Primitive getters turn a SQL null into 0, so an absent payment type, amount or batch
		// number reads as 0.
		obj.setPaymentType(rs.getInt(idx++));
		obj.setTotalAmount(rs.getDouble(idx++));
		obj.setCode(rs.getString(idx++));
		obj.setBatchNumber(rs.getLong(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	@Override
	public int readDataIntoObject(ResultSet rs, RemitBatch obj, int idx, boolean loadAll) throws SQLException {
		return readDataIntoObject(rs, obj, idx);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, RemitBatch obj) throws Exception {
		ResultSet rs = null;
		try {
			// LOAD selects by REMITBATCH_ID, its only marker.
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// No row raises an SQLException with vendor code 1403, the same code createOrStore
				// uses for an update that hits no row.
				throw new SQLException("", "", 1403);
			}
			readDataIntoObject(rs, obj, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * Binds CREATE's eight markers (ID first) or STORE's eight (ID last, in the where); the order
	 * must match TABLE_FIELDS and the STORE list. Before an insert, an ID of 0 or less is replaced
	 * by the next table ID, so an ID set beforehand is kept.
	 */
	private long createOrStore(PreparedStatement stmt, RemitBatch obj, long sysUserID, boolean createOperation) throws Exception {
		int idx = 1;
		if (createOperation) {
			if (obj.getID() <= 0) {
				obj.setID(getTableNextID(Transaction.getConnection(), "REMITBATCH"));
			}
			stmt.setLong(idx++, obj.getID());
		}
		stmt.setDate(idx++, obj.getBatchDate());
		stmt.setInt(idx++, obj.getPaymentType());
		stmt.setDouble(idx++, obj.getTotalAmount());
		stmt.setString(idx++, obj.getCode());
		stmt.setLong(idx++, obj.getBatchNumber());
		stmt.setLong(idx++, sysUserID);
		// One instant is bound to the row and copied to the object after the write succeeds, so
		// both carry the same timestamp.
		Timestamp now = Timestamp.valueOf(LocalDateTime.now());
		stmt.setTimestamp(idx++, now);
		if (!createOperation) {
			stmt.setLong(idx++, obj.getID());
		}
		int rows = stmt.executeUpdate();
		// Only an update is checked: zero rows means the batch no longer exists.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", 1403);
		}
		obj.setSystemUserID(sysUserID);
		obj.setTimestamp(now);
		return obj.getID();
	}

	@Override
	public long create(PreparedStatement stmt, RemitBatch obj, long sysUserID) throws Exception {
		return createOrStore(stmt, obj, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, RemitBatch obj, long sysUserID) throws Exception {
		createOrStore(stmt, obj, sysUserID, false);
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Maps criteria property names to columns; unknown names give null.
		switch (property) {
			case "ID": return "REMITBATCH_ID";
			case "batchDate": return "BATCHDATE";
			case "paymentType": return "PAYMENTTYPE";
			case "totalAmount": return "TOTALAMOUNT";
			case "code": return "CODE";
			case "batchNumber": return "BATCHNUMBER";
			default: return null;
		}
	}

	/** Closes the open remit batches of the web portal (code WEB): they are closed. */
	public void closeAllRemitBatchPortal() throws ServerArchipelException {
		// A null CLOSED counts as open, like 'N'. Batches with any other code are not touched.
		DbUtils.update("update REMITBATCH set CLOSED = 'Y' where CODE = 'WEB' and (CLOSED is null or CLOSED = 'N')");
	}

	/** Sets on the remit batch the route of its transactions with the lowest number. */
	public void getMinRouteForRemitBatch(RemitBatch remitBatch) throws ServerArchipelException {
		// ROUTE is joined only to sort by ROUTENUMBER, which puts the transaction route with the
		// lowest number first.
		long routeID = DbUtils.queryLong(0, "select A.ROUTE_ID from ARTRANSACTION A join ROUTE R on R.ROUTE_ID = A.ROUTE_ID where A.REMITBATCH_ID = ? order by R.ROUTENUMBER",
				remitBatch.getID());
		// A result of 0 or less leaves the batch's route as it was.
		if (routeID > 0) {
			remitBatch.setRoute(new obvatia.bl.delivery.Route(routeID));
		}
	}

	/** Whether the business unit is one of those of the current user's user group (customerID unused). */
	public boolean isBuDefinedInBusinessUnitsPerUserGroupForCurrentUser(long businessUnitID, long customerID) throws ServerArchipelException {
		// The user is the session's, from getSysUserID. Any matching row counts, so a business
		// unit listed more than once for the group still gives true.
		return DbUtils.queryLong(0, "select count(*) from BUSINESSUNITSPERUSERGROUP B join SYSTEMUSER U on U.USERGROUP_ID = B.USERGROUP_ID where B.BUSINESSUNIT_ID = ? and U.SYSTEMUSER_ID = ?",
				businessUnitID, getSysUserID()) > 0;
	}
}
