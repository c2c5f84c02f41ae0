/*
 * Maps TurnoverGroup objects to and from TURNOVERGROUP rows through the PersistenceDelegate base
 * class. The constructor fills the base class's SQL strings. The base class then prepares those
 * statements and hands them to loadInfo, create and store. All reads go through
 * getCollectionWhere, which selects the columns in TABLE_FIELDS order and fills each object
 * through readDataIntoObject, starting at column 2. A few extra queries are built from a where
 * clause and bound values through a throwaway SelectionCriteria.
 */
package obvatia.dal.billing;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Repository;

/**
 * Persists TurnoverGroup objects in TURNOVERGROUP.
 */
@Repository
public class PDTurnoverGroup extends PersistenceDelegate<TurnoverGroup> {

	/**
	 * The column order in TABLE_FIELDS is the contract for readDataIntoObject and createOrStore.
	 * Reordering it means changing both.
	 */
	public PDTurnoverGroup() {
		TABLENAME = "TURNOVERGROUP";
		TABLENAME_ID = "TURNOVERGROUP_ID";
		TABLE_FIELDS = "TURNOVERGROUP_ID, CODE, DESCRIPTION, DBFLAG, SYSTEMUSER_ID, TIMESTAMP";
		// There are six markers, one per column in TABLE_FIELDS, starting with the ID.
		CREATE = "insert into TURNOVERGROUP (" + TABLE_FIELDS + ") values (" + getParams(6) + ")";
		STORE = "update TURNOVERGROUP set CODE = ?, DESCRIPTION = ?, DBFLAG = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where TURNOVERGROUP_ID = ?";
		LOAD = "select " + TABLE_FIELDS + " from TURNOVERGROUP where TURNOVERGROUP_ID = ?";
		REMOVE = "delete from TURNOVERGROUP where TURNOVERGROUP_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from TURNOVERGROUP where TURNOVERGROUP_ID = ? for update";
	}

