/*
 * Maps dialog-use log entries to DIALOGUSELOG rows, each with optional plant, workstation and
 * dialog references and its open, close and logged times. create and store bind the same fields
 * through bind and differ only in where the ID goes. Every read, by ID or by criteria, goes
 * through read over the COLUMNS order. getCollection turns selection criteria into a WHERE clause,
 * using getDBColumnByProperty to map property names to the T-aliased columns. select is protected
 * so that subclasses can run their own queries over the same columns.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.DialogUseLog;
import obvatia.bl.applicationaccess.Dialogs;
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

/** Persistence for DIALOGUSELOG rows: when a dialog was opened and closed, on which workstation of which plant, by which user. */
@Repository
public class PDDialogUseLog extends PersistenceDelegate<DialogUseLog> {

	/**
	 * Every query must alias DIALOGUSELOG as T, since these columns and the names from
	 * getDBColumnByProperty carry that prefix.
	 */
	protected static final String COLUMNS = "T.DIALOGUSELOG_ID, T.PLANT_ID, T.WORKSTATION_ID, T.DIALOG_ID, T.OPENTIMESTAMP, T.CLOSETIMESTAMP, T.LOGGEDDATE, T.SYSTEMUSER_ID, T.TIMESTAMP";

	public PDDialogUseLog() {
		CREATE = "insert into DIALOGUSELOG (DIALOGUSELOG_ID, PLANT_ID, WORKSTATION_ID, DIALOG_ID, OPENTIMESTAMP, CLOSETIMESTAMP, LOGGEDDATE, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(9) + ")";
		STORE = "update DIALOGUSELOG set PLANT_ID = ?, WORKSTATION_ID = ?, DIALOG_ID = ?, OPENTIMESTAMP = ?, CLOSETIMESTAMP = ?, LOGGEDDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where DIALOGUSELOG_ID = ?";
		LOAD = "select " + COLUMNS + " from DIALOGUSELOG T where T.DIALOGUSELOG_ID = ?";
		REMOVE = "delete from DIALOGUSELOG where DIALOGUSELOG_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, DialogUseLog po, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "DIALOGUSELOG");
		stmt.setLong(1, id);
		bind(stmt, 2, po, sysUserID);
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, DialogUseLog po, long sysUserID) throws Exception {
		int index = bind(stmt, 1, po, sysUserID);
		stmt.setLong(index, po.getID());
		// A count of zero means no row has the ID, and this is raised as an SQLException rather
		// than ignored.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * A missing reference is bound as NULL of type NUMERIC instead of an ID. The TIMESTAMP column
	 * always gets the current time, while the open, close and logged values come from the object.
	 * Starting at 1 it fills 1 to 8 and returns 9, where store puts the ID.
	 */
	private static int bind(PreparedStatement stmt, int index, DialogUseLog po, long sysUserID) throws SQLException {
		if (po.getPlant() != null) {
			stmt.setLong(index++, po.getPlant().getID());
		} else {
			stmt.setNull(index++, Types.NUMERIC);
		}
		if (po.getWorkstation() != null) {
			stmt.setLong(index++, po.getWorkstation().getID());
		} else {
			stmt.setNull(index++, Types.NUMERIC);
		}
		if (po.getDialog() != null) {
			stmt.setLong(index++, po.getDialog().getID());
		} else {
			stmt.setNull(index++, Types.NUMERIC);
		}
		stmt.setTimestamp(index++, po.getOpenTimestamp());
		stmt.setTimestamp(index++, po.getCloseTimestamp());
		stmt.setDate(index++, po.getLoggedDate());
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		return index;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, DialogUseLog po) throws Exception {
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
	protected static void read(ResultSet rs, DialogUseLog po) throws SQLException {
		// Starts at 2 because column 1, the ID, is set by the caller.
		int index = 2;
		long plantID = rs.getLong(index++);
		// wasNull must be checked right after its getLong, since getLong returns 0 for NULL; only
		// SQL NULL gives a null reference, so a stored 0 becomes an object with ID 0.
		po.setPlant(rs.wasNull() ? null : new Plant(plantID));
		long workstationID = rs.getLong(index++);
		po.setWorkstation(rs.wasNull() ? null : new Workstation(workstationID));
		long dialogID = rs.getLong(index++);
		po.setDialog(rs.wasNull() ? null : new Dialogs(dialogID));
		po.setOpenTimestamp(rs.getTimestamp(index++));
		po.setCloseTimestamp(rs.getTimestamp(index++));
		po.setLoggedDate(rs.getDate(index++));
		po.setSystemUserID(rs.getLong(index++));
		po.setTimestamp(rs.getTimestamp(index));
	}

	@Override
	public List<DialogUseLog> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = getSQLWhere(sc);
		// Ordered by ID so that results keep a stable order between calls.
		return select("select " + COLUMNS + " from DIALOGUSELOG T" + (where == null ? "" : " where " + where) + " order by T.DIALOGUSELOG_ID", sc);
	}

	/** The rows of the query (COLUMNS), binding the criteria's values or the parameters. */
	protected List<DialogUseLog> select(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<DialogUseLog> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			if (sc != null) {
				doBindVariables(stmt, sc);
			}
			// Extra parameters are bound from position 1; getCollection passes none, so there only
			// the criteria are bound.
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(i + 1, params[i]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				DialogUseLog po = new DialogUseLog(rs.getLong(1));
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

	@Override
	public String getDBColumnByProperty(String property) {
		switch (property) {
		case "plant": return "T.PLANT_ID";
		case "workstation": return "T.WORKSTATION_ID";
		case "dialog": return "T.DIALOG_ID";
		case "openTimestamp": return "T.OPENTIMESTAMP";
		case "closeTimestamp": return "T.CLOSETIMESTAMP";
		case "loggedDate": return "T.LOGGEDDATE";
		// Any other property is upper-cased after the alias, e.g. "timestamp" becomes
		// "T.TIMESTAMP".
		default: return "T." + property.toUpperCase();
		}
	}

}
