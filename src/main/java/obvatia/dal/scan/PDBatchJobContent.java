/*
 * Reads and writes BATCHJOBCONTENT rows for BatchJobContent objects and answers lookups across
 * batch jobs, departments, customers and workstations. The constructor sets the inherited SQL
 * texts. create, store and loadInfo bind and execute statements they are handed, using bind and
 * read in FIELDS order. List lookups go through query, which returns typed objects. The
 * batch-number lookups instead read raw rows through DbUtils.queryRows and join the numbers into
 * one comma-separated string.
 */
package obvatia.dal.scan;

import obvatia.bl.customer.Department;
import obvatia.bl.delivery.Status;
import obvatia.bl.scan.BatchJob;
import obvatia.bl.scan.BatchJobContent;
import obvatia.bl.scan.CustomerProcessListDetail;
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

/** Persistence for BATCHJOBCONTENT: the departments whose garments a batch job holds, with their planned delivery date; STATUS_ID 1 new, 2 in progress, 3 closed. */
@Repository
public class PDBatchJobContent extends PersistenceDelegate<BatchJobContent> {

	/**
	 * The order here fixes the positions used by bind, read and STORE. getParams(7) is the id plus
	 * these six columns.
	 */
	static final String FIELDS = "BATCHJOB_ID, DEPARTMENT_ID, PLANNEDDELIVERYDATE, STATUS_ID, SYSTEMUSER_ID, TIMESTAMP";

	public PDBatchJobContent() {
		CREATE = "insert into BATCHJOBCONTENT (BATCHJOBCONTENT_ID, " + FIELDS + ") values (" + getParams(7) + ")";
		STORE = "update BATCHJOBCONTENT set BATCHJOB_ID = ?, DEPARTMENT_ID = ?, PLANNEDDELIVERYDATE = ?, STATUS_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where BATCHJOBCONTENT_ID = ?";
		LOAD = "select BATCHJOBCONTENT_ID, " + FIELDS + " from BATCHJOBCONTENT where BATCHJOBCONTENT_ID = ?";
		REMOVE = "delete from BATCHJOBCONTENT where BATCHJOBCONTENT_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, BatchJobContent po, long sysUserID) throws Exception {
		// The id comes from getTableNextID on the transaction's connection and goes to position 1,
		// ahead of the bound FIELDS.
		long id = getTableNextID(Transaction.getConnection(), "BATCHJOBCONTENT");
		stmt.setLong(1, id);
		bind(stmt, 2, po, sysUserID);
		stmt.executeUpdate();
		// The object receives the id only after the insert has executed.
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, BatchJobContent po, long sysUserID) throws Exception {
		int idx = bind(stmt, 1, po, sysUserID);
		// bind fills positions 1 to 6 and returns 7, the position of the id in the where clause of
		// STORE.
		stmt.setLong(idx, po.getID());
		if (stmt.executeUpdate() == 0) {
			// An update that matches no row becomes an SQLException with vendor code 1403.
			throw new SQLException("", "", 1403);
		}
	}

	private static int bind(PreparedStatement stmt, int idx, BatchJobContent po, long sysUserID) throws SQLException {
		stmt.setObject(idx++, DbUtils.idOf(po.getBatchJob()));
		stmt.setObject(idx++, DbUtils.idOf(po.getDepartment()));
		// The planned delivery date is written as a Timestamp from its millisecond time, or as
		// NULL when it is missing.
		stmt.setTimestamp(idx++, po.getPlannedDeliveryDate() == null ? null : new Timestamp(po.getPlannedDeliveryDate().getTime()));
		stmt.setInt(idx++, po.getStatus());
		// SYSTEMUSER_ID and TIMESTAMP come from the caller's sysUserID and the current JVM time,
		// not from the object.
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		return idx;
	}