	@Override
	public List<TurnoverGroup> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		return getCollectionWhere(getSQLWhere(sc), sc);
	}

	/** The rows that match the where clause (null: all), its markers bound from the criteria. */
	protected List<TurnoverGroup> getCollectionWhere(String sqlWhere, SelectionCriteria sc) throws ServerArchipelException {
		List<TurnoverGroup> al = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Rows come back in ID order, so the list order is stable across calls.
			String sql = "select " + TABLE_FIELDS + " from TURNOVERGROUP" + (sqlWhere != null ? " where " + sqlWhere : "") + " order by TURNOVERGROUP_ID";
			stmt = Transaction.getConnection().prepareStatement(sql);
			// The criteria's values are bound only when there is a where clause. With a null where
			// clause every row is returned and the criteria are ignored.
			if (sqlWhere != null && sc != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				TurnoverGroup obj = new TurnoverGroup(rs.getLong(1));
				// Column 1 was already used for the constructor's ID, so field reading starts at
				// column 2.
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
	public int readDataIntoObject(ResultSet rs, TurnoverGroup obj, int idx) throws SQLException {
		obj.setCode(rs.getString(idx++));
		obj.setDescription(rs.getString(idx++));
		String dbFlagStr = rs.getString(idx++);
		// A null or empty flag becomes a space character. Otherwise only the first character of
		// the column is kept.
		obj.setDbFlag(dbFlagStr == null || dbFlagStr.isEmpty() ? ' ' : dbFlagStr.charAt(0));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	@Override
	public int readDataIntoObject(ResultSet rs, TurnoverGroup obj, int idx, boolean loadAll) throws SQLException {
		return readDataIntoObject(rs, obj, idx);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, TurnoverGroup obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// Vendor code 1403 reports that no row exists for the object's ID. Without this
				// check the object would keep its old field values.
				throw new SQLException("", "", 1403);
			}
			readDataIntoObject(rs, obj, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * Create and store share one binder, and only the marker layout differs. On create the ID goes
	 * at marker 1 and the fields at 2 to 6. On store the fields go at 1 to 5 and the ID at 6, for
	 * the where clause.
	 */
	private long createOrStore(PreparedStatement stmt, TurnoverGroup obj, long sysUserID, boolean createOperation) throws Exception {
		int idx = 1;
		if (createOperation) {
			// An ID of zero or less is replaced by the table's next ID. A positive ID is inserted
			// as given.
			if (obj.getID() <= 0) {
				obj.setID(getTableNextID(Transaction.getConnection(), "TURNOVERGROUP"));
			}
			stmt.setLong(idx++, obj.getID());
		}
		stmt.setString(idx++, obj.getCode());
		stmt.setString(idx++, obj.getDescription());
		// The single flag character is stored as a one-character string. A space, for example, is
		// stored as " ".
		stmt.setString(idx++, String.valueOf(obj.getDbFlag()));
		stmt.setLong(idx++, sysUserID);
		// The object receives the same time that was written, so it matches the row after the
		// call.
		Timestamp now = Timestamp.valueOf(LocalDateTime.now());
		stmt.setTimestamp(idx++, now);
		if (!createOperation) {
			stmt.setLong(idx++, obj.getID());
		}
		int rows = stmt.executeUpdate();
		// An update that matched no row fails with code 1403 rather than passing silently. An
		// insert's row count is not checked.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", 1403);
		}
		// The audit fields are set on the object only after the statement has succeeded.
		obj.setSystemUserID(sysUserID);
		obj.setTimestamp(now);
		return obj.getID();
	}

	@Override
	public long create(PreparedStatement stmt, TurnoverGroup obj, long sysUserID) throws Exception {
		return createOrStore(stmt, obj, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, TurnoverGroup obj, long sysUserID) throws Exception {
		createOrStore(stmt, obj, sysUserID, false);
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Unknown properties yield null. "turnoverGroup" maps to the same ID column as "ID".
		switch (property) {
			case "ID": return "TURNOVERGROUP_ID";
			case "code": return "CODE";
			case "description": return "DESCRIPTION";
			case "dbFlag": return "DBFLAG";
			case "turnoverGroup": return "TURNOVERGROUP_ID";
			default: return null;
		}
	}

	/**
	 * Each value is added as one condition of the criteria, in the order given. These are then
	 * bound to the where clause's markers by getCollectionWhere. With no values the where clause
	 * runs with nothing bound.
	 */
	private List<TurnoverGroup> rowsWhere(String where, Object... values) throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		for (Object value : values) {
			sc.addCondition("VALUE", 1, value, 9);
		}
		return getCollectionWhere(where, sc);
	}


	/** Whether the customer has turnover groups of its own (customer special charge definitions). */
	public boolean existsTurnoverGroupOnCustomerLevel(long customerID) throws ServerArchipelException {
		return DbUtils.queryLong(0, "select count(*) from CUSTOMERSPECIALCHARGETOGDEF where CUSTOMER_ID = ?", customerID) > 0;
	}

	/** The turnover groups without a tax group (not taxable by the states). */
	public List<TurnoverGroup> getTurnoverGroupsNotTaxableByStates() throws ServerArchipelException {
		// The subquery reads the same table, so the result is the groups whose TAXGROUP_ID is
		// null.
		return rowsWhere("TURNOVERGROUP_ID in (select TURNOVERGROUP_ID from TURNOVERGROUP where TAXGROUP_ID is null)");
	}

	/** The turnover groups of the criteria (the flags: extra data the grids show, not read here). */
	public List<TurnoverGroup> getCollection(SelectionCriteria sc, boolean withLedgerAccounts) throws ServerArchipelException {
		// Both flags are ignored. These overloads return exactly what getCollection(sc) returns.
		return getCollection(sc);
	}

	public List<TurnoverGroup> getCollection(SelectionCriteria sc, boolean withLedgerAccounts, boolean withTaxGroup) throws ServerArchipelException {
		return getCollection(sc);
	}
}
