/*
 * Maps WorkstationUHFReader objects to rows of WORKSTATIONUHFREADER; each row links a UHF reader
 * configuration to a workstation and carries a multi-read flag. create and store bind the same
 * five non-key columns through bind. loadInfo and every query fill objects through read, which
 * relies on the column order of COLUMNS. getCollection and loadAll run their queries through
 * select, which binds plain parameters first and the selection criteria after them. Linked
 * configurations and workstations are read back as objects holding only their ID.
 */
package obvatia.dal.uhf;

import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.uhf.UhfReaderConfiguration;
import obvatia.bl.uhf.WorkstationUHFReader;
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

/** Persistence for WORKSTATIONUHFREADER rows: the UHF readers (their configurations) attached to a workstation (WORKSTATION_ID); MULTIREAD 'Y' for a reader that reads many tags at once. */
@Repository
public class PDWorkstationUHFReader extends PersistenceDelegate<WorkstationUHFReader> {

	/**
	 * read and select take columns 1 to 6 by these positions; the T alias is the one every query
	 * and getDBColumnByProperty use.
	 */
	protected static final String COLUMNS = "T.WORKSTATIONUHFREADER_ID, T.UHFREADERCONFIGURATION_ID, T.SYSTEMUSER_ID, T.TIMESTAMP, T.WORKSTATION_ID, T.MULTIREAD";

	public PDWorkstationUHFReader() {
		CREATE = "insert into WORKSTATIONUHFREADER (WORKSTATIONUHFREADER_ID, UHFREADERCONFIGURATION_ID, SYSTEMUSER_ID, TIMESTAMP, WORKSTATION_ID, MULTIREAD) values (" + getParams(6) + ")";
		STORE = "update WORKSTATIONUHFREADER set UHFREADERCONFIGURATION_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?, WORKSTATION_ID = ?, MULTIREAD = ? where WORKSTATIONUHFREADER_ID = ?";
		LOAD = "select " + COLUMNS + " from WORKSTATIONUHFREADER T where T.WORKSTATIONUHFREADER_ID = ?";
		REMOVE = "delete from WORKSTATIONUHFREADER where WORKSTATIONUHFREADER_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, WorkstationUHFReader po, long sysUserID) throws Exception {
		// Uses the thread's current transaction connection, so it must run inside a transaction.
		long id = getTableNextID(Transaction.getConnection(), "WORKSTATIONUHFREADER");
		stmt.setLong(1, id);
		// The ID takes parameter 1, so bind fills parameters 2 to 6.
		bind(stmt, 2, po, sysUserID);
		stmt.executeUpdate();
		// The ID is put on the object only after the insert has succeeded.
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, WorkstationUHFReader po, long sysUserID) throws Exception {
		// bind fills parameters 1 to 5 with the columns and returns 6, which takes the ID of the
		// where clause.
		int index = bind(stmt, 1, po, sysUserID);
		stmt.setLong(index, po.getID());
		if (stmt.executeUpdate() == 0) {
			// If no row was updated, the ID is not in the table; this is reported with vendor code
			// 1403, as loadInfo does.
			throw new SQLException("", "", 1403);
		}
	}

	private int bind(PreparedStatement stmt, int index, WorkstationUHFReader po, long sysUserID) throws SQLException {
		// The order matches CREATE from position 2 and STORE from position 1: configuration, user,
		// time, workstation, multi-read.
		stmt.setObject(index++, DbUtils.idOf(po.getUhfReaderConfiguration()));
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		stmt.setObject(index++, DbUtils.idOf(po.getWorkstation()));
		// Stored as 'Y' or 'N'; areMultiReadUHFReadersAttachedToWorkstation counts the 'Y' rows.
		stmt.setString(index++, po.isMultiRead() ? "Y" : "N");
		return index;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, WorkstationUHFReader po) throws Exception {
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
	protected void read(ResultSet rs, WorkstationUHFReader po) throws SQLException {
		// getLong gives 0 both for NULL and for ID 0, so either case leaves the link null.
		po.setUhfReaderConfiguration(rs.getLong(2) == 0 ? null : new UhfReaderConfiguration(rs.getLong(2)));
		po.setSystemUserID(rs.getLong(3));
		po.setTimestamp(rs.getTimestamp(4));
		po.setWorkstation(rs.getLong(5) == 0 ? null : new Workstation(rs.getLong(5)));
		// Only the exact 'Y' reads as true; 'N' and NULL read as false.
		po.setMultiRead("Y".equals(rs.getString(6)));
	}

	@Override
	public List<WorkstationUHFReader> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = sc == null ? null : getSQLWhere(sc);
		// No plain parameters are passed here, so criteria values bind from position 1.
		return select("select " + COLUMNS + " from WORKSTATIONUHFREADER T" + (where == null ? "" : " where " + where) + " order by T.WORKSTATIONUHFREADER_ID", sc);
	}

	/** The objects of the query (its columns: COLUMNS), binding the criteria's values after the params. */
	protected List<WorkstationUHFReader> select(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<WorkstationUHFReader> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			// Plain parameters take positions 1 to params.length and criteria values follow them;
			// in loadAll the workstation ID takes position 1 and no criteria are bound.
			DbUtils.bind(stmt, params);
			// Criteria are bound only when they give a where clause, which matches how
			// getCollection built the SQL.
			if (sc != null && getSQLWhere(sc) != null) {
				doBindVariables(params.length + 1, stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				WorkstationUHFReader po = new WorkstationUHFReader(rs.getLong(1));
				read(rs, po);
				list.add(po);
			}
		} catch (Exception e) {
			// Errors go to ExceptionHandlerServer.handle; the list is returned only if that call
			// does not throw.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Only these two properties can be used in criteria; the column names carry the T alias of
		// the queries, and any other name gives null.
		switch (property) {
		case "id": return "T.WORKSTATIONUHFREADER_ID";
		case "uhfReaderConfiguration": return "T.UHFREADERCONFIGURATION_ID";
		default: return null;
		}
	}

	/** The readers attached to the workstation. */
	public List<WorkstationUHFReader> loadAll(long workstationID) throws ServerArchipelException {
		// Passes null criteria, so only the workstation ID is bound.
		return select("select " + COLUMNS + " from WORKSTATIONUHFREADER T where T.WORKSTATION_ID = ? order by T.WORKSTATIONUHFREADER_ID", null, workstationID);
	}

	public boolean areMultiReadUHFReadersAttachedToWorkstation(long workstationID) throws ServerArchipelException {
		// True when at least one row of the workstation has MULTIREAD 'Y'.
		return DbUtils.queryLong(0, "select count(*) from WORKSTATIONUHFREADER where WORKSTATION_ID = ? and MULTIREAD = ?", workstationID, "Y") > 0;
	}
}
