/*
 * Maps process-run log headers between AbsLogProcessJob objects and the ABSLOGPROCESSJOB table.
 * The constructor gives the base PersistenceDelegate four SQL texts. create, store and loadInfo
 * fill the prepared statements passed in, while the list and update queries open their own
 * statements on the current Transaction's connection. bind and read share one column order,
 * COLUMNS without the key, so both must change together with the SQL. Plant, plant process,
 * workstation and dialog are stored as nullable ids and read back as id-only objects, whose
 * display fields loadInfo then fills from a join.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.Dialogs;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.Process;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.plant.Plant;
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
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Persistence for ABSLOGPROCESSJOB rows: one run of a process, with its plant, plant process,
 * workstation and dialog, and its start and end.
 */
@Repository
public class PDAbsLogProcessJob extends PersistenceDelegate<AbsLogProcessJob> {

	/**
	 * This order drives CREATE, LOAD, getCollection and the index positions in read: the job id
	 * comes first and the audit TIMESTAMP last.
	 */
	private static final String COLUMNS = "ABSLOGPROCESSJOB_ID, PLANT_ID, PLANTPROCESS_ID, WORKSTATION_ID, DIALOG_ID, LOGSOURCE, "
			+ "STARTTIMESTAMP, ENDTIMESTAMP, WRITEALSOINFILE, SYSTEMUSER_ID, TIMESTAMP";

