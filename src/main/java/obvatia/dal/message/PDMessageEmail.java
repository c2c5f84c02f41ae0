/*
 * Maps MessageEmail objects to MESSAGE_EMAIL rows. TABLE_FIELDS fixes one column order that
 * CREATE, LOAD, getCollectionWhere and readDataIntoObject rely on. createOrStore binds that order
 * for both insert and update, with the ID first for an insert and last for an update. Criteria
 * lookups turn the where clause from getSQLWhere into one query, and getDBColumnByProperty maps
 * property names to columns.
 */
package obvatia.dal.message;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import obvatia.bl.message.MessageEmail;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Repository;

/**
 * Persists MessageEmail objects in MESSAGE_EMAIL.
 */
@Repository
public class PDMessageEmail extends PersistenceDelegate<MessageEmail> {

	/**
	 * Adding or moving a column means changing TABLE_FIELDS, getParams(12), STORE,
	 * readDataIntoObject and createOrStore together, or binds and reads shift.
	 */
	public PDMessageEmail() {
		TABLENAME = "MESSAGE_EMAIL";
		TABLENAME_ID = "MESSAGE_ID";
		TABLE_FIELDS = "MESSAGE_ID, MESSAGETYPE, SENDER, EMAILTO, EMAILCC, EMAILBCC, SUBJECT, MESSAGE, IMPORTANCE, SENDDATE, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into MESSAGE_EMAIL (" + TABLE_FIELDS + ") values (" + getParams(12) + ")";
		STORE = "update MESSAGE_EMAIL set MESSAGETYPE = ?, SENDER = ?, EMAILTO = ?, EMAILCC = ?, EMAILBCC = ?, SUBJECT = ?, MESSAGE = ?, IMPORTANCE = ?, SENDDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where MESSAGE_ID = ?";
		LOAD = "select " + TABLE_FIELDS + " from MESSAGE_EMAIL where MESSAGE_ID = ?";
		REMOVE = "delete from MESSAGE_EMAIL where MESSAGE_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from MESSAGE_EMAIL where MESSAGE_ID = ? for update";
	}

	@Override
	public List<MessageEmail> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		return getCollectionWhere(getSQLWhere(sc), sc);
	}

	/** The rows that match the where clause (null: all), its markers bound from the criteria. */
	protected List<MessageEmail> getCollectionWhere(String sqlWhere, SelectionCriteria sc) throws ServerArchipelException {
		// Rows come ordered by ID; a query failure is handed to the exception handler and the rows
		// read so far are returned.
		List<MessageEmail> al = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sql = "select " + TABLE_FIELDS + " from MESSAGE_EMAIL" + (sqlWhere != null ? " where " + sqlWhere : "") + " order by MESSAGE_ID";
			stmt = Transaction.getConnection().prepareStatement(sql);
			// Markers are bound only when there is a where clause and criteria to bind them from.
			if (sqlWhere != null && sc != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				MessageEmail obj = new MessageEmail(rs.getLong(1));
				// Column 1 is the ID, already used for the constructor, so reading starts at 2.
				readDataIntoObject(rs, obj, 2);
				al.add(obj);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/** Reads the columns after the ID, from idx on, into the object; returns the next index. */
	@Override
	public int readDataIntoObject(ResultSet rs, MessageEmail obj, int idx) throws SQLException {
		// Reads in TABLE_FIELDS order and returns the index after the last column, 13 when started
		// at 2.
		obj.setMessageType(rs.getInt(idx++));
		obj.setSender(rs.getString(idx++));
		obj.setTo(rs.getString(idx++));
		obj.setCc(rs.getString(idx++));
		obj.setBcc(rs.getString(idx++));
		obj.setSubject(rs.getString(idx++));
		obj.setMessage(rs.getString(idx++));
		obj.setImportance(rs.getInt(idx++));
		obj.setSendDate(rs.getDate(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/**
	 * loadAll makes no difference; all columns are always read.
	 */
	@Override
	public int readDataIntoObject(ResultSet rs, MessageEmail obj, int idx, boolean loadAll) throws SQLException {
		return readDataIntoObject(rs, obj, idx);
	}

	/**
	 * A missing row raises an SQLException with vendor code 1403.
	 */
	@Override
	public void loadInfo(PreparedStatement stmt, MessageEmail obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			readDataIntoObject(rs, obj, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * For a create the ID is bound at 1 and the data at 2 to 12; for a store the data is at 1 to
	 * 11 and the ID at 12, matching STORE's where clause.
	 */
	private long createOrStore(PreparedStatement stmt, MessageEmail obj, long sysUserID, boolean createOperation) throws Exception {
		int idx = 1;
		if (createOperation) {
			// An ID already set is kept; only 0 or less draws a new one.
			if (obj.getID() <= 0) {
				obj.setID(getTableNextID(Transaction.getConnection(), "MESSAGE_EMAIL"));
			}
			stmt.setLong(idx++, obj.getID());
		}
		stmt.setInt(idx++, obj.getMessageType());
		stmt.setString(idx++, obj.getSender());
		stmt.setString(idx++, obj.getTo());
		stmt.setString(idx++, obj.getCc());
		stmt.setString(idx++, obj.getBcc());
		stmt.setString(idx++, obj.getSubject());
		stmt.setString(idx++, obj.getMessage());
		stmt.setInt(idx++, obj.getImportance());
		stmt.setDate(idx++, obj.getSendDate());
		stmt.setLong(idx++, sysUserID);
		Timestamp now = Timestamp.valueOf(LocalDateTime.now());
		stmt.setTimestamp(idx++, now);
		if (!createOperation) {
			stmt.setLong(idx++, obj.getID());
		}
		int rows = stmt.executeUpdate();
		// Only an update is checked for rows; a miss throws the 1403 SQLException before the
		// object's user and time are changed.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", 1403);
		}
		// The object gets the same user and timestamp that were written, so it matches the row
		// without a reload.
		obj.setSystemUserID(sysUserID);
		obj.setTimestamp(now);
		return obj.getID();
	}

	@Override
	public long create(PreparedStatement stmt, MessageEmail obj, long sysUserID) throws Exception {
		return createOrStore(stmt, obj, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, MessageEmail obj, long sysUserID) throws Exception {
		createOrStore(stmt, obj, sysUserID, false);
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Unknown properties, the user and timestamp among them, map to null.
		switch (property) {
			case "ID": return "MESSAGE_ID";
			case "messageType": return "MESSAGETYPE";
			case "sender": return "SENDER";
			case "to": return "EMAILTO";
			case "cc": return "EMAILCC";
			case "bcc": return "EMAILBCC";
			case "subject": return "SUBJECT";
			case "message": return "MESSAGE";
			case "importance": return "IMPORTANCE";
			case "sendDate": return "SENDDATE";
			default: return null;
		}
	}

}
