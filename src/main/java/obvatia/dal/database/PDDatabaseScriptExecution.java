/*
 * Stores, loads and lists the executions of database scripts. create, store and loadInfo use the
 * constructor's statements and share bind, which writes the seven columns after the ID in one
 * fixed order. The public create(po, sysUserID) runs the insert for an explicit user, on a
 * statement it prepares and always closes itself. getCollection first reads the matching IDs and
 * then loads each execution in full.
 */
package obvatia.dal.database;

import obvatia.util.SelectionCriteria;
import java.util.ArrayList;
import java.util.List;
import obvatia.bl.database.DatabaseScript;
import obvatia.bl.database.DatabaseScriptExecution;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;

import org.springframework.stereotype.Repository;

/** Persistence for DATABASESCRIPTEXECUTION: each run of a database script, with its result (0 success, 1 failure). */
@Repository
public class PDDatabaseScriptExecution extends PersistenceDelegate<DatabaseScriptExecution> {

	public PDDatabaseScriptExecution() {
		// getParams(8) yields the eight placeholders, with the ID first.
		CREATE = "insert into DATABASESCRIPTEXECUTION (DATABASESCRIPTEXECUTION_ID, DATABASESCRIPT_ID, SCRIPT, REFERENCE, RESULT, COMMENTS, SYSTEMUSER_ID, TIMESTAMP) values ("
				+ getParams(8) + ")";
		STORE = "update DATABASESCRIPTEXECUTION set DATABASESCRIPT_ID = ?, SCRIPT = ?, REFERENCE = ?, RESULT = ?, COMMENTS = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
				+ "where DATABASESCRIPTEXECUTION_ID = ?";
		LOAD = "select DATABASESCRIPTEXECUTION_ID, DATABASESCRIPT_ID, SCRIPT, REFERENCE, RESULT, COMMENTS, SYSTEMUSER_ID, TIMESTAMP from DATABASESCRIPTEXECUTION "
				+ "where DATABASESCRIPTEXECUTION_ID = ?";
		REMOVE = "delete from DATABASESCRIPTEXECUTION where DATABASESCRIPTEXECUTION_ID = ?";
	}

	/** Creates the execution for the given system user (a plant process runs without a session user). */
	public long create(DatabaseScriptExecution po, long sysUserID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(CREATE);
			// Delegates to the statement-level create below; finally closes the statement on every
			// path.
			return create(stmt, po, sysUserID);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// 0 is returned only if the handler returns instead of throwing.
			return 0;
		} finally {
			DbUtils.close(stmt);
		}
	}

	@Override
	public long create(PreparedStatement stmt, DatabaseScriptExecution po, long sysUserID) throws Exception {
		// The ID is set on the object only after the insert has run, so a failed insert leaves the
		// object's ID unchanged.
		long id = getTableNextID(Transaction.getConnection(), "DATABASESCRIPTEXECUTION");
		stmt.setLong(1, id);
		bind(stmt, 2, po, sysUserID);
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, DatabaseScriptExecution po, long sysUserID) throws Exception {
		// bind starts at 1 and returns 8, where STORE expects the ID.
		int index = bind(stmt, 1, po, sysUserID);
		stmt.setLong(index, po.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private static int bind(PreparedStatement stmt, int index, DatabaseScriptExecution po, long sysUserID) throws SQLException {
		// Without a script the column is bound null; otherwise it gets the script's ID.
		stmt.setObject(index++, po.getDatabaseScript() == null ? null : po.getDatabaseScript().getID());
		stmt.setString(index++, po.getScript());
		stmt.setString(index++, po.getReference());
		stmt.setInt(index++, po.getResult());
		stmt.setString(index++, po.getComment());
		stmt.setLong(index++, sysUserID);
		// An object's own timestamp is kept, and only a null one is replaced by the current time.
		stmt.setTimestamp(index++, po.getTimestamp() != null ? po.getTimestamp() : Timestamp.valueOf(LocalDateTime.now()));
		return index;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, DatabaseScriptExecution po) throws Exception {
		stmt.setLong(1, po.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			// Only the script's ID is set, and a null DATABASESCRIPT_ID reads as 0, giving a
			// script with ID 0. Column 1, the execution ID, is already on the object.
			po.setDatabaseScript(new DatabaseScript(rs.getLong(2)));
			po.setScript(rs.getString(3));
			po.setReference(rs.getString(4));
			po.setResult(rs.getInt(5));
			po.setComment(rs.getString(6));
			po.setSystemUserID(rs.getLong(7));
			po.setTimestamp(rs.getTimestamp(8));
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public List<DatabaseScriptExecution> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = getSQLWhere(sc);
		List<DatabaseScriptExecution> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Only IDs are selected here; the full rows come from load below.
			stmt = Transaction.getConnection().prepareStatement("select DATABASESCRIPTEXECUTION_ID from DATABASESCRIPTEXECUTION" + (where == null ? "" : " where " + where) + " order by DATABASESCRIPTEXECUTION_ID");
			if (sc != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				list.add(new DatabaseScriptExecution(rs.getLong(1)));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Each execution is loaded after the ID query's result set and statement are closed, at
		// the cost of one LOAD query per ID.
		for (DatabaseScriptExecution po : list) {
			load(po);
		}
		return list;
	}
}
