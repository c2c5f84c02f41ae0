/*
 * Maps DWH_SETTINGSPERTABLE rows, keyed by TABLENAME rather than a numeric ID, to
 * DwhSettingsPerTable objects as a PDPOChild delegate. The constructor hands the insert, update
 * and delete text to the base class, and create, store and remove bind parameters in the order
 * those strings list them. loadAll first reads the LOADPIMSYN flag from DWH_SETTINGS to decide
 * whether rows with SOURCESYSTEM 1 appear, then maps each row of the chosen query. None of the
 * queries here has a parent column.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.DwhSettingsPerTable;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDDwhSettingsPerTable extends PDPOChild<DwhSettingsPerTable> {

	/**
	 * Both select strings are built once per class and share one column order, which loadAll and
	 * load read by position.
	 */
	private static final String LOAD_ALL = getSQLSelectAll();
	private static final String LOAD_ONE_RECORD = getSQLSelectOneRecord();

	public PDDwhSettingsPerTable() {
		super(getSQLInsert(), getSQLUpdate(), getSQLDelete());
	}

	/**
	 * Chooses between two queries with the same columns and sort order: by SOURCESYSTEM, then
	 * facts before non-facts, then table name. Only a first DWH_SETTINGS row whose LOADPIMSYN is
	 * exactly N narrows the result to SOURCESYSTEM other than 1. No row, NULL or Y keeps every
	 * row.
	 */
	@Override
	public List<DwhSettingsPerTable> loadAll(long parentID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmtLoadAll = null;
		PreparedStatement stmtLoadPIMSYN = null;
		ResultSet rs = null;
		ResultSet rsLoadPIMSYN = null;
		List<DwhSettingsPerTable> al = null;
		try {
			boolean showAll = true;
			stmtLoadPIMSYN = con.prepareStatement("select LOADPIMSYN from DWH_SETTINGS");
			rsLoadPIMSYN = stmtLoadPIMSYN.executeQuery();
			// Only the first row returned from DWH_SETTINGS is consulted.
			if (rsLoadPIMSYN.next()) {
				if ("N".equals(rsLoadPIMSYN.getString(1))) {
					showAll = false;
				}
			}
			if (showAll) {
				stmtLoadAll = con.prepareStatement(LOAD_ALL);
			} else {
				stmtLoadAll = con.prepareStatement("select" + " TABLENAME," + " ISFACTYN," + " LOADYN," + " SYSTEMUSER_ID," + " TIMESTAMP," + " SOURCESYSTEM" + " from DWH_SETTINGSPERTABLE where SOURCESYSTEM <>1 "
						+ "ORDER BY SOURCESYSTEM, ISFACTYN desc, TABLENAME asc");
			}

			rs = stmtLoadAll.executeQuery();
			al = new ArrayList<>();
			while (rs.next()) {
				String tableName = rs.getString(1);
				// Column 1 was already read as the table name, so the other fields start at column
				// 2.
				int index = 1;
				index++;
				DwhSettingsPerTable dwhSettingsPerTable = new DwhSettingsPerTable();
				dwhSettingsPerTable.setTableName(tableName);
				// Y maps to true; anything else, including NULL, maps to false.
				dwhSettingsPerTable.setIsFactYN("Y".equals(rs.getString(index++)));
				dwhSettingsPerTable.setLoadYN("Y".equals(rs.getString(index++)));
				dwhSettingsPerTable.setSystemUserID(rs.getLong(index++));
				dwhSettingsPerTable.setTimestamp(rs.getTimestamp(index++));
				dwhSettingsPerTable.setSourceSystem(rs.getInt(index++));

				al.add(dwhSettingsPerTable);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// On failure the handler runs and the list so far is returned, or null if the main
			// query never produced results.
			return al;
		} finally {
			// Both statement and result pairs are closed, including the flag query's pair when the
			// main query failed.
			DbUtils.close(rsLoadPIMSYN, stmtLoadPIMSYN);
			DbUtils.close(rs, stmtLoadAll);
		}
		return al;
	}

	/**
	 * Fills the given object from the row whose TABLENAME equals its table name. A missing row
	 * raises SQLException with code 1403, which the catch block passes to
	 * ExceptionHandlerServer.handle like any other failure, and the object is left as it was.
	 */
	@Override
	public void load(DwhSettingsPerTable po) throws ServerArchipelException {

		int index = 1;
		DwhSettingsPerTable dwhSettingsPerTable = po;
		Connection con = Transaction.getConnection();

		getSysUserID();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			stmt = con.prepareStatement(LOAD_ONE_RECORD);
			// The placeholder compares against TABLENAME, so the object's table name is bound.
			stmt.setString(1, dwhSettingsPerTable.getTableName());
			index++;

			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			index = 2;
			dwhSettingsPerTable.setIsFactYN("Y".equals(rs.getString(index++)));
			dwhSettingsPerTable.setLoadYN("Y".equals(rs.getString(index++)));
			dwhSettingsPerTable.setSystemUserID(rs.getLong(index++));
			dwhSettingsPerTable.setTimestamp(rs.getTimestamp(index++));
			dwhSettingsPerTable.setSourceSystem(rs.getInt(index++));

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Store binds the five data values at positions 1 to 5 and the table name at 6 for the where
	 * clause, while create binds the table name at 1 and the data at 2 to 6. The returned value is
	 * always 1, since rows are found by name rather than by ID.
	 */
	private long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws SQLException {
		DwhSettingsPerTable dwhSettingsPerTable = (DwhSettingsPerTable) po;
		long poID = 1;
		int index = 1;
		// The insert statement has six placeholders with TABLENAME first, so create binds the
		// table name before the flag columns.
		if (createOperation) {
			stmt.setString(index++, dwhSettingsPerTable.getTableName());
		}
		stmt.setString(index++, dwhSettingsPerTable.isIsFactYN() ? "Y" : "N");
		stmt.setString(index++, dwhSettingsPerTable.isLoadYN() ? "Y" : "N");
		stmt.setLong(index++, sysUserID);
		// The timestamp comes from the clock at write time, not from the object.
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		stmt.setInt(index++, dwhSettingsPerTable.getSourceSystem());

		// After five data binds on the store path, index is 6, the where placeholder.
		if (!createOperation) {
			stmt.setString(index, dwhSettingsPerTable.getTableName());
		}
		int rows = stmt.executeUpdate();
		// An update that matches no table name raises code 1403; the insert's row count is not
		// checked.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", 1403);
		}
		return poID;
	}

	@Override
	public long create(PreparedStatement stmt, long parentID, DwhSettingsPerTable po, long sysUserID) throws SQLException {
		return createOrStore(stmt, po, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, long parentID, DwhSettingsPerTable po, long sysUserID) throws SQLException {
		createOrStore(stmt, po, sysUserID, false);
	}

	@Override
	protected void remove(PreparedStatement stmt, long parentID, DwhSettingsPerTable po) throws SQLException {
		// The delete's placeholder compares against TABLENAME, so the table name is bound.
		stmt.setString(1, po.getTableName());
		// Deleting fewer than one row raises SQLException with code 1403.
		if (stmt.executeUpdate() < 1) {
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * Returns -1 for every object; rows in this table carry no parent key.
	 */
	@Override
	public long getParentID(PersistentObject po) {
		return -1;
	}

	/**
	 * Method composes select statement to retrieve all dwh_settingsPerTable
	 * 
	 * @return String: sql select statement for retrieving all dwh_settingsPerTable
	 */
	private static String getSQLSelectAll() {
		// ISFACTYN desc puts Y ahead of N within each source system.
		return "select" + " TABLENAME," + " ISFACTYN," + " LOADYN," + " SYSTEMUSER_ID," + " TIMESTAMP," + " SOURCESYSTEM" + " from DWH_SETTINGSPERTABLE ORDER BY SOURCESYSTEM, ISFACTYN desc, TABLENAME asc";
	}

	/**
	 * Method composes select statement to retrieve one DwhSettingsPerTable by provided id
	 * 
	 * @return String: sql select statement for retrieving one DwhSettingsPerTable by provided id
	 */
	private static String getSQLSelectOneRecord() {
		// The single placeholder takes a table name, not a numeric ID.
		return "select" + " TABLENAME," + " ISFACTYN," + " LOADYN," + " SYSTEMUSER_ID," + " TIMESTAMP," + " SOURCESYSTEM" + " from DWH_SETTINGSPERTABLE where TABLENAME = ?";
	}

	/**
	 * Method composes statements which inserts values of all attributes of this class
	 * 
	 * @return String
	 */
	private static String getSQLInsert() {
		// getParams(6) must give one placeholder per listed column, with TABLENAME first.
		return "insert into DWH_SETTINGSPERTABLE (" + "TABLENAME," + " ISFACTYN," + " LOADYN," + " SYSTEMUSER_ID," + " TIMESTAMP," + " SOURCESYSTEM" + " ) values ( " + getParams(6) + " )";
	}

	/**
	 * Method composes statement which updates necessary attributes of this class
	 * 
	 * @return String
	 */
	private static String getSQLUpdate() {
		// The where placeholder is the sixth, after the five SET values.
		return "update DWH_SETTINGSPERTABLE set" + " ISFACTYN = ?," + " LOADYN = ?," + " SYSTEMUSER_ID = ?," + " TIMESTAMP = ?," + " SOURCESYSTEM = ?" + " where TABLENAME = ? ";
	}

	/**
	 * Method composes delete statement of this object
	 * 
	 * @return String
	 */
	private static String getSQLDelete() {
		return "delete from DWH_SETTINGSPERTABLE where TABLENAME = ? ";
	}
}
