/*
 * Maps the stack trace of a log message to its ABSLOGSTACKTRACE row. The row has no key of its
 * own: it is keyed by the message's id. The constructor fills the inherited CREATE, STORE, LOAD
 * and REMOVE strings, and the overrides below receive statements prepared from them. Every read
 * goes through read, and getStackTraceForAbsLog runs the same lookup as LOAD without needing an
 * object first.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.AbsLog;
import obvatia.bl.applicationaccess.AbsLogStackTrace;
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

/** Persistence for ABSLOGSTACKTRACE rows: the stack trace of a general log message, by the message's id (ABSLOG_ID). */
@Repository
public class PDAbsLogStackTrace extends PersistenceDelegate<AbsLogStackTrace> {

	/**
	 * Shared by LOAD and getStackTraceForAbsLog so that both give the column order read expects: 1
	 * ABSLOG_ID, 2 STACKTRACE, 3 SYSTEMUSER_ID, 4 TIMESTAMP.
	 */
	private static final String SELECT = "select ABSLOG_ID, STACKTRACE, SYSTEMUSER_ID, TIMESTAMP from ABSLOGSTACKTRACE where ABSLOG_ID = ?";

	public PDAbsLogStackTrace() {
		CREATE = "insert into ABSLOGSTACKTRACE (ABSLOG_ID, STACKTRACE, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?)";
		STORE = "update ABSLOGSTACKTRACE set STACKTRACE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where ABSLOG_ID = ?";
		LOAD = SELECT;
		REMOVE = "delete from ABSLOGSTACKTRACE where ABSLOG_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, AbsLogStackTrace po, long sysUserID) throws Exception {
		// No ID is generated. The key is the log message's ID, so the AbsLog must be set before
		// create, and a second create for the same message uses the same key again.
		stmt.setLong(1, po.getAbsLog().getID());
		stmt.setString(2, po.getStackTrace());
		stmt.setLong(3, sysUserID);
		// The audit time is the server clock at binding time, not a value taken from the object.
		stmt.setTimestamp(4, Timestamp.valueOf(LocalDateTime.now()));
		stmt.executeUpdate();
		// The object's ID mirrors the log message's ID, which matches what read sets on load.
		po.setID(po.getAbsLog().getID());
		return po.getID();
	}

	@Override
	public void store(PreparedStatement stmt, AbsLogStackTrace po, long sysUserID) throws Exception {
		stmt.setString(1, po.getStackTrace());
		stmt.setLong(2, sysUserID);
		stmt.setTimestamp(3, Timestamp.valueOf(LocalDateTime.now()));
		stmt.setLong(4, po.getAbsLog().getID());
		// An update that matches no row means no trace is stored for that message. It is raised as
		// an SQLException with vendor code 1403 instead of passing silently.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, AbsLogStackTrace po) throws Exception {
		// LOAD filters on ABSLOG_ID, so the key comes from the attached AbsLog, not from
		// po.getID().
		stmt.setLong(1, po.getAbsLog().getID());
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

	private static void read(ResultSet rs, AbsLogStackTrace po) throws SQLException {
		// Column 1 fills both the ID and a new AbsLog that holds only that ID; the AbsLog's other
		// fields stay unloaded.
		po.setID(rs.getLong(1));
		po.setAbsLog(new AbsLog(rs.getLong(1)));
		po.setStackTrace(rs.getString(2));
		po.setSystemUserID(rs.getLong(3));
		po.setTimestamp(rs.getTimestamp(4));
	}

	@Override
	public List<AbsLogStackTrace> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		List<AbsLogStackTrace> list = new ArrayList<>();
		String where = getSQLWhere(sc);
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement("select ABSLOG_ID, STACKTRACE, SYSTEMUSER_ID, TIMESTAMP from ABSLOGSTACKTRACE"
					+ (where == null ? "" : " where " + where));
			doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			while (rs.next()) {
				AbsLogStackTrace st = new AbsLogStackTrace();
				read(rs, st);
				list.add(st);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	/** The stack trace of the log message, or null when it has none. */
	public static AbsLogStackTrace getStackTraceForAbsLog(long absLogID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(SELECT);
			stmt.setLong(1, absLogID);
			rs = stmt.executeQuery();
			// A missing row is an expected case here and yields null, whereas loadInfo throws for
			// the same case.
			if (!rs.next()) {
				return null;
			}
			AbsLogStackTrace st = new AbsLogStackTrace();
			read(rs, st);
			return st;
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
}
