/*
 * Maps the parts of a process run's log between AbsLogProcessJobPart objects and
 * ABSLOGPROCESSJOBPART, and loads each part's lines through the PDAbsLogProcessJobLine bean got
 * from Main. loadInfo and loadAbsLogProcessJobParts attach the lines; getCollection and
 * getSubProcessNameForLog return parts without them. The list queries share one private select,
 * which binds either the criteria values or a single job id. getSubProcessNameForLog finds parts
 * by matching their process name against the name column of a sub-process table chosen by the
 * given SubProcessLogName.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.Main;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.AbsLogProcessJobPart;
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

/** Persistence for ABSLOGPROCESSJOBPART rows: the sub-process parts of a process run's log. */
@Repository
public class PDAbsLogProcessJobPart extends PersistenceDelegate<AbsLogProcessJobPart> {

	/**
	 * read takes columns 2 to 5 in this order; column 1 is the key.
	 */
	private static final String COLUMNS = "ABSLOGPROCESSJOBPART_ID, ABSLOGPROCESSJOB_ID, PROCESSNAME, SYSTEMUSER_ID, TIMESTAMP";

	public PDAbsLogProcessJobPart() {
		// Five parameters, one per column.
		CREATE = "insert into ABSLOGPROCESSJOBPART (" + COLUMNS + ") values (" + getParams(5) + ")";
		STORE = "update ABSLOGPROCESSJOBPART set ABSLOGPROCESSJOB_ID = ?, PROCESSNAME = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
				+ "where ABSLOGPROCESSJOBPART_ID = ?";
		LOAD = "select " + COLUMNS + " from ABSLOGPROCESSJOBPART where ABSLOGPROCESSJOBPART_ID = ?";
		REMOVE = "delete from ABSLOGPROCESSJOBPART where ABSLOGPROCESSJOBPART_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, AbsLogProcessJobPart po, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "ABSLOGPROCESSJOBPART");
		stmt.setLong(1, id);
		bind(stmt, 2, po, sysUserID);
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, AbsLogProcessJobPart po, long sysUserID) throws Exception {
		int index = bind(stmt, 1, po, sysUserID);
		stmt.setLong(index, po.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private static int bind(PreparedStatement stmt, int index, AbsLogProcessJobPart po, long sysUserID) throws SQLException {
		// A missing job, or one without an id above zero, is stored as NULL, and read turns NULL
		// back into a null job.
		if (po.getAbsLogProcessJob() != null && po.getAbsLogProcessJob().getID() > 0) {
			stmt.setLong(index++, po.getAbsLogProcessJob().getID());
		} else {
			stmt.setNull(index++, Types.NUMERIC);
		}
		stmt.setString(index++, po.getProcessName());
		stmt.setLong(index++, po.getSystemUserID() > 0 ? po.getSystemUserID() : sysUserID);
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		return index;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, AbsLogProcessJobPart po) throws Exception {
		stmt.setLong(1, po.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			read(rs, po);
		} finally {
			DbUtils.close(rs);
		}
		// Lines are loaded after the result set is closed, and only when the row was found,
		// because a missing row throws first.
		loadLines(po);
	}

	/** The lines of the part, as the log viewer and the log status read them. */
	private static void loadLines(AbsLogProcessJobPart part) throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		// PDAbsLogProcessJobLine.getDBColumnByProperty maps this property name to
		// L.ABSLOGPROCESSJOBPART_ID; the other two arguments are passed on as they are.
		sc.addCondition("ABSLOGPROCESSJOBPART", 1, part.getID(), 9);
		// Each part costs one extra query, and a part with no lines gets an empty list.
		part.setAllAbsLogProcessJobLines(Main.getBean(PDAbsLogProcessJobLine.class).getCollection(sc));
	}

	private static void read(ResultSet rs, AbsLogProcessJobPart po) throws SQLException {
		long jobID = rs.getLong(2);
		// The wasNull check works as in the job delegate: NULL gives a null job, not an id of 0.
		po.setAbsLogProcessJob(rs.wasNull() ? null : new AbsLogProcessJob(jobID));
		po.setProcessName(rs.getString(3));
		po.setSystemUserID(rs.getLong(4));
		po.setTimestamp(rs.getTimestamp(5));
	}

	@Override
	public List<AbsLogProcessJobPart> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// The -1 is never bound here; select uses the job id only when sc is null.
		return select("select " + COLUMNS + " from ABSLOGPROCESSJOBPART where 0=0 " + andWhere(sc) + " order by ABSLOGPROCESSJOBPART_ID", sc, -1);
	}

