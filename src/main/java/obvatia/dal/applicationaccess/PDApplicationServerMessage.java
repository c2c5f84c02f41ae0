/*
 * Maps ApplicationServerMessage objects to and from the APPLICATIONSERVERMESSAGE table. create,
 * store and loadInfo each receive a prepared statement built from the SQL set in the constructor
 * and fill in its parameters. create and store share bind, so the insert and update parameter
 * orders stay in step with the column lists. loadInfo, select and the lists built on it share
 * read, which relies on the fixed column order of COLUMNS. Failures in select are passed to
 * ExceptionHandlerServer, and when that handler returns, the list gathered so far is returned.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.ApplicationServer;
import obvatia.bl.applicationaccess.ApplicationServerMessage;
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

/** Persistence for APPLICATIONSERVERMESSAGE rows: the messages shown to the users of an application server. */
@Repository
public class PDApplicationServerMessage extends PersistenceDelegate<ApplicationServerMessage> {

	/**
	 * read depends on this order: position 1 is the id, then server id, message, message
	 * timestamp, system user and timestamp.
	 */
	protected static final String COLUMNS = "T.APPLICATIONSERVERMESSAGE_ID, T.APPLICATIONSERVER_ID, T.MESSAGE, T.MESSAGETIMESTAMP, T.SYSTEMUSER_ID, T.TIMESTAMP";

	public PDApplicationServerMessage() {
		// The id comes first in the insert and last in the update. create therefore binds it at 1
		// and starts bind at 2, while store binds it at the index bind returns: 6 after filling 1
		// to 5.
		CREATE = "insert into APPLICATIONSERVERMESSAGE (APPLICATIONSERVERMESSAGE_ID, APPLICATIONSERVER_ID, MESSAGE, MESSAGETIMESTAMP, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(6) + ")";
		STORE = "update APPLICATIONSERVERMESSAGE set APPLICATIONSERVER_ID = ?, MESSAGE = ?, MESSAGETIMESTAMP = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where APPLICATIONSERVERMESSAGE_ID = ?";
		LOAD = "select " + COLUMNS + " from APPLICATIONSERVERMESSAGE T where T.APPLICATIONSERVERMESSAGE_ID = ?";
		REMOVE = "delete from APPLICATIONSERVERMESSAGE where APPLICATIONSERVERMESSAGE_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, ApplicationServerMessage po, long sysUserID) throws Exception {
		// The id is drawn from the transaction's connection before the insert and copied into po
		// only after executeUpdate returns, so a failed insert leaves po's id unchanged.
		long id = getTableNextID(Transaction.getConnection(), "APPLICATIONSERVERMESSAGE");
		stmt.setLong(1, id);
		bind(stmt, 2, po, sysUserID);
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, ApplicationServerMessage po, long sysUserID) throws Exception {
		int index = bind(stmt, 1, po, sysUserID);
		stmt.setLong(index, po.getID());
		// No updated row means no row has this id; this is reported as an SQLException with vendor
		// code 1403, the same code loadInfo uses for a missing row.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * Fills the five shared columns from index onward and returns the next free index. Starting at
	 * 2 it fills 2 to 6 and returns 7; starting at 1 it fills 1 to 5 and returns 6. The system
	 * user comes from the caller and the timestamp from the clock, never from po.
	 */
	private static int bind(PreparedStatement stmt, int index, ApplicationServerMessage po, long sysUserID) throws SQLException {
		// A message without a server is stored as SQL NULL, which read turns back into null.
		if (po.getApplicationServer() != null) {
			stmt.setLong(index++, po.getApplicationServer().getID());
		} else {
			stmt.setNull(index++, Types.NUMERIC);
		}
		stmt.setString(index++, po.getMessage());
		stmt.setTimestamp(index++, po.getMessageTimestamp());
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		return index;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ApplicationServerMessage po) throws Exception {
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
	protected static void read(ResultSet rs, ApplicationServerMessage po) throws SQLException {
		// Starts at 2 because the caller already holds the id: select builds the object from
		// column 1, and loadInfo bound it as the key.
		int index = 2;
		long applicationServerID = rs.getLong(index++);
		// getLong returns 0 for NULL, so wasNull is checked right after it to keep a missing
		// server apart from id 0.
		po.setApplicationServer(rs.wasNull() ? null : new ApplicationServer(applicationServerID));
		po.setMessage(rs.getString(index++));
		po.setMessageTimestamp(rs.getTimestamp(index++));
		po.setSystemUserID(rs.getLong(index++));
		po.setTimestamp(rs.getTimestamp(index));
	}

	@Override
	public List<ApplicationServerMessage> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = getSQLWhere(sc);
		// The where clause is appended only when the criteria produce one, and ordering by id
		// keeps the list order stable.
		return select("select " + COLUMNS + " from APPLICATIONSERVERMESSAGE T" + (where == null ? "" : " where " + where) + " order by T.APPLICATIONSERVERMESSAGE_ID", sc);
	}

	/** The rows of the query (COLUMNS), binding the criteria's values or the parameters. */
	protected List<ApplicationServerMessage> select(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<ApplicationServerMessage> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			// With null criteria only the positional params are bound; params are always set from
			// index 1.
			if (sc != null) {
				doBindVariables(stmt, sc);
			}
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(i + 1, params[i]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				ApplicationServerMessage po = new ApplicationServerMessage(rs.getLong(1));
				read(rs, po);
				list.add(po);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	/** The text of the message of the type in the language, or null when there is none. */
	public String getApplicationServerMessageByTypeAndLanguage(ApplicationServerMessage.Type messageType, long languageID) throws ServerArchipelException {
		// The enum's ordinal is the stored MESSAGETYPE, so reordering the Type constants changes
		// which rows match. Sorting by id descending makes the highest id win: if ids 4 and 9 both
		// match, the text of row 9 is returned.
		List<Object[]> rows = DbUtils.queryRows("select MESSAGE from APPLICATIONSERVERMESSAGE where MESSAGETYPE = ? and LANGUAGE_ID = ? order by APPLICATIONSERVERMESSAGE_ID desc",
				messageType.ordinal(), languageID);
		return rows.isEmpty() ? null : (String) rows.get(0)[0];
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Maps property names to aliased columns for where clauses built from SelectionCriteria.
		// Any other property falls back to T. plus its upper-cased name, for example timestamp
		// becomes T.TIMESTAMP.
		switch (property) {
		case "applicationServer": return "T.APPLICATIONSERVER_ID";
		case "message": return "T.MESSAGE";
		case "messageTimestamp": return "T.MESSAGETIMESTAMP";
		default: return "T." + property.toUpperCase();
		}
	}

}
