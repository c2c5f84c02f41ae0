/*
 * Maps LocalPrintServer objects to LOCALPRINTSERVER rows and answers workstation and plant
 * lookups. create and store share bind, which returns the next index for the ID. select binds its
 * positional params first and any criteria values after them, then passes each row to read. The
 * plant and workstation links are reached only by joins on PLANT_ID and
 * WORKSTATION.LOCALPRINTSERVER_ID; they are not among COLUMNS.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.LocalPrintServer;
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
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/** Persistence for LOCALPRINTSERVER rows: the print servers in a plant (PLANT_ID) that print for the workstations linked to them (WORKSTATION.LOCALPRINTSERVER_ID). */
@Repository
public class PDLocalPrintServer extends PersistenceDelegate<LocalPrintServer> {

	/**
	 * read takes these columns at fixed positions 2 to 8 after the ID, so its order must match.
	 */
	protected static final String COLUMNS = "T.LOCALPRINTSERVER_ID, T.CODE, T.DESCRIPTION, T.HOSTNAME, T.PROTOCOL, T.WEBSRVPORT, T.SYSTEMUSER_ID, T.TIMESTAMP";

	public PDLocalPrintServer() {
		CREATE = "insert into LOCALPRINTSERVER (LOCALPRINTSERVER_ID, CODE, DESCRIPTION, HOSTNAME, PROTOCOL, WEBSRVPORT, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(8) + ")";
		STORE = "update LOCALPRINTSERVER set CODE = ?, DESCRIPTION = ?, HOSTNAME = ?, PROTOCOL = ?, WEBSRVPORT = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where LOCALPRINTSERVER_ID = ?";
		LOAD = "select " + COLUMNS + " from LOCALPRINTSERVER T where T.LOCALPRINTSERVER_ID = ?";
		REMOVE = "delete from LOCALPRINTSERVER where LOCALPRINTSERVER_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, LocalPrintServer po, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "LOCALPRINTSERVER");
		stmt.setLong(1, id);
		// Here bind fills parameters 2 to 8 and returns 9, covering CREATE's eight placeholders.
		bind(stmt, 2, po, sysUserID);
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, LocalPrintServer po, long sysUserID) throws Exception {
		// Here bind fills parameters 1 to 7; the returned 8 is the ID in STORE's where clause.
		int index = bind(stmt, 1, po, sysUserID);
		stmt.setLong(index, po.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private int bind(PreparedStatement stmt, int index, LocalPrintServer po, long sysUserID) throws SQLException {
		stmt.setString(index++, po.getCode());
		stmt.setString(index++, po.getDescription());
		stmt.setString(index++, po.getHostname());
		stmt.setString(index++, po.getProtocol());
		stmt.setInt(index++, po.getWebsrvPort());
		stmt.setLong(index++, sysUserID);
		// The audit time is taken from the system clock; the object's timestamp is not changed.
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		return index;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, LocalPrintServer po) throws Exception {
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

	/** Reads the columns of COLUMNS after the ID into the object. */
	protected void read(ResultSet rs, LocalPrintServer po) throws SQLException {
		po.setCode(rs.getString(2));
		po.setDescription(rs.getString(3));
		po.setHostname(rs.getString(4));
		po.setProtocol(rs.getString(5));
		po.setWebsrvPort(rs.getInt(6));
		po.setSystemUserID(rs.getLong(7));
		po.setTimestamp(rs.getTimestamp(8));
	}

	@Override
	public List<LocalPrintServer> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = sc == null ? null : getSQLWhere(sc);
		// When sc is null, getSQLWhere is not called and every server is listed by ID.
		return select("select " + COLUMNS + " from LOCALPRINTSERVER T" + (where == null ? "" : " where " + where) + " order by T.LOCALPRINTSERVER_ID", sc);
	}

	/** The objects of the query (its columns: COLUMNS), binding the criteria's values after the params. */
	protected List<LocalPrintServer> select(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<LocalPrintServer> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			// Positional params take the first placeholders, and criteria values follow from
			// params.length + 1. For example, one param leaves the criteria starting at parameter
			// 2.
			DbUtils.bind(stmt, params);
			// Criteria are bound only when they produce a where clause, so criteria without
			// conditions add no bindings.
			if (sc != null && getSQLWhere(sc) != null) {
				doBindVariables(params.length + 1, stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				LocalPrintServer po = new LocalPrintServer(rs.getLong(1));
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
		case "id": return "T.LOCALPRINTSERVER_ID";
		case "code": return "T.CODE";
		case "description": return "T.DESCRIPTION";
		case "hostname": return "T.HOSTNAME";
		case "protocol": return "T.PROTOCOL";
		case "websrvPort": return "T.WEBSRVPORT";
		// Unmapped properties give null rather than a guessed column.
		default: return null;
		}
	}

	/** The local print server of the workstation, or null. */
	public LocalPrintServer getLocalPrintServerForWorkstation(long workstationID) throws ServerArchipelException {
		List<LocalPrintServer> list = select("select " + COLUMNS + " from LOCALPRINTSERVER T join WORKSTATION W on W.LOCALPRINTSERVER_ID = T.LOCALPRINTSERVER_ID "
				+ "where W.WORKSTATION_ID = ?", null, workstationID);
		// A workstation links to at most one server through its own column, so the first row is
		// the whole answer.
		return list.isEmpty() ? null : list.get(0);
	}

	/** The code of the plant of the local print server, or null when there is no server with the code. */
	public String getPlantFromLocalPrintServer(String localPrintServerCode) throws ServerArchipelException {
		List<Object[]> rows = DbUtils.queryRows("select P.CODE from LOCALPRINTSERVER T join PLANT P on P.PLANT_ID = T.PLANT_ID where T.CODE = ?", localPrintServerCode);
		// The first column of the first row is cast to String. If several servers share the code,
		// the first row the database yields is used.
		return rows.isEmpty() ? null : (String) rows.get(0)[0];
	}

	public boolean isLocalPrintServerLinkedToWorkstations(String localPrintServerCode) throws ServerArchipelException {
		// True when at least one workstation points at a server with this code.
		return DbUtils.queryLong(0, "select count(*) from WORKSTATION W join LOCALPRINTSERVER T on T.LOCALPRINTSERVER_ID = W.LOCALPRINTSERVER_ID where T.CODE = ?",
				localPrintServerCode) > 0;
	}
}
