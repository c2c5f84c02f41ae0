/*
 * Maps RouteTransactionType objects to rows of ROUTETRANSACTIONTYPE. The constructor sets the
 * inherited SQL strings. create, store and loadInfo receive statements that are already prepared,
 * and only bind and execute them in the parameter order those strings fix. Every read, whether
 * from a query or a single load, goes through readDataIntoObject from column 2, so all paths share
 * the column order of TABLE_FIELDS.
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
import obvatia.bl.billing.RouteTransactionType;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Repository;

/**
 * Persists RouteTransactionType objects in ROUTETRANSACTIONTYPE.
 */
@Repository
public class PDRouteTransactionType extends PersistenceDelegate<RouteTransactionType> {

	public PDRouteTransactionType() {
		// All statements reuse TABLE_FIELDS, so a new column must go in the same position here, in
		// STORE, in the getParams count and in both the bind and read methods.
		TABLENAME = "ROUTETRANSACTIONTYPE";
		TABLENAME_ID = "ROUTETRANSACTIONTYPE_ID";
		TABLE_FIELDS = "ROUTETRANSACTIONTYPE_ID, CODE, FACTORYDESCRIPTION, DBFLAG, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into ROUTETRANSACTIONTYPE (" + TABLE_FIELDS + ") values (" + getParams(6) + ")";
		STORE = "update ROUTETRANSACTIONTYPE set CODE = ?, FACTORYDESCRIPTION = ?, DBFLAG = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where ROUTETRANSACTIONTYPE_ID = ?";
		LOAD = "select " + TABLE_FIELDS + " from ROUTETRANSACTIONTYPE where ROUTETRANSACTIONTYPE_ID = ?";
		REMOVE = "delete from ROUTETRANSACTIONTYPE where ROUTETRANSACTIONTYPE_ID = ?";
		// Locks the row and reads only its last writer and write time.
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from ROUTETRANSACTIONTYPE where ROUTETRANSACTIONTYPE_ID = ? for update";
	}

	@Override
	public List<RouteTransactionType> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		return getCollectionWhere(getSQLWhere(sc), sc);
	}

	/** The rows that match the where clause (null: all), its markers bound from the criteria. */
	protected List<RouteTransactionType> getCollectionWhere(String sqlWhere, SelectionCriteria sc) throws ServerArchipelException {
		List<RouteTransactionType> al = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Ordering by ID makes results deterministic, so a caller taking the first element
			// gets the lowest ID; a null clause selects the whole table.
			String sql = "select " + TABLE_FIELDS + " from ROUTETRANSACTIONTYPE" + (sqlWhere != null ? " where " + sqlWhere : "") + " order by ROUTETRANSACTIONTYPE_ID";
			stmt = Transaction.getConnection().prepareStatement(sql);
			// Markers are bound only when there is both a clause and criteria to supply them.
			if (sqlWhere != null && sc != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				RouteTransactionType obj = new RouteTransactionType(rs.getLong(1));
				readDataIntoObject(rs, obj, 2);
				al.add(obj);
			}
		} catch (Exception e) {
			// If the handler returns normally, the rows read before the failure are returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/** Reads the columns after the ID, from idx on, into the object; returns the next index. */
	@Override
	public int readDataIntoObject(ResultSet rs, RouteTransactionType obj, int idx) throws SQLException {
		obj.setCode(rs.getString(idx++));
		obj.setFactoryDescription(rs.getString(idx++));
		String dbFlagStr = rs.getString(idx++);
		// A null or empty DBFLAG reads as a space, and a save writes that space back, so a null
		// column holds ' ' after the next store.
		obj.setDbFlag(dbFlagStr == null || dbFlagStr.isEmpty() ? ' ' : dbFlagStr.charAt(0));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		// Five columns are read, so a call with idx 2 returns 7.
		return idx;
	}

	@Override
	public int readDataIntoObject(ResultSet rs, RouteTransactionType obj, int idx, boolean loadAll) throws SQLException {
		return readDataIntoObject(rs, obj, idx);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, RouteTransactionType obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			// No row for the ID raises SQLException with vendor code 1403. Only the result set is
			// closed here; the statement stays open for its owner.
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			readDataIntoObject(rs, obj, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	private long createOrStore(PreparedStatement stmt, RouteTransactionType obj, long sysUserID, boolean createOperation) throws Exception {
		int idx = 1;
		if (createOperation) {
			// A positive ID set by the caller is kept, while zero or a negative ID draws the next
			// table ID.
			if (obj.getID() <= 0) {
				obj.setID(getTableNextID(Transaction.getConnection(), "ROUTETRANSACTIONTYPE"));
			}
			stmt.setLong(idx++, obj.getID());
		}
		stmt.setString(idx++, obj.getCode());
		stmt.setString(idx++, obj.getFactoryDescription());
		stmt.setString(idx++, String.valueOf(obj.getDbFlag()));
		stmt.setLong(idx++, sysUserID);
		// The time comes from the application's clock, and the same value is written to the row
		// and copied into the object.
		Timestamp now = Timestamp.valueOf(LocalDateTime.now());
		stmt.setTimestamp(idx++, now);
		// Insert binds the ID first and update binds it last, matching CREATE and STORE. Create
		// uses ID, CODE, FACTORYDESCRIPTION, DBFLAG, user and time as parameters 1 to 6, and store
		// uses CODE to time as 1 to 5 and the ID as 6.
		if (!createOperation) {
			stmt.setLong(idx++, obj.getID());
		}
		int rows = stmt.executeUpdate();
		// An update that matched no row raises the same 1403 error as a failed load.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", 1403);
		}
		// The object takes the new user and time only after the statement has succeeded.
		obj.setSystemUserID(sysUserID);
		obj.setTimestamp(now);
		return obj.getID();
	}

	@Override
	public long create(PreparedStatement stmt, RouteTransactionType obj, long sysUserID) throws Exception {
		return createOrStore(stmt, obj, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, RouteTransactionType obj, long sysUserID) throws Exception {
		createOrStore(stmt, obj, sysUserID, false);
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Unknown property names map to null, and a null name throws NullPointerException from the
		// string switch; systemUserID and timestamp have no column here.
		switch (property) {
			case "ID": return "ROUTETRANSACTIONTYPE_ID";
			case "code": return "CODE";
			case "factoryDescription": return "FACTORYDESCRIPTION";
			case "dbFlag": return "DBFLAG";
			default: return null;
		}
	}

}
