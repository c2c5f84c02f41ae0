/*
 * Reads and writes BATCHJOB rows for BatchJob objects and answers a few batch-specific queries.
 * The constructor sets the inherited SQL texts. create, store and loadInfo bind into statements
 * they are handed, using bind and read in FIELDS order. Plant, department and workstation are
 * stored as nullable foreign ids and read back as objects built from the id alone. The remaining
 * methods compute the next batch number for a prefix, delete unused new batches and check whether
 * a batch's contents are still open.
 */
package obvatia.dal.scan;

import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.Plant;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.scan.BatchJob;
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

/** Persistence for BATCHJOB: the numbered batches of a plant department in which garments are processed; STATUS 1 new, 2 in progress, 3 closed. */
@Repository
public class PDBatchJob extends PersistenceDelegate<BatchJob> {

	/**
	 * bind and read follow this order exactly. STORE lists the same columns in the same order, and
	 * getParams(10) is the id plus these nine columns.
	 */
	static final String FIELDS = "BATCHNUMBER, CREATIONDATE, PLANT_ID, PLANTDEPARTMENT_ID, STATUS, WORKSTATION_ID, YEAR, SYSTEMUSER_ID, TIMESTAMP";

	public PDBatchJob() {
		CREATE = "insert into BATCHJOB (BATCHJOB_ID, " + FIELDS + ") values (" + getParams(10) + ")";
		STORE = "update BATCHJOB set BATCHNUMBER = ?, CREATIONDATE = ?, PLANT_ID = ?, PLANTDEPARTMENT_ID = ?, STATUS = ?, WORKSTATION_ID = ?, YEAR = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where BATCHJOB_ID = ?";
		LOAD = "select BATCHJOB_ID, " + FIELDS + " from BATCHJOB where BATCHJOB_ID = ?";
		REMOVE = "delete from BATCHJOB where BATCHJOB_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, BatchJob po, long sysUserID) throws Exception {
		// The id is drawn from getTableNextID on the transaction's connection and bound at
		// position 1. bind then fills positions 2 to 10.
		long id = getTableNextID(Transaction.getConnection(), "BATCHJOB");
		stmt.setLong(1, id);
		bind(stmt, 2, po, sysUserID);
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, BatchJob po, long sysUserID) throws Exception {
		int idx = bind(stmt, 1, po, sysUserID);
		stmt.setLong(idx, po.getID());
		// No updated row means the id is unknown. This is raised as an SQLException with vendor
		// code 1403.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private static int bind(PreparedStatement stmt, int idx, BatchJob po, long sysUserID) throws SQLException {
		stmt.setInt(idx++, po.getBatchNumber());
		// A null creation date is written as SQL NULL. Otherwise the java.util.Date is converted
		// through its millisecond time.
		stmt.setTimestamp(idx++, po.getCreationDate() == null ? null : new Timestamp(po.getCreationDate().getTime()));
		// DbUtils.idOf turns each referenced object into the value for its id column, bound with
		// setObject.
		stmt.setObject(idx++, DbUtils.idOf(po.getPlant()));
		stmt.setObject(idx++, DbUtils.idOf(po.getPlantDepartment()));
		stmt.setInt(idx++, po.getStatus());
		stmt.setObject(idx++, DbUtils.idOf(po.getWorkstation()));
		stmt.setInt(idx++, po.getYear());
		// The last two columns are always the caller's sysUserID and the current JVM time,
		// whatever the object holds.
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		return idx;
	}

	/** Reads the columns of FIELDS from idx on into the object; the next index. */
	static int read(ResultSet rs, int idx, BatchJob po) throws SQLException {
		po.setBatchNumber(rs.getInt(idx++));
		po.setCreationDate(rs.getTimestamp(idx++));
		// getLong returns 0 for SQL NULL, so wasNull is what separates a missing plant from id 0.
		// The same pattern follows for department and workstation.
		long plantID = rs.getLong(idx++);
		po.setPlant(rs.wasNull() ? null : new Plant(plantID));
		long plantDepartmentID = rs.getLong(idx++);
		po.setPlantDepartment(rs.wasNull() ? null : new PlantDepartment(plantDepartmentID));
		po.setStatus(rs.getInt(idx++));
		long workstationID = rs.getLong(idx++);
		po.setWorkstation(rs.wasNull() ? null : new Workstation(workstationID));
		po.setYear(rs.getInt(idx++));
		po.setSystemUserID(rs.getLong(idx++));
		po.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, BatchJob po) throws Exception {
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
	public List<BatchJob> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = getSQLWhere(sc);
		// With no condition from the criteria, every batch job is returned, ordered by id.
		return query("select BATCHJOB_ID, " + FIELDS + " from BATCHJOB" + (where == null ? "" : " where " + where) + " order by BATCHJOB_ID", sc);
	}

	/** The rows of a select of the id and FIELDS; the criteria's values are bound first, then the params. */
	List<BatchJob> query(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<BatchJob> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			int start = 1;
			// The criteria's placeholders precede the extra params. With three conditions,
			// params[0] is bound at position 4.
			if (sc != null && getSQLWhere(sc) != null) {
				doBindVariables(stmt, sc);
				start = sc.getNoConditions() + 1;
			}
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(start + i, params[i]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				BatchJob po = new BatchJob(rs.getLong(1));
				read(rs, 2, po);
				list.add(po);
			}
		} catch (Exception e) {
			// Errors from prepare, bind or read go to ExceptionHandlerServer.handle. rs and stmt
			// are closed in the finally block in every case.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	/** The next batch number of the plant with the prefix: prefix * 1000 plus the next free sequence (the first is prefix * 1000 + 1). */
	public int getNextFreeBatchNumber(int prefix, long plantID) throws ServerArchipelException {
		// The numbers of a prefix are searched in the range prefix*1000 to prefix*1000+999,
		// computed in long. For prefix 12 that range is 12000 to 12999. queryLong returns 0 when
		// there is no maximum.
		long max = DbUtils.queryLong(0L, "select max(BATCHNUMBER) from BATCHJOB where PLANT_ID = ? and BATCHNUMBER between ? and ?", plantID, prefix * 1000L, prefix * 1000L + 999);
		// For prefix 12 with maximum 12007, the result is 12008. With no batch in the range, it is
		// 12001.
		return (int) (max == 0 ? prefix * 1000L + 1 : max + 1);
	}

	/** Removes the batch jobs that are still new (status 1) and have no contents. */
	public void cleanUpNotUsedAndNotClosedBatchJobs() throws ServerArchipelException {
		// The correlated not exists keeps any batch job that has at least one content row,
		// whatever its status.
		DbUtils.update("delete from BATCHJOB B where B.STATUS = 1 and not exists (select 1 from BATCHJOBCONTENT C where C.BATCHJOB_ID = B.BATCHJOB_ID)");
	}

	/** The batch jobs that match the criteria, with their contents' state. */
	public List<BatchJob> loadAllBatchJobs(SelectionCriteria sc) throws ServerArchipelException {
		return getCollection(sc);
	}

	/** Whether the batch job has contents that are new (1) or in progress (2). */
	public boolean hasBatchJobContentsNewOrInProgress(long batchJobID) throws ServerArchipelException {
		// Only STATUS_ID 1 and 2 are counted, so a batch job whose contents are all closed, or
		// that has none, gives false.
		return DbUtils.queryLong(0L, "select count(*) from BATCHJOBCONTENT where BATCHJOB_ID = ? and STATUS_ID in (1, 2)", batchJobID) > 0;
	}
}
