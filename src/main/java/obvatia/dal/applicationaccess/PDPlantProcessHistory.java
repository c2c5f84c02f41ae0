/*
 * Maps plant process run records between PlantProcessHistory objects and the PLANTPROCESSHISTORY
 * table. The constructor fills the inherited CREATE, STORE, LOAD and REMOVE statements; create,
 * store and loadInfo receive those statements already prepared and only bind and run them. bind
 * writes the data columns in the order that the insert and the update share, and read takes them
 * back in the COLUMNS order, so both must change together with the SQL. getCollection and
 * updatePlantProcessHistoryEndTimestamp prepare their own statements on the connection of
 * Transaction.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.ApplicationServer;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.PlantProcessHistory;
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

/** Persistence for PLANTPROCESSHISTORY rows: one row a run of a plant process. */
@Repository
public class PDPlantProcessHistory extends PersistenceDelegate<PlantProcessHistory> {

	/**
	 * read depends on this column order: position 1 is the ID and positions 2 to 8 are the data.
	 * Every query that uses this list must alias the table as T.
	 */
	protected static final String COLUMNS = "T.PLANTPROCESSHISTORY_ID, T.PLANTPROCESS_ID, T.APPLICATIONSERVER_ID, T.STARTTIMESTAMP, T.ENDTIMESTAMP, T.STATUS, T.SYSTEMUSER_ID, T.TIMESTAMP";

	public PDPlantProcessHistory() {
		// There are eight placeholders: the ID first, then the seven data columns in the order
		// bind writes them.
		CREATE = "insert into PLANTPROCESSHISTORY (PLANTPROCESSHISTORY_ID, PLANTPROCESS_ID, APPLICATIONSERVER_ID, STARTTIMESTAMP, ENDTIMESTAMP, STATUS, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(8) + ")";
		STORE = "update PLANTPROCESSHISTORY set PLANTPROCESS_ID = ?, APPLICATIONSERVER_ID = ?, STARTTIMESTAMP = ?, ENDTIMESTAMP = ?, STATUS = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PLANTPROCESSHISTORY_ID = ?";
		LOAD = "select " + COLUMNS + " from PLANTPROCESSHISTORY T where T.PLANTPROCESSHISTORY_ID = ?";
		REMOVE = "delete from PLANTPROCESSHISTORY where PLANTPROCESSHISTORY_ID = ?";
	}

	/**
	 * The ID is bound at 1 and the data at 2 to 8. The object gets the ID only after the insert
	 * has run, so a failed insert leaves its ID unchanged.
	 */
	@Override
	public long create(PreparedStatement stmt, PlantProcessHistory po, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "PLANTPROCESSHISTORY");
		stmt.setLong(1, id);
		bind(stmt, 2, po, sysUserID);
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	/**
	 * The data take placeholders 1 to 7, and bind returns 8, which is the position of the ID in
	 * the where clause. An update that matches no row raises an SQLException with vendor code
	 * 1403.
	 */
	@Override
	public void store(PreparedStatement stmt, PlantProcessHistory po, long sysUserID) throws Exception {
		int index = bind(stmt, 1, po, sysUserID);
		stmt.setLong(index, po.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * Returns the next free index: starting at 1 it returns 8, and starting at 2 it returns 9. The
	 * plant process must be set, or getID throws a NullPointerException. A missing application
	 * server is written as NULL. TIMESTAMP is always the current time, not the object's own value.
	 */
	private static int bind(PreparedStatement stmt, int index, PlantProcessHistory po, long sysUserID) throws SQLException {
		stmt.setLong(index++, po.getPlantProcess().getID());
		if (po.getApplicationServer() != null) {
			stmt.setLong(index++, po.getApplicationServer().getID());
		} else {
			stmt.setNull(index++, Types.NUMERIC);
		}
		stmt.setTimestamp(index++, po.getStartTimestamp());
		stmt.setTimestamp(index++, po.getEndTimestamp());
		stmt.setInt(index++, po.getStatus());
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		return index;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, PlantProcessHistory po) throws Exception {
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

	/**
	 * Reading starts at column 2 because the caller already holds the ID: loadInfo takes it from
	 * the object, and getCollection takes it from column 1.
	 */
	private static void read(ResultSet rs, PlantProcessHistory po) throws SQLException {
		int index = 2;
		po.setPlantProcess(new PlantProcess(rs.getLong(index++)));
		// getLong returns 0 for NULL, so wasNull is what tells a missing server apart from ID 0.
		long serverId = rs.getLong(index++);
		po.setApplicationServer(rs.wasNull() ? null : new ApplicationServer(serverId));
		po.setStartTimestamp(rs.getTimestamp(index++));
		po.setEndTimestamp(rs.getTimestamp(index++));
		po.setStatus(rs.getInt(index++));
		po.setSystemUserID(rs.getLong(index++));
		po.setTimestamp(rs.getTimestamp(index));
	}

	@Override
	public List<PlantProcessHistory> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = getSQLWhere(sc);
		List<PlantProcessHistory> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Rows come newest first by ID. Without conditions the query reads the whole table.
			stmt = Transaction.getConnection().prepareStatement("select " + COLUMNS + " from PLANTPROCESSHISTORY T"
					+ (where == null ? "" : " where " + where) + " order by T.PLANTPROCESSHISTORY_ID desc");
			// With no where clause there are no placeholders to bind.
			if (where != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				PlantProcessHistory po = new PlantProcessHistory(rs.getLong(1));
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

	/** Ends the open runs of the plant process now (a failed run that left no end). */
	public void updatePlantProcessHistoryEndTimestamp(long plantProcessId) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			// Only rows still open (ENDTIMESTAMP NULL) get the current time. Runs that already
			// ended keep their end time, and all open runs of the process are closed at once.
			stmt = Transaction.getConnection().prepareStatement(
					"update PLANTPROCESSHISTORY set ENDTIMESTAMP = ? where PLANTPROCESS_ID = ? and ENDTIMESTAMP is null");
			stmt.setTimestamp(1, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(2, plantProcessId);
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
}