	public PDAbsLogProcessJob() {
		// getParams(11) must match the eleven entries of COLUMNS.
		CREATE = "insert into ABSLOGPROCESSJOB (" + COLUMNS + ") values (" + getParams(11) + ")";
		// The key comes last so that bind can fill the SET list from index 1 and store can then
		// put the id at the index bind returns (11).
		STORE = "update ABSLOGPROCESSJOB set PLANT_ID = ?, PLANTPROCESS_ID = ?, WORKSTATION_ID = ?, DIALOG_ID = ?, LOGSOURCE = ?, "
				+ "STARTTIMESTAMP = ?, ENDTIMESTAMP = ?, WRITEALSOINFILE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where ABSLOGPROCESSJOB_ID = ?";
		LOAD = "select " + COLUMNS + " from ABSLOGPROCESSJOB where ABSLOGPROCESSJOB_ID = ?";
		REMOVE = "delete from ABSLOGPROCESSJOB where ABSLOGPROCESSJOB_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, AbsLogProcessJob po, long sysUserID) throws Exception {
		// The new id is taken before the insert and is copied into the object only after
		// executeUpdate succeeds, so a failed insert leaves po without an id.
		long id = getTableNextID(Transaction.getConnection(), "ABSLOGPROCESSJOB");
		stmt.setLong(1, id);
		bind(stmt, 2, po, sysUserID);
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, AbsLogProcessJob po, long sysUserID) throws Exception {
		int index = bind(stmt, 1, po, sysUserID);
		stmt.setLong(index, po.getID());
		// Zero updated rows means the id no longer exists. That case becomes an SQLException with
		// vendor code 1403, the same as a missing row in loadInfo.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * Binds ten parameters starting at index and returns the next free index. Starting from 2 in
	 * create it ends at 11 and returns 12; starting from 1 in store it returns 11 for the where
	 * key.
	 */
	private static int bind(PreparedStatement stmt, int index, AbsLogProcessJob po, long sysUserID) throws SQLException {
		// A missing reference becomes -1, and setID writes NULL for any id that is not above zero.
		setID(stmt, index++, po.getPlant() == null ? -1 : po.getPlant().getID());
		setID(stmt, index++, po.getPlantProcess() == null ? -1 : po.getPlantProcess().getID());
		setID(stmt, index++, po.getWorkstation() == null ? -1 : po.getWorkstation().getID());
		setID(stmt, index++, po.getDialog() == null ? -1 : po.getDialog().getID());
		stmt.setString(index++, po.getLogSource());
		stmt.setTimestamp(index++, po.getStartTimestamp());
		stmt.setTimestamp(index++, po.getEndTimestamp());
		// Stored as a Y/N flag; read treats anything other than Y as false.
		stmt.setString(index++, po.isWriteAlsoInFile() ? "Y" : "N");
		// An explicit system user on the object wins; otherwise the acting user passed by the
		// caller is recorded.
		stmt.setLong(index++, po.getSystemUserID() > 0 ? po.getSystemUserID() : sysUserID);
		// The audit timestamp is always the JVM's current time, whatever po holds.
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		return index;
	}

	private static void setID(PreparedStatement stmt, int index, long id) throws SQLException {
		if (id > 0) {
			stmt.setLong(index, id);
		} else {
			stmt.setNull(index, Types.NUMERIC);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, AbsLogProcessJob po) throws Exception {
		stmt.setLong(1, po.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			// read fills the fields from the LOAD row; po already holds the key.
			read(rs, po);
		} finally {
			DbUtils.close(rs);
		}
		// the names that the log viewer shows (and names its file by)
		for (Object[] row : DbUtils.queryRows("select P.CODE, P.NAME, PR.PROCESS_ID, PR.DESCRIPTION, D.CODE, W.CODE, W.DESCRIPTION from ABSLOGPROCESSJOB J"
				+ " left join PLANT P on P.PLANT_ID = J.PLANT_ID left join PLANTPROCESS PP on PP.PLANTPROCESS_ID = J.PLANTPROCESS_ID"
				+ " left join PROCESS PR on PR.PROCESS_ID = PP.PROCESS_ID left join DIALOGS D on D.DIALOG_ID = J.DIALOG_ID"
				+ " left join WORKSTATION W on W.WORKSTATION_ID = J.WORKSTATION_ID where J.ABSLOGPROCESSJOB_ID = ?", po.getID())) {
			// The left joins give one row per job even when references are missing, and columns of
			// absent tables come back as null. Each block checks the reference that read set, so
			// names are copied only onto ids the job actually has.
			if (po.getPlant() != null) {
				po.getPlant().setCode((String) row[0]);
				po.getPlant().setName((String) row[1]);
			}
			// The process id arrives as a Number whose concrete type depends on the driver, so it
			// is narrowed through longValue. A null value means the plant process has no process
			// row.
			if (po.getPlantProcess() != null && row[2] != null) {
				po.getPlantProcess().setProcess(new Process(((Number) row[2]).longValue()));
				po.getPlantProcess().getProcess().setDescription((String) row[3]);
			}
			if (po.getDialog() != null) {
				po.getDialog().setCode((String) row[4]);
			}
			if (po.getWorkstation() != null) {
				po.getWorkstation().setCode((String) row[5]);
				po.getWorkstation().setDescription((String) row[6]);
			}
		}
	}

	private static void read(ResultSet rs, AbsLogProcessJob po) throws SQLException {
		// Starts at column 2 because column 1, the job id, is set by the caller before read.
		int index = 2;
		long id = rs.getLong(index++);
		// wasNull must be checked right after getLong, which returns 0 for SQL NULL. A NULL id
		// gives a null reference, not an object with id 0.
		po.setPlant(rs.wasNull() ? null : new Plant(id));
		id = rs.getLong(index++);
		po.setPlantProcess(rs.wasNull() ? null : new PlantProcess(id));
		id = rs.getLong(index++);
		po.setWorkstation(rs.wasNull() ? null : new Workstation(id));
		id = rs.getLong(index++);
		po.setDialog(rs.wasNull() ? null : new Dialogs(id));
		po.setLogSource(rs.getString(index++));
		po.setStartTimestamp(rs.getTimestamp(index++));
		po.setEndTimestamp(rs.getTimestamp(index++));
		po.setWriteAlsoInFile("Y".equals(rs.getString(index++)));
		// A NULL system user reads as 0.
		po.setSystemUserID(rs.getLong(index++));
		po.setTimestamp(rs.getTimestamp(index));
	}

	@Override
	public List<AbsLogProcessJob> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		List<AbsLogProcessJob> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// 0=0 lets andWhere append its conditions with a leading and, or nothing when the
			// criteria give no where text.
			stmt = Transaction.getConnection().prepareStatement("select " + COLUMNS + " from ABSLOGPROCESSJOB where 0=0 " + andWhere(sc)
					+ " order by ABSLOGPROCESSJOB_ID");
			doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			while (rs.next()) {
				// The id comes from column 1 here, and read carries on from column 2.
				AbsLogProcessJob job = new AbsLogProcessJob(rs.getLong(1));
				read(rs, job);
				list.add(job);
			}
		} catch (Exception e) {
			// Any failure goes to ExceptionHandlerServer; if that returns normally, the list built
			// so far is returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Maps criteria property names to columns. Two raw column names and the bean property
		// startTimestamp are accepted; anything else is rejected.
		switch (property) {
		case "PLANT_ID": return "PLANT_ID";
		case "PLANTPROCESS_ID": return "PLANTPROCESS_ID";
		case "startTimestamp": return "STARTTIMESTAMP";
		default: throw new IllegalArgumentException("Wrong property : " + property);
		}
	}

	/** Stamps the end of the process run with the database's time. */
	public void updateAbsLogProcessJobForEndTimestamp(long absLogProcessJobID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			stmt = Transaction.getConnection().prepareStatement("update ABSLOGPROCESSJOB set ENDTIMESTAMP = ? where ABSLOGPROCESSJOB_ID = ?");
			// The end time is the JVM's current time, the same clock as the audit timestamp in
			// bind.
			stmt.setTimestamp(1, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(2, absLogProcessJobID);
			// An unknown id updates no row and raises no error here.
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/** The plant of the process run that the log part belongs to, or -1. */
	public long getPlantIdFromProcessJob(long absLogProcessJobPartID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Follows the part's foreign key to its job. The part id is the part table's key, so
			// at most one row matches.
			stmt = Transaction.getConnection().prepareStatement("select J.PLANT_ID from ABSLOGPROCESSJOB J, ABSLOGPROCESSJOBPART P "
					+ "where P.ABSLOGPROCESSJOB_ID = J.ABSLOGPROCESSJOB_ID and P.ABSLOGPROCESSJOBPART_ID = ?");
			stmt.setLong(1, absLogProcessJobPartID);
			rs = stmt.executeQuery();
			// No matching part gives -1. A job with a NULL plant gives 0, because getLong returns
			// 0 for NULL.
			return rs.next() ? rs.getLong(1) : -1;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return -1;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/** The criteria's conditions, to append to a query's where clause. */
	private String andWhere(SelectionCriteria sc) {
		String where = getSQLWhere(sc);
		// For example, a where text W becomes " and W ", and null becomes empty, so the query
		// keeps only 0=0.
		return where == null ? "" : " and " + where + " ";
	}
}