	/** Reads the columns of FIELDS from idx on into the object; the next index. */
	static int read(ResultSet rs, int idx, BatchJobContent po) throws SQLException {
		// wasNull distinguishes a NULL batch job or department from id 0, since getLong returns 0
		// for NULL. Referenced objects are built from the id alone.
		long batchJobID = rs.getLong(idx++);
		po.setBatchJob(rs.wasNull() ? null : new BatchJob(batchJobID));
		long departmentID = rs.getLong(idx++);
		po.setDepartment(rs.wasNull() ? null : new Department(departmentID));
		// The planned delivery date is read back with getDate, giving a java.sql.Date.
		po.setPlannedDeliveryDate(rs.getDate(idx++));
		po.setStatus(rs.getInt(idx++));
		po.setSystemUserID(rs.getLong(idx++));
		po.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, BatchJobContent po) throws Exception {
		stmt.setLong(1, po.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			read(rs, 2, po);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public List<BatchJobContent> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = getSQLWhere(sc);
		// A null where leaves out the where clause, so all contents are returned, ordered by id.
		return query("select BATCHJOBCONTENT_ID, " + FIELDS + " from BATCHJOBCONTENT" + (where == null ? "" : " where " + where) + " order by BATCHJOBCONTENT_ID", sc);
	}

	/** The rows of a select of the id and FIELDS; the criteria's values are bound first, then the params. */
	List<BatchJobContent> query(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<BatchJobContent> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			int start = 1;
			// The criteria's placeholders come first, and the extra params follow from
			// sc.getNoConditions()+1.
			if (sc != null && getSQLWhere(sc) != null) {
				doBindVariables(stmt, sc);
				start = sc.getNoConditions() + 1;
			}
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(start + i, params[i]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				BatchJobContent po = new BatchJobContent(rs.getLong(1));
				read(rs, 2, po);
				list.add(po);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	/** The planned delivery date of the department's (and customer's) content of the batch, null when there is none. */
	public java.sql.Date getPlannedDeliveryDate(long batchJobID, long departmentID, long customerID) throws ServerArchipelException {
		// The join with DEPARTMENT makes the customer id a filter: a department of another
		// customer yields no row and so null.
		List<Object[]> rows = DbUtils.queryRows("select C.PLANNEDDELIVERYDATE from BATCHJOBCONTENT C, DEPARTMENT D where C.DEPARTMENT_ID = D.DEPARTMENT_ID and C.BATCHJOB_ID = ?"
				+ " and C.DEPARTMENT_ID = ? and D.CUSTOMER_ID = ?", batchJobID, departmentID, customerID);
		// Only the first row is used if several contents match.
		return rows.isEmpty() ? null : DbUtils.asDate(rows.get(0)[0]);
	}

	/** The contents of batch jobs for the department that are not closed (status 3). */
	public List<BatchJobContent> getAllBatchJobContentsForDepartment(long departmentID) throws ServerArchipelException {
		// Only the department id is bound. Contents of any batch job are included unless their
		// STATUS_ID is 3.
		return query("select BATCHJOBCONTENT_ID, " + FIELDS + " from BATCHJOBCONTENT where DEPARTMENT_ID = ? and STATUS_ID <> 3 order by BATCHJOBCONTENT_ID", null, departmentID);
	}

	/** The contents of the batch job. */
	public List<BatchJobContent> loadAll(long batchJobID) throws ServerArchipelException {
		return query("select BATCHJOBCONTENT_ID, " + FIELDS + " from BATCHJOBCONTENT where BATCHJOB_ID = ? order by BATCHJOBCONTENT_ID", null, batchJobID);
	}

	/** The batch contents on the customer process list of the detail (same department and planned delivery date). */
	public List<BatchJobContent> getAllBatchJobContentsForCPL(CustomerProcessListDetail cpld) throws ServerArchipelException {
		// The replaceAll prefixes every column name in FIELDS with "C.", so BATCHJOB_ID becomes
		// C.BATCHJOB_ID and the columns stay unambiguous in the join. The select returns the
		// contents linked from every detail of the same customer process list as the given detail.
		return query("select C.BATCHJOBCONTENT_ID, " + FIELDS.replaceAll("(\\w+)", "C.$1") + " from BATCHJOBCONTENT C, CUSTOMERPROCESSLISTDETAIL D"
				+ " where D.CUSTOMERPROCESSLIST_ID = (select CUSTOMERPROCESSLIST_ID from CUSTOMERPROCESSLISTDETAIL where CUSTOMERPROCESSLISTDETAIL_ID = ?)"
				+ " and D.BATCHJOBCONTENT_ID = C.BATCHJOBCONTENT_ID order by C.BATCHJOBCONTENT_ID", null, cpld.getID());
	}

	/**
	 * The batch numbers of other batch jobs of the same workstation with content for the department on
	 * the planned delivery date, comma separated; "" when there is none.
	 */
	public String getOtherBatchLinkedToDepartment(long batchJobContentID, long departmentID, java.util.Date plannedDeliveryDate) throws ServerArchipelException {
		StringBuilder sb = new StringBuilder();
		// O is the given content and OB is its batch job. C and B are contents and batch jobs on
		// the same workstation for the department. trunc on both dates compares them by day only.
		// Only the given content row itself and closed contents (status 3) are excluded.
		for (Object[] row : DbUtils.queryRows("select distinct B.BATCHNUMBER from BATCHJOBCONTENT C, BATCHJOB B, BATCHJOBCONTENT O, BATCHJOB OB"
				+ " where O.BATCHJOBCONTENT_ID = ? and OB.BATCHJOB_ID = O.BATCHJOB_ID and C.BATCHJOB_ID = B.BATCHJOB_ID and B.WORKSTATION_ID = OB.WORKSTATION_ID"
				+ " and C.DEPARTMENT_ID = ? and trunc(C.PLANNEDDELIVERYDATE) = trunc(?) and C.BATCHJOBCONTENT_ID <> O.BATCHJOBCONTENT_ID and C.STATUS_ID <> 3 order by 1",
				batchJobContentID, departmentID, plannedDeliveryDate)) {
			// The separator is added only after the first number, so 12003 and 12007 give "12003,
			// 12007".
			sb.append(sb.length() == 0 ? "" : ", ").append(row[0]);
		}
		return sb.toString();
	}

	/** The batch numbers (comma separated) of open batch jobs of other workstations that hold the department; "" when there is none. */
	public String useAtAnotherWorkstation(long departmentID) throws ServerArchipelException {
		StringBuilder sb = new StringBuilder();
		// The workstation excluded is the one returned by getSession().getWorkstationID(). Numbers
		// are distinct and ascending.
		for (Object[] row : DbUtils.queryRows("select distinct B.BATCHNUMBER from BATCHJOBCONTENT C, BATCHJOB B where C.BATCHJOB_ID = B.BATCHJOB_ID and C.DEPARTMENT_ID = ?"
				+ " and C.STATUS_ID <> 3 and B.WORKSTATION_ID <> ? order by 1", departmentID, getSession().getWorkstationID())) {
			sb.append(sb.length() == 0 ? "" : ", ").append(row[0]);
		}
		return sb.toString();
	}

	/** The content of the batch job for the department; a content with id -1 when there is none. */
	public BatchJobContent getBatchJobContentByBatchJobAndDepartment(long batchJobID, long departmentID) throws ServerArchipelException {
		// If several contents match, the one with the lowest id is returned.
		List<BatchJobContent> list = query("select BATCHJOBCONTENT_ID, " + FIELDS + " from BATCHJOBCONTENT where BATCHJOB_ID = ? and DEPARTMENT_ID = ? order by BATCHJOBCONTENT_ID",
				null, batchJobID, departmentID);
		return list.isEmpty() ? new BatchJobContent(-1L) : list.get(0);
	}
}
