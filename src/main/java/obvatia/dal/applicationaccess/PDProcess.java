/*
 * Maps Process objects to and from PROCESS rows for the shared persistence framework. The
 * constructor fills in the inherited CREATE, STORE, LOAD and REMOVE statements, and create, store
 * and loadInfo bind or read their placeholders. bind and read share one column order, the one in
 * COLUMNS after the id, so adding a column means changing COLUMNS, the SQL strings, bind and read
 * together. Every list query goes through select, which builds each Process from column 1 and lets
 * read fill the rest. ACTIVE is stored as "Y" or "N".
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.Process;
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

/** Persistence for PROCESS rows: the kinds of scheduled process that plants can schedule. */
@Repository
public class PDProcess extends PersistenceDelegate<Process> {

	/**
	 * Every query that uses these columns must alias PROCESS as T. read depends on this order,
	 * with the id first.
	 */
	protected static final String COLUMNS = "T.PROCESS_ID, T.DESCRIPTION, T.LOGFILENAME, T.ACTIVE, T.SYSTEMUSER_ID, T.TIMESTAMP";

	public PDProcess() {
		CREATE = "insert into PROCESS (PROCESS_ID, DESCRIPTION, LOGFILENAME, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(6) + ")";
		STORE = "update PROCESS set DESCRIPTION = ?, LOGFILENAME = ?, ACTIVE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PROCESS_ID = ?";
		LOAD = "select " + COLUMNS + " from PROCESS T where T.PROCESS_ID = ?";
		REMOVE = "delete from PROCESS where PROCESS_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, Process po, long sysUserID) throws Exception {
		// The id is fetched before the insert but written to the object only after executeUpdate
		// returns, so a failed insert leaves the object's id as it was.
		long id = getTableNextID(Transaction.getConnection(), "PROCESS");
		stmt.setLong(1, id);
		// Starting at 2 leaves placeholder 1 for the id; bind then fills DESCRIPTION through
		// TIMESTAMP at placeholders 2 to 6.
		bind(stmt, 2, po, sysUserID);
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, Process po, long sysUserID) throws Exception {
		// bind fills the five SET values from placeholder 1 and returns 6, the placeholder of the
		// where clause's PROCESS_ID.
		int index = bind(stmt, 1, po, sysUserID);
		stmt.setLong(index, po.getID());
		// A zero update count means no row has this id; it is raised as an SQLException with
		// vendor code 1403 instead of passing silently.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * Returns the next free placeholder so callers can append their keys after it. The timestamp
	 * is the server's current local time at binding, and the system user is the caller's argument,
	 * not the object's.
	 */
	private static int bind(PreparedStatement stmt, int index, Process po, long sysUserID) throws SQLException {
		stmt.setString(index++, po.getDescription());
		stmt.setString(index++, po.getLogFileName());
		stmt.setString(index++, po.isActive() ? "Y" : "N");
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		return index;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, Process po) throws Exception {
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

	/** Reads a row of COLUMNS. */
	protected static void read(ResultSet rs, Process po) throws SQLException {
		// Column 1, the id, is read by the caller: loadInfo keeps the object's id, and select
		// passes it to the constructor.
		int index = 2;
		po.setDescription(rs.getString(index++));
		po.setLogFileName(rs.getString(index++));
		// Anything other than "Y", including NULL, reads as inactive.
		po.setActive("Y".equals(rs.getString(index++)));
		po.setSystemUserID(rs.getLong(index++));
		po.setTimestamp(rs.getTimestamp(index));
	}

	@Override
	public List<Process> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// The "0=0" lets andWhere's " and ..." be appended whether or not the criteria add
		// conditions.
		return select("select " + COLUMNS + " from PROCESS T where 0=0 " + andWhere(sc) + " order by T.PROCESS_ID", sc);
	}

	/** The rows of the query (COLUMNS), binding the criteria's values or the parameters. */
	protected List<Process> select(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<Process> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			// Null criteria bind nothing, so only the explicit params fill placeholders, by
			// position from 1.
			if (sc != null) {
				doBindVariables(stmt, sc);
			}
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(i + 1, params[i]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				Process po = new Process(rs.getLong(1));
				read(rs, po);
				list.add(po);
			}
		} catch (Exception e) {
			// If the handler returns instead of throwing, the rows read so far are returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		switch (property) {
		case "description": return "T.DESCRIPTION";
		case "logFileName": return "T.LOGFILENAME";
		case "active": return "T.ACTIVE";
		// Any other property is upper-cased into a column name; for example, "systemUserID"
		// becomes "T.SYSTEMUSERID".
		default: return "T." + property.toUpperCase();
		}
	}

	/** The active processes, to schedule for the current plant. */
	public List<Process> getProcessListAllowedForCurrentUserPlant() throws ServerArchipelException {
		// The query has no placeholders and no criteria. It returns only rows with ACTIVE = 'Y',
		// sorted by description.
		return select("select " + COLUMNS + " from PROCESS T where T.ACTIVE = 'Y' order by T.DESCRIPTION", null);
	}

	/** The criteria's conditions, to append to a query's where clause. */
	private String andWhere(SelectionCriteria sc) {
		String where = getSQLWhere(sc);
		// A null where yields an empty string; for example, "T.ACTIVE = ?" becomes " and T.ACTIVE
		// = ? ".
		return where == null ? "" : " and " + where + " ";
	}
}
