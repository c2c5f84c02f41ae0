/*
 * Maps CUSTOMERPROCESSLIST rows to CustomerProcessList objects. The constructor's statements,
 * create, store and loadInfo all use bind and read, which follow FIELDS column by column.
 * getCollection and query read lists, binding the criteria before any extra params. Two further
 * methods reach into CUSTOMERPROCESSLISTDETAIL: one deletes the details of a batch job content,
 * and the other checks for other process lists of the same department and day.
 */
package obvatia.dal.scan;

import obvatia.bl.customer.Department;
import obvatia.bl.scan.CustomerProcessList;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/** Persistence for CUSTOMERPROCESSLIST: the process list of a department (DEPARTMENT_ID) for a planned delivery date, with its sorting colour; CUSTOMERPROCESSLISTDETAIL links its batch contents. */
@Repository
public class PDCustomerProcessList extends PersistenceDelegate<CustomerProcessList> {

	/**
	 * Order shared by the statements, bind and read; the id column is kept apart and goes first in
	 * the insert and the selects and last in the update.
	 */
	static final String FIELDS = "DEPARTMENT_ID, PLANNEDDELIVERYDATE, SYSTEMUSER_ID, TIMESTAMP";

	public PDCustomerProcessList() {
		CREATE = "insert into CUSTOMERPROCESSLIST (CUSTOMERPROCESSLIST_ID, " + FIELDS + ") values (" + getParams(5) + ")";
		STORE = "update CUSTOMERPROCESSLIST set DEPARTMENT_ID = ?, PLANNEDDELIVERYDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMERPROCESSLIST_ID = ?";
		LOAD = "select CUSTOMERPROCESSLIST_ID, " + FIELDS + " from CUSTOMERPROCESSLIST where CUSTOMERPROCESSLIST_ID = ?";
		REMOVE = "delete from CUSTOMERPROCESSLIST where CUSTOMERPROCESSLIST_ID = ?";
	}

	/**
	 * The new id from getTableNextID goes to placeholder 1 and the fields start at 2; the object
	 * gets the id only once the insert has succeeded.
	 */
	@Override
	public long create(PreparedStatement stmt, CustomerProcessList po, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "CUSTOMERPROCESSLIST");
		stmt.setLong(1, id);
		bind(stmt, 2, po, sysUserID);
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, CustomerProcessList po, long sysUserID) throws Exception {
		int idx = bind(stmt, 1, po, sysUserID);
		stmt.setLong(idx, po.getID());
		// No updated row means the id is unknown; this is raised as an SQLException with vendor
		// code 1403.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * The user and timestamp columns are filled from sysUserID and the current time, not from the
	 * object, so every store rewrites them.
	 */
	private static int bind(PreparedStatement stmt, int idx, CustomerProcessList po, long sysUserID) throws SQLException {
		stmt.setObject(idx++, DbUtils.idOf(po.getDepartment()));
		stmt.setDate(idx++, po.getPlannedDeliveryDate());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		return idx;
	}

	/** Reads the columns of FIELDS from idx on into the object; the next index. */
	static int read(ResultSet rs, int idx, CustomerProcessList po) throws SQLException {
		// wasNull after getLong tells a NULL department, which getLong reports as 0, apart from a
		// real id.
		long departmentID = rs.getLong(idx++);
		po.setDepartment(rs.wasNull() ? null : new Department(departmentID));
		po.setPlannedDeliveryDate(rs.getDate(idx++));
		po.setSystemUserID(rs.getLong(idx++));
		po.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, CustomerProcessList po) throws Exception {
		stmt.setLong(1, po.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			// A missing row fails the same way store does; read starts at 2, after the id.
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			read(rs, 2, po);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public List<CustomerProcessList> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = getSQLWhere(sc);
		return query("select CUSTOMERPROCESSLIST_ID, " + FIELDS + " from CUSTOMERPROCESSLIST" + (where == null ? "" : " where " + where) + " order by CUSTOMERPROCESSLIST_ID", sc);
	}

	/** The rows of a select of the id and FIELDS; the criteria's values are bound first, then the params. */
	List<CustomerProcessList> query(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<CustomerProcessList> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			int start = 1;
			// Criteria values fill the first getNoConditions placeholders and extra params follow;
			// with three conditions the first param is bound at 4.
			if (sc != null && getSQLWhere(sc) != null) {
				doBindVariables(stmt, sc);
				start = sc.getNoConditions() + 1;
			}
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(start + i, params[i]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				CustomerProcessList po = new CustomerProcessList(rs.getLong(1));
				read(rs, 2, po);
				list.add(po);
			}
		} catch (Exception e) {
			// If the handler returns, the rows read so far are returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	/** Removes the links of the batch job content to process lists. */
	public void deleteCPLForBatchJobContent(long batchJobContentID) throws ServerArchipelException {
		// Only detail rows are deleted; the process lists they belonged to stay, even when they
		// are left without details.
		DbUtils.update("delete from CUSTOMERPROCESSLISTDETAIL where BATCHJOBCONTENT_ID = ?", batchJobContentID);
	}

	/**
	 * Whether another process list than the detail's exists for the department and delivery date that
	 * holds other batch contents.
	 */
	public boolean existsAnotherCPL(long departmentID, long batchJobContentID, long customerProcessListDetailID, java.util.Date plannedDeliveryDate) throws ServerArchipelException {
		// Parameters are bound in the SQL's order, not the method's: department, date, batch job
		// content, then detail. trunc on both dates compares them by day, so a list planned for
		// any time that day matches. A detail counts only if both its content id and its detail id
		// differ from the given ones.
		return DbUtils.queryLong(0L, "select count(*) from CUSTOMERPROCESSLIST L, CUSTOMERPROCESSLISTDETAIL D where D.CUSTOMERPROCESSLIST_ID = L.CUSTOMERPROCESSLIST_ID"
				+ " and L.DEPARTMENT_ID = ? and trunc(L.PLANNEDDELIVERYDATE) = trunc(?) and D.BATCHJOBCONTENT_ID <> ? and D.CUSTOMERPROCESSLISTDETAIL_ID <> ?",
				departmentID, plannedDeliveryDate, batchJobContentID, customerProcessListDetailID) > 0;
	}
}
