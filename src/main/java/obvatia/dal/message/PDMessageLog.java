/*
 * Maps MessageLog objects to rows of MESSAGELOG through the SQL texts that the constructor puts
 * into the inherited PersistenceDelegate fields. Every read fills the object through
 * readDataIntoObject, starting at column 2, because column 1 always holds MESSAGE_ID and is read
 * by the caller. create and store share createOrStore, which binds the same four data columns for
 * both statements and only moves the ID between the first and the last marker. Both stamp the user
 * ID and the current time into the row and then into the object, so after a write the object
 * matches what was stored.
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
import obvatia.bl.message.MessageLog;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Repository;

/**
 * Persists MessageLog objects in MESSAGELOG.
 */
@Repository
public class PDMessageLog extends PersistenceDelegate<MessageLog> {

	public PDMessageLog() {
		TABLENAME = "MESSAGELOG";
		TABLENAME_ID = "MESSAGE_ID";
		TABLE_FIELDS = "MESSAGE_ID, MESSAGETYPE, STATUS, SYSTEMUSER_ID, TIMESTAMP";
		// getParams(5) gives the value list for the insert, one per column of TABLE_FIELDS, so the
		// count must change whenever that column list does.
		CREATE = "insert into MESSAGELOG (" + TABLE_FIELDS + ") values (" + getParams(5) + ")";
		// The data columns come first and MESSAGE_ID last, which is the marker layout that
		// createOrStore binds when createOperation is false.
		STORE = "update MESSAGELOG set MESSAGETYPE = ?, STATUS = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where MESSAGE_ID = ?";
		LOAD = "select " + TABLE_FIELDS + " from MESSAGELOG where MESSAGE_ID = ?";
		REMOVE = "delete from MESSAGELOG where MESSAGE_ID = ?";
		// The for update clause locks the row until the transaction ends, and only the last user
		// and timestamp are read.
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from MESSAGELOG where MESSAGE_ID = ? for update";
	}

	@Override
	public List<MessageLog> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		return getCollectionWhere(getSQLWhere(sc), sc);
	}

	/** The rows that match the where clause (null: all), its markers bound from the criteria. */
	protected List<MessageLog> getCollectionWhere(String sqlWhere, SelectionCriteria sc) throws ServerArchipelException {
		List<MessageLog> al = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Rows always come back ordered by MESSAGE_ID; when sqlWhere is null no where clause
			// is added and the whole table is read.
			String sql = "select " + TABLE_FIELDS + " from MESSAGELOG" + (sqlWhere != null ? " where " + sqlWhere : "") + " order by MESSAGE_ID";
			stmt = Transaction.getConnection().prepareStatement(sql);
			// Markers are bound only when a where clause was built, because a clause-less
			// statement has no markers for the criteria to fill.
			if (sqlWhere != null && sc != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				// The ID comes from column 1; readDataIntoObject then reads columns 2 to 5 in
				// TABLE_FIELDS order.
				MessageLog obj = new MessageLog(rs.getLong(1));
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
	public int readDataIntoObject(ResultSet rs, MessageLog obj, int idx) throws SQLException {
		// The order of reads must follow TABLE_FIELDS after MESSAGE_ID. For example, idx 2 reads
		// MESSAGETYPE at 2, STATUS at 3, SYSTEMUSER_ID at 4 and TIMESTAMP at 5, then returns 6.
		obj.setMessageType(rs.getInt(idx++));
		obj.setStatus(rs.getInt(idx++));
		// getLong gives 0 for a NULL SYSTEMUSER_ID.
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	@Override
	public int readDataIntoObject(ResultSet rs, MessageLog obj, int idx, boolean loadAll) throws SQLException {
		// loadAll is ignored, so every column is always read.
		return readDataIntoObject(rs, obj, idx);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, MessageLog obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			// When no row has the ID, an SQLException is thrown before any field of the object is
			// changed.
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			readDataIntoObject(rs, obj, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	private long createOrStore(PreparedStatement stmt, MessageLog obj, long sysUserID, boolean createOperation) throws Exception {
		int idx = 1;
		if (createOperation) {
			// A positive ID already on the object is inserted as it is; only 0 or a negative ID
			// gets a new value from getTableNextID.
			if (obj.getID() <= 0) {
				obj.setID(getTableNextID(Transaction.getConnection(), "MESSAGELOG"));
			}
			// On create the markers are ID 1, type 2, status 3, user 4, time 5. On store they are
			// type 1, status 2, user 3, time 4 and ID 5 for the where clause.
			stmt.setLong(idx++, obj.getID());
		}
		stmt.setInt(idx++, obj.getMessageType());
		stmt.setInt(idx++, obj.getStatus());
		stmt.setLong(idx++, sysUserID);
		// One timestamp value is written to the row and set on the object, so both hold the same
		// time.
		Timestamp now = Timestamp.valueOf(LocalDateTime.now());
		stmt.setTimestamp(idx++, now);
		if (!createOperation) {
			stmt.setLong(idx++, obj.getID());
		}
		int rows = stmt.executeUpdate();
		// The insert's row count is not checked; an update that matched no row throws, so storing
		// an unknown ID fails instead of doing nothing.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", 1403);
		}
		// The object gets the new user and time only after executeUpdate succeeded.
		obj.setSystemUserID(sysUserID);
		obj.setTimestamp(now);
		return obj.getID();
	}

	@Override
	public long create(PreparedStatement stmt, MessageLog obj, long sysUserID) throws Exception {
		return createOrStore(stmt, obj, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, MessageLog obj, long sysUserID) throws Exception {
		createOrStore(stmt, obj, sysUserID, false);
	}

	/**
	 * Any other property, including the user and timestamp columns, gives null.
	 */
	@Override
	public String getDBColumnByProperty(String property) {
		switch (property) {
			case "ID": return "MESSAGE_ID";
			case "messageType": return "MESSAGETYPE";
			case "status": return "STATUS";
			default: return null;
		}
	}

}