	/** The parts of the process run, in the order they were made, each with its lines. */
	public ArrayList<AbsLogProcessJobPart> loadAbsLogProcessJobParts(long absLogProcessJobID) throws ServerArchipelException {
		// Passing null criteria makes select bind the job id to the single placeholder.
		ArrayList<AbsLogProcessJobPart> parts = select("select " + COLUMNS + " from ABSLOGPROCESSJOBPART where ABSLOGPROCESSJOB_ID = ? order by ABSLOGPROCESSJOBPART_ID", null,
				absLogProcessJobID);
		// One lines query runs per part, so a run with n parts takes n+1 queries.
		for (AbsLogProcessJobPart part : parts) {
			loadLines(part);
		}
		return parts;
	}

	/** The log parts of the sub process (by its name) in the runs that started between the dates. */
	public List<AbsLogProcessJobPart> getSubProcessNameForLog(long subProcessId, AbsLogProcessJobPart.SubProcessLogName subProcessLogName,
			Timestamp fromDate, Timestamp toDate) throws ServerArchipelException {
		// Identifiers cannot be bound, so the table and column names from subProcessLogName are
		// pasted into the SQL, and the key column is built as the table name plus _ID. For
		// example, table X and column N give: select S.N from X S where S.X_ID = ?.
		String sql = "select P.ABSLOGPROCESSJOBPART_ID, P.ABSLOGPROCESSJOB_ID, P.PROCESSNAME, P.SYSTEMUSER_ID, P.TIMESTAMP from ABSLOGPROCESSJOBPART P "
				+ "join ABSLOGPROCESSJOB J on J.ABSLOGPROCESSJOB_ID = P.ABSLOGPROCESSJOB_ID "
				+ "where P.PROCESSNAME = (select S." + subProcessLogName.getNameColumn() + " from " + subProcessLogName.getTableName() + " S where S."
				+ subProcessLogName.getTableName() + "_ID = ?) and J.STARTTIMESTAMP between ? and ? order by J.STARTTIMESTAMP, P.ABSLOGPROCESSJOBPART_ID";
		List<AbsLogProcessJobPart> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			// The bounds are inclusive, since between also matches start times equal to either
			// date. Parts come ordered by run start, then by part id.
			stmt.setLong(1, subProcessId);
			stmt.setTimestamp(2, fromDate);
			stmt.setTimestamp(3, toDate);
			rs = stmt.executeQuery();
			while (rs.next()) {
				// Parts are returned here without their lines.
				AbsLogProcessJobPart part = new AbsLogProcessJobPart(rs.getLong(1));
				read(rs, part);
				list.add(part);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	/**
	 * Binds either the criteria values or, when sc is null, the job id as parameter 1, so the SQL
	 * must have placeholders to match.
	 */
	private ArrayList<AbsLogProcessJobPart> select(String sql, SelectionCriteria sc, long jobID) throws ServerArchipelException {
		ArrayList<AbsLogProcessJobPart> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			if (sc != null) {
				doBindVariables(stmt, sc);
			} else {
				stmt.setLong(1, jobID);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				AbsLogProcessJobPart part = new AbsLogProcessJobPart(rs.getLong(1));
				read(rs, part);
				list.add(part);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// The bean and column spellings of the job reference map to the same unprefixed column,
		// since these queries use no alias.
		if ("ABSLOGPROCESSJOB_ID".equals(property) || "absLogProcessJob".equals(property)) return "ABSLOGPROCESSJOB_ID";
		if ("processName".equals(property)) return "PROCESSNAME";
		throw new IllegalArgumentException("Wrong property : " + property);
	}

	/** The criteria's conditions, to append to a query's where clause. */
	private String andWhere(SelectionCriteria sc) {
		String where = getSQLWhere(sc);
		return where == null ? "" : " and " + where + " ";
	}
}
