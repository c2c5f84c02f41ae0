/*
 * Maps PLC settings, an address and a port, to and from WORKSTATIONPLCCONFIG rows linked to a
 * workstation by WORKSTATION_ID. Unlike the extra-info delegate, IDs come from getTableNextID, the
 * workstation link may be NULL and is read back with wasNull, and unknown properties fall back to
 * a column named after the property. bind and read share the column order of COLUMNS, and select
 * is reused by the existence check for a workstation.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.applicationaccess.WorkstationPLCConfig;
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

/** Persistence for WORKSTATIONPLCCONFIG rows: the PLC a workstation talks to. */
@Repository
public class PDWorkstationPLCConfig extends PersistenceDelegate<WorkstationPLCConfig> {

	protected static final String COLUMNS = "T.WORKSTATIONPLCCONFIG_ID, T.WORKSTATION_ID, T.PLCADDRESS, T.PLCPORT, T.SYSTEMUSER_ID, T.TIMESTAMP";

	public PDWorkstationPLCConfig() {
		CREATE = "insert into WORKSTATIONPLCCONFIG (WORKSTATIONPLCCONFIG_ID, WORKSTATION_ID, PLCADDRESS, PLCPORT, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(6) + ")";
		STORE = "update WORKSTATIONPLCCONFIG set WORKSTATION_ID = ?, PLCADDRESS = ?, PLCPORT = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WORKSTATIONPLCCONFIG_ID = ?";
		LOAD = "select " + COLUMNS + " from WORKSTATIONPLCCONFIG T where T.WORKSTATIONPLCCONFIG_ID = ?";
		REMOVE = "delete from WORKSTATIONPLCCONFIG where WORKSTATIONPLCCONFIG_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, WorkstationPLCConfig po, long sysUserID) throws Exception {
		// A new ID is taken for the table on the current transaction's connection and is written
		// into the object only after the insert has run.
		long id = getTableNextID(Transaction.getConnection(), "WORKSTATIONPLCCONFIG");
		stmt.setLong(1, id);
		// bind fills parameters 2 to 6.
		bind(stmt, 2, po, sysUserID);
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, WorkstationPLCConfig po, long sysUserID) throws Exception {
		// The SET values take 1 to 5, and the returned 6 is where the ID goes.
		int index = bind(stmt, 1, po, sysUserID);
		stmt.setLong(index, po.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private static int bind(PreparedStatement stmt, int index, WorkstationPLCConfig po, long sysUserID) throws SQLException {
		// A missing workstation binds a NUMERIC NULL, since setLong cannot carry a null.
		if (po.getWorkstation() != null) {
			stmt.setLong(index++, po.getWorkstation().getID());
		} else {
			stmt.setNull(index++, Types.NUMERIC);
		}
		stmt.setString(index++, po.getPlcAddress());
		stmt.setInt(index++, po.getPlcPort());
		stmt.setLong(index++, sysUserID);
		// The timestamp is the current local time, not the object's value.
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		return index;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, WorkstationPLCConfig po) throws Exception {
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
	protected static void read(ResultSet rs, WorkstationPLCConfig po) throws SQLException {
		// Starts after the ID, and index reaches 6 for the timestamp.
		int index = 2;
		long workstationID = rs.getLong(index++);
		// wasNull tells a NULL link apart from an ID of 0, so only NULL leaves the object without
		// a workstation.
		po.setWorkstation(rs.wasNull() ? null : new Workstation(workstationID));
		po.setPlcAddress(rs.getString(index++));
		po.setPlcPort(rs.getInt(index++));
		po.setSystemUserID(rs.getLong(index++));
		po.setTimestamp(rs.getTimestamp(index));
	}

	@Override
	public List<WorkstationPLCConfig> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = getSQLWhere(sc);
		return select("select " + COLUMNS + " from WORKSTATIONPLCCONFIG T" + (where == null ? "" : " where " + where) + " order by T.WORKSTATIONPLCCONFIG_ID", sc);
	}

	/** The rows of the query (COLUMNS), binding the criteria's values or the parameters. */
	protected List<WorkstationPLCConfig> select(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<WorkstationPLCConfig> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			// Criteria values are bound when criteria are given, and params are set by position
			// from 1.
			if (sc != null) {
				doBindVariables(stmt, sc);
			}
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(i + 1, params[i]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				WorkstationPLCConfig po = new WorkstationPLCConfig(rs.getLong(1));
				read(rs, po);
				list.add(po);
			}
		} catch (Exception e) {
			// Any failure goes to ExceptionHandlerServer; if that returns, the rows read so far
			// are returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		switch (property) {
		case "workstation": return "T.WORKSTATION_ID";
		case "plcAddress": return "T.PLCADDRESS";
		case "plcPort": return "T.PLCPORT";
		// Other properties become their uppercase column, so "timestamp", for example, gives
		// "T.TIMESTAMP".
		default: return "T." + property.toUpperCase();
		}
	}

	/**
	 * Passing no criteria means only workstationID is bound, at index 1; full rows are loaded, and
	 * true means at least one config refers to the workstation.
	 */
	public boolean existsPLCConfigForWorkstation(long workstationID) throws ServerArchipelException {
		return !select("select " + COLUMNS + " from WORKSTATIONPLCCONFIG T where T.WORKSTATION_ID = ?", null, workstationID).isEmpty();
	}
}
