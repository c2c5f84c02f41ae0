/*
 * Reads and writes LASTUSEDGRIDVIEW rows, each linking a grid and a system user to one grid view
 * with a timestamp. The pair GRID_ID and SYSTEMUSER_ID identifies a row in every load, update and
 * delete statement built here. The constructor hands the SQL text to the inherited CREATE, STORE,
 * REMOVE and LOAD fields. loadInfo, create and store receive an already prepared statement and
 * only bind and execute it, so each must bind in the placeholder order of the matching SQL. The
 * remaining methods prepare their own statements on the Transaction connection and close them in
 * finally blocks.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.Grid;
import obvatia.bl.applicationaccess.GridView;
import obvatia.bl.applicationaccess.LastUsedGridView;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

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
public class PDLastUsedGridView extends PersistenceDelegate<LastUsedGridView> {

	/**
	 * Each statement string is built once per instance, and the bind order in loadInfo and
	 * createOrStore must match the placeholder order of these strings.
	 */
	public PDLastUsedGridView() {
		CREATE = getSQLInsert();
		STORE = getSQLUpdate();
		REMOVE = getSQLDelete();
		LOAD = getSQLSelectOneRecord();
	}

	@Override
	public List<LastUsedGridView> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<LastUsedGridView> al = null;
		try {
			// The always-true 0 = 0 lets any criteria be appended with AND without checking
			// whether a WHERE clause already exists.
			String sqlStatement = " select GRID_ID, SYSTEMUSER_ID, VIEW_ID, TIMESTAMP \n"
					 + " from LASTUSEDGRIDVIEW \n" 
					 + " where 0 = 0 \n";

			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null)
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			stmt = con.prepareStatement(sqlStatement);
			// Variables are bound only when the criteria produced a WHERE fragment, so the number
			// of bound values matches the placeholders in the text.
			if (sqlWhere != null)
				doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			// The fetch size only sets the initial capacity, and the list still grows with every
			// row read.
			al = new ArrayList<LastUsedGridView>(rs.getFetchSize());
			while (rs.next()) {
				int index = 1;
				LastUsedGridView lastusedgridview = new LastUsedGridView();
				// Grid and view are built from their ids alone, and columns are read 1 to 4 in
				// select-list order.
				lastusedgridview.setGrid(new Grid(rs.getLong(index++)));
				lastusedgridview.setSystemUserID(rs.getLong(index++));
				lastusedgridview.setView(new GridView(rs.getLong(index++)));
				lastusedgridview.setTimestamp(rs.getTimestamp(index++));
				al.add(lastusedgridview);
			}
		} catch (Exception e) {
			obvatia.exceptions.ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception e) {
				obvatia.exceptions.ExceptionHandlerServer.handle(e);
			}
		}
		return al;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, LastUsedGridView po) throws Exception {
		LastUsedGridView lastusedgridview = po;
		ResultSet rs = null;
		try {
			int index = 1;
			// Binds the key in the order of the LOAD query: grid id first, then system user id.
			stmt.setLong(index++, lastusedgridview.getGrid().getID());
			stmt.setLong(index++, lastusedgridview.getSystemUserID());
			rs = stmt.executeQuery();
			// With no row for the key, an SQLException with vendor code 1403 is thrown and the
			// object keeps its previous view and timestamp.
			if (rs.next()) {
				// result columns start again at 1
				index = 1;
				lastusedgridview.setView(new GridView(rs.getLong(index++)));
				lastusedgridview.setTimestamp(rs.getTimestamp(index++));
			} else
				throw new SQLException("", "", 1403);
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * Shared by create and store because both statements set the same four columns in different
	 * places. The insert lists GRID_ID, SYSTEMUSER_ID, VIEW_ID, TIMESTAMP, so the key is bound
	 * first. The update sets VIEW_ID and TIMESTAMP and takes the key in its WHERE clause, so the
	 * key is bound last. The user id always comes from sysUserID, not from the object, and the
	 * method always returns 0.
	 */
	private long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) 
			throws Exception {
		long id = 0;
		int index = 1;
		LastUsedGridView lastusedgridview = (LastUsedGridView) po;
		if (createOperation) {
			stmt.setLong(index++, lastusedgridview.getGrid().getID());
			stmt.setLong(index++, sysUserID);
		}

		stmt.setLong(index++, lastusedgridview.getView().getID());
		// The stored timestamp is always the current time, and any timestamp held by the object is
		// ignored.
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));

		if (!createOperation) {
			stmt.setLong(index++, lastusedgridview.getGrid().getID());
			stmt.setLong(index++, sysUserID);
		}
		int rows = stmt.executeUpdate();
		// An update that matched no row is reported with vendor code 1403, while an insert is not
		// checked.
		if (!createOperation && (rows == 0))
			throw new SQLException("", "", 1403);
		return id;
	}

	@Override
	public long create(PreparedStatement stmt, LastUsedGridView po, long sysUserID) throws Exception {
		return createOrStore(stmt, po, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, LastUsedGridView po, long sysUserID) throws Exception {
		createOrStore(stmt, po, sysUserID, false);
	}

	private static String getSQLSelectOneRecord() {
		return " select VIEW_ID, TIMESTAMP "
				 + " from LASTUSEDGRIDVIEW "
				 + " where GRID_ID = ? and SYSTEMUSER_ID = ? ";
	}

	private static String getSQLInsert() {
		return " insert into LASTUSEDGRIDVIEW "
				 + " (GRID_ID, SYSTEMUSER_ID, VIEW_ID, TIMESTAMP ) "
				 + " values ( " + getParams(4) + " )";
	}

	private static String getSQLUpdate() {
		return " update LASTUSEDGRIDVIEW "
				 + " set "
				 + " VIEW_ID = ?, TIMESTAMP = ? "
				 + " where GRID_ID = ? and SYSTEMUSER_ID = ? ";
	}

	private static String getSQLDelete() {
		return " delete from LASTUSEDGRIDVIEW where GRID_ID = ? and SYSTEMUSER_ID = ? ";
	}

	/**
	 * Returns null when the user has no recorded view for the grid. Otherwise the grid and user
	 * come from the arguments, and only the view and the timestamp come from the row.
	 */
	public LastUsedGridView getLastUsedGridViewForGrid(long gridID, long systemUserID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		LastUsedGridView lugv = null;
		try {

			final String sqlStatement = "SELECT LUGV.VIEW_ID, LUGV.TIMESTAMP \n" 
										 + "FROM LASTUSEDGRIDVIEW LUGV \n" 
										 + "WHERE LUGV.GRID_ID = ? \n"
										 + "      AND LUGV.SYSTEMUSER_ID = ? \n";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, gridID);
			stmt.setLong(2, systemUserID);

			rs = stmt.executeQuery();
			int index = 1;
			if (rs.next()) {
				lugv = new LastUsedGridView();
				lugv.setGrid(new Grid(gridID));
				lugv.setSystemUserID(systemUserID);
				lugv.setView(new GridView(rs.getLong(index++)));
				lugv.setTimestamp(rs.getTimestamp(index++));
			}
		} catch (Exception e) {
			obvatia.exceptions.ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return lugv;
	}

	/**
	 * Returns true as soon as one row references the view id, whatever its grid or user. A failure
	 * passed to the handler yields false if the handler returns.
	 */
	public boolean existsLastUsedGridView(long gridViewId) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {

			final String sqlStatement = "SELECT GRID_ID FROM lastusedgridview lugv where lugv.view_id = ?";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, gridViewId);
			rs = stmt.executeQuery();
			if (rs.next()) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			obvatia.exceptions.ExceptionHandlerServer.handle(e);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
}
