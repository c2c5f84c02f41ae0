/*
 * Maps EmployeeTurnoverGroup objects to EMPLOYEETURNOVERGROUP rows, each linking an employee to a
 * turnover group, with the user and time of the last change. The constructor sets the inherited
 * SQL templates. loadInfo, create and store read and bind the columns in TABLE_FIELDS order: all
 * reads go through readDataIntoObject and all writes through createOrStore. Lists come from
 * getCollectionWhere, and removeEmployeeTurnoverGroup deletes by the employee and group pair.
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
import obvatia.bl.billing.EmployeeTurnoverGroup;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.plant.Employee;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Repository;

/**
 * Persists EmployeeTurnoverGroup objects in EMPLOYEETURNOVERGROUP.
 */
@Repository
public class PDEmployeeTurnoverGroup extends PersistenceDelegate<EmployeeTurnoverGroup> {

	public PDEmployeeTurnoverGroup() {
		TABLENAME = "EMPLOYEETURNOVERGROUP";
		TABLENAME_ID = "EMPLOYEETURNOVERGROUP_ID";
		TABLE_FIELDS = "EMPLOYEETURNOVERGROUP_ID, EMPLOYEE_ID, TURNOVERGROUP_ID, SYSTEMUSER_ID, TIMESTAMP";
		// Five markers for the five columns; the counts here, in STORE and in the bind and read
		// methods must change together.
		CREATE = "insert into EMPLOYEETURNOVERGROUP (" + TABLE_FIELDS + ") values (" + getParams(5) + ")";
		STORE = "update EMPLOYEETURNOVERGROUP set EMPLOYEE_ID = ?, TURNOVERGROUP_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where EMPLOYEETURNOVERGROUP_ID = ?";
		LOAD = "select " + TABLE_FIELDS + " from EMPLOYEETURNOVERGROUP where EMPLOYEETURNOVERGROUP_ID = ?";
		REMOVE = "delete from EMPLOYEETURNOVERGROUP where EMPLOYEETURNOVERGROUP_ID = ?";
		// Reads the change stamp while locking the row until the transaction ends.
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from EMPLOYEETURNOVERGROUP where EMPLOYEETURNOVERGROUP_ID = ? for update";
	}

	@Override
	public List<EmployeeTurnoverGroup> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// Null criteria, or criteria that produce blank SQL, lead to an unfiltered query in ID
		// order.
		String where = sc == null ? null : getSQLWhere(sc);
		return getCollectionWhere(where == null || where.isBlank() ? null : where, sc);
	}

	/** The rows that match the where clause (null: all), its markers bound from the criteria. */
	protected List<EmployeeTurnoverGroup> getCollectionWhere(String sqlWhere, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<EmployeeTurnoverGroup> al = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sql = "select " + TABLE_FIELDS + " from EMPLOYEETURNOVERGROUP" + (sqlWhere != null ? " where " + sqlWhere : "") + " order by EMPLOYEETURNOVERGROUP_ID";
			stmt = Transaction.getConnection().prepareStatement(sql);
			// Values passed directly are bound by position and take precedence; criteria bind
			// their own markers only when a where clause exists.
			if (params.length > 0) {
				DbUtils.bind(stmt, params);
			} else if (sqlWhere != null && sc != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				// The ID from column 1 builds the object, and readDataIntoObject continues at
				// column 2.
				EmployeeTurnoverGroup obj = new EmployeeTurnoverGroup(rs.getLong(1));
				readDataIntoObject(rs, obj, 2);
				al.add(obj);
			}
		} catch (Exception e) {
			// A failure is handed to the server exception handler; if the handler returns, the
			// partial list is returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * Starting at idx, reads employee, group, user and time, and returns idx + 4; with idx 2 it
	 * returns 6. Calling wasNull right after each getLong tells a NULL reference apart from an ID
	 * of 0.
	 */
	@Override
	public int readDataIntoObject(ResultSet rs, EmployeeTurnoverGroup obj, int idx) throws SQLException {
		{ long refID = rs.getLong(idx++); obj.setEmployee(rs.wasNull() ? null : new Employee(refID)); }
		{ long refID = rs.getLong(idx++); obj.setTurnoverGroup(rs.wasNull() ? null : new TurnoverGroup(refID)); }
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/**
	 * The loadAll flag makes no difference here.
	 */
	@Override
	public int readDataIntoObject(ResultSet rs, EmployeeTurnoverGroup obj, int idx, boolean loadAll) throws SQLException {
		return readDataIntoObject(rs, obj, idx);
	}

	/**
	 * Binds the ID to a LOAD statement and fills the object from column 2. An empty result raises
	 * an SQLException with vendor code 1403. The caller keeps the statement; only the result set
	 * is closed.
	 */
	@Override
	public void loadInfo(PreparedStatement stmt, EmployeeTurnoverGroup obj) throws Exception {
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

	/**
	 * The order of the markers differs between the two templates. Creating binds ID 1, employee 2,
	 * group 3, user 4 and time 5. Storing binds employee 1, group 2, user 3, time 4 and the ID 5
	 * for the where clause.
	 */
	private long createOrStore(PreparedStatement stmt, EmployeeTurnoverGroup obj, long sysUserID, boolean createOperation) throws Exception {
		int idx = 1;
		if (createOperation) {
			// A positive ID set by the caller is kept; otherwise the next table ID is drawn.
			if (obj.getID() <= 0) {
				obj.setID(getTableNextID(Transaction.getConnection(), "EMPLOYEETURNOVERGROUP"));
			}
			stmt.setLong(idx++, obj.getID());
		}
		if (obj.getEmployee() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getEmployee().getID());
		}
		if (obj.getTurnoverGroup() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getTurnoverGroup().getID());
		}
		stmt.setLong(idx++, sysUserID);
		// The same instant is written to the row and to the object.
		Timestamp now = Timestamp.valueOf(java.time.LocalDateTime.now());
		stmt.setTimestamp(idx++, now);
		if (!createOperation) {
			stmt.setLong(idx++, obj.getID());
		}
		int rows = stmt.executeUpdate();
		// Zero updated rows on store means the ID no longer exists, and it is reported with code
		// 1403.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", 1403);
		}
		obj.setSystemUserID(sysUserID);
		obj.setTimestamp(now);
		return obj.getID();
	}

	@Override
	public long create(PreparedStatement stmt, EmployeeTurnoverGroup obj, long sysUserID) throws Exception {
		return createOrStore(stmt, obj, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, EmployeeTurnoverGroup obj, long sysUserID) throws Exception {
		createOrStore(stmt, obj, sysUserID, false);
	}

	/**
	 * Maps the selectable properties to columns; any other name, including the stamp columns,
	 * gives null.
	 */
	@Override
	public String getDBColumnByProperty(String property) {
		switch (property) {
			case "ID": return "EMPLOYEETURNOVERGROUP_ID";
			case "employee": return "EMPLOYEE_ID";
			case "turnoverGroup": return "TURNOVERGROUP_ID";
			default: return null;
		}
	}

	/**
	 * Removes every row for the employee and group pair, whatever their IDs.
	 */
	public void removeEmployeeTurnoverGroup(long employeeID, long turnoverGroupID) throws ServerArchipelException {
		DbUtils.update("delete from EMPLOYEETURNOVERGROUP where EMPLOYEE_ID = ? and TURNOVERGROUP_ID = ?", employeeID, turnoverGroupID);
	}

}
