/*
 * Maps single log messages between AbsLogProcessJobLine objects and ABSLOGPROCESSJOBLINE, with the
 * same create, store and load pattern as the job and part delegates. Every query selects through
 * the alias L, so one COLUMNS text serves both single-table reads and the three-table join that
 * fetches a user's new messages. Results come in ascending line id order. The polling query uses
 * that order: the caller passes the highest line id it has seen and gets only later lines.
 * getCurrentDBTimestamp reads the database's clock instead of the JVM's.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.AbsLogProcessJobLine;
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

/** Persistence for ABSLOGPROCESSJOBLINE rows: the messages (at most 1000 characters each) of a process run's log. */
@Repository
public class PDAbsLogProcessJobLine extends PersistenceDelegate<AbsLogProcessJobLine> {

	/**
	 * Prefixed with L so that it also fits the join query; read depends on this order.
	 */
	private static final String COLUMNS = "L.ABSLOGPROCESSJOBLINE_ID, L.ABSLOGPROCESSJOBPART_ID, L.ROUTECONTROL_ID, L.PRIORITY, L.MESSAGE, "
			+ "L.SYSTEMUSER_ID, L.TIMESTAMP";

	public PDAbsLogProcessJobLine() {
		// The insert lists the unprefixed names in the same order as COLUMNS, seven parameters in
		// all.
		CREATE = "insert into ABSLOGPROCESSJOBLINE (ABSLOGPROCESSJOBLINE_ID, ABSLOGPROCESSJOBPART_ID, ROUTECONTROL_ID, PRIORITY, MESSAGE, "
				+ "SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(7) + ")";
		// The part id is in the SET list, so store can move a line to another part; the key is the
		// seventh parameter.
		STORE = "update ABSLOGPROCESSJOBLINE set ABSLOGPROCESSJOBPART_ID = ?, ROUTECONTROL_ID = ?, PRIORITY = ?, MESSAGE = ?, "
				+ "SYSTEMUSER_ID = ?, TIMESTAMP = ? where ABSLOGPROCESSJOBLINE_ID = ?";
		LOAD = "select " + COLUMNS + " from ABSLOGPROCESSJOBLINE L where L.ABSLOGPROCESSJOBLINE_ID = ?";
		REMOVE = "delete from ABSLOGPROCESSJOBLINE where ABSLOGPROCESSJOBLINE_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, AbsLogProcessJobLine po, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "ABSLOGPROCESSJOBLINE");
		stmt.setLong(1, id);
		bind(stmt, 2, po, sysUserID);
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, AbsLogProcessJobLine po, long sysUserID) throws Exception {
		int index = bind(stmt, 1, po, sysUserID);
		stmt.setLong(index, po.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * Binds six parameters: from index 2 in create it ends at 7, and from 1 in store it returns 7
	 * for the key.
	 */
	private static int bind(PreparedStatement stmt, int index, AbsLogProcessJobLine po, long sysUserID) throws SQLException {
		// The part reference is required: with no part, getID throws NullPointerException before
		// anything is sent.
		stmt.setLong(index++, po.getAbsLogProcessJobPart().getID());
		// A route control id of 0 or less is stored as NULL, and read turns NULL back into 0.
		if (po.getRouteControlID() > 0) {
			stmt.setLong(index++, po.getRouteControlID());
		} else {
			stmt.setNull(index++, Types.NUMERIC);
		}
		stmt.setInt(index++, po.getPriority());
		stmt.setString(index++, po.getMessage());
		stmt.setLong(index++, po.getSystemUserID() > 0 ? po.getSystemUserID() : sysUserID);
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		return index;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, AbsLogProcessJobLine po) throws Exception {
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
	}

	private static void read(ResultSet rs, AbsLogProcessJobLine po) throws SQLException {
		// The part is an id-only object; its name and job are not loaded.
		po.setAbsLogProcessJobPart(new AbsLogProcessJobPart(rs.getLong(2)));
		po.setRouteControlID(rs.getLong(3));
		po.setPriority(rs.getInt(4));
		po.setMessage(rs.getString(5));
		po.setSystemUserID(rs.getLong(6));
		po.setTimestamp(rs.getTimestamp(7));
		// The creation timestamp equals the row's last write time, because bind resets TIMESTAMP
		// on every store.
		po.setCreationTimestamp(po.getTimestamp());
	}

	@Override
	public List<AbsLogProcessJobLine> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		List<AbsLogProcessJobLine> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// 0=0 keeps the query valid when andWhere adds nothing.
			stmt = Transaction.getConnection().prepareStatement("select " + COLUMNS + " from ABSLOGPROCESSJOBLINE L where 0=0 " + andWhere(sc)
					+ " order by L.ABSLOGPROCESSJOBLINE_ID");
			doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			while (rs.next()) {
				AbsLogProcessJobLine line = new AbsLogProcessJobLine(rs.getLong(1));
				read(rs, line);
				list.add(line);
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
		// Three spellings of the part reference all map to the same column. The L prefix matches
		// the alias used by every query in this class.
		if ("ABSLOGPROCESSJOBPART_ID".equals(property) || "ABSLOGPROCESSJOBPART".equals(property) || "absLogProcessJobPart".equals(property)) return "L.ABSLOGPROCESSJOBPART_ID";
		if ("priority".equals(property)) return "L.PRIORITY";
		throw new IllegalArgumentException("Wrong property : " + property);
	}

	public Timestamp getCurrentDBTimestamp() throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// CURRENT_TIMESTAMP from DUAL gives the database server's time, independent of the JVM
			// clock.
			stmt = Transaction.getConnection().prepareStatement("select CURRENT_TIMESTAMP from DUAL");
			rs = stmt.executeQuery();
			// This query always yields one row, so the result of next is not checked.
			rs.next();
			return rs.getTimestamp(1);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// null is returned if the handler does not rethrow.
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * The messages after the given line of the user's process runs started since the timestamp,
	 * of the parts whose process name starts with the identifier.
	 */
	public List<AbsLogProcessJobLine> getLatestProcessJobMessagesForSystemUser(long systemUserID, long latestAbsLogProcessJobLineID,
			Timestamp latestJobRunStartTimestamp, String processIdentifier) throws ServerArchipelException {
		List<AbsLogProcessJobLine> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement("select " + COLUMNS
					+ " from ABSLOGPROCESSJOBLINE L, ABSLOGPROCESSJOBPART P, ABSLOGPROCESSJOB J"
					+ " where L.ABSLOGPROCESSJOBPART_ID = P.ABSLOGPROCESSJOBPART_ID and P.ABSLOGPROCESSJOB_ID = J.ABSLOGPROCESSJOB_ID"
					+ " and J.SYSTEMUSER_ID = ? and L.ABSLOGPROCESSJOBLINE_ID > ? and J.STARTTIMESTAMP >= ? and P.PROCESSNAME like ?"
					+ " order by L.ABSLOGPROCESSJOBLINE_ID");
			// Ascending id order lets the caller take the last element's id as the next
			// latestAbsLogProcessJobLineID.
			stmt.setLong(1, systemUserID);
			stmt.setLong(2, latestAbsLogProcessJobLineID);
			stmt.setTimestamp(3, latestJobRunStartTimestamp);
			// A null identifier becomes the pattern %, which matches every non-null process name.
			// Any % or _ in the identifier acts as a wildcard.
			stmt.setString(4, (processIdentifier == null ? "" : processIdentifier) + "%");
			rs = stmt.executeQuery();
			while (rs.next()) {
				AbsLogProcessJobLine line = new AbsLogProcessJobLine(rs.getLong(1));
				read(rs, line);
				list.add(line);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	/** The criteria's conditions, to append to a query's where clause. */
	private String andWhere(SelectionCriteria sc) {
		String where = getSQLWhere(sc);
		return where == null ? "" : " and " + where + " ";
	}
}
