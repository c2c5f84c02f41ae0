/*
 * Stores in GRIDCOLUMN the named columns of grids; each row points to its grid by GRID_ID and has
 * its own id from getTableNextID. create and store share bind, read maps a NULL GRID_ID back to no
 * grid by checking wasNull, and select runs every query with either criteria or positional params.
 * loadAll and getGridColumnByName look up columns within one grid.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.Grid;
import obvatia.bl.applicationaccess.GridColumn;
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

/** Persistence for GRIDCOLUMN rows: the columns of a grid. */
@Repository
public class PDGridColumn extends PersistenceDelegate<GridColumn> {

	/**
	 * Gives the column order that read relies on: position 1 is the id, and positions 2 to 5
	 * follow this list.
	 */
	protected static final String COLUMNS = "T.GRIDCOLUMN_ID, T.NAME, T.GRID_ID, T.SYSTEMUSER_ID, T.TIMESTAMP";

	public PDGridColumn() {
		CREATE = "insert into GRIDCOLUMN (GRIDCOLUMN_ID, NAME, GRID_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(5) + ")";
		STORE = "update GRIDCOLUMN set NAME = ?, GRID_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where GRIDCOLUMN_ID = ?";
		LOAD = "select " + COLUMNS + " from GRIDCOLUMN T where T.GRIDCOLUMN_ID = ?";
		REMOVE = "delete from GRIDCOLUMN where GRIDCOLUMN_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, GridColumn po, long sysUserID) throws Exception {
		// The id is fetched before the insert and set on the object only after executeUpdate has
		// returned.
		long id = getTableNextID(Transaction.getConnection(), "GRIDCOLUMN");
		stmt.setLong(1, id);
		bind(stmt, 2, po, sysUserID);
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, GridColumn po, long sysUserID) throws Exception {
		// Example: bind fills placeholders 1 to 4 and returns 5, the place of the id in STORE's
		// where clause.
		int index = bind(stmt, 1, po, sysUserID);
		stmt.setLong(index, po.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private static int bind(PreparedStatement stmt, int index, GridColumn po, long sysUserID) throws SQLException {
		stmt.setString(index++, po.getName());
		// A column without a grid is written with NULL in GRID_ID rather than failing on getID.
		if (po.getGrid() != null) {
			stmt.setLong(index++, po.getGrid().getID());
		} else {
			stmt.setNull(index++, Types.NUMERIC);
		}
		stmt.setLong(index++, sysUserID);
		// The writing user and the current time replace whatever the object holds.
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		return index;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, GridColumn po) throws Exception {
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
	protected static void read(ResultSet rs, GridColumn po) throws SQLException {
		int index = 2;
		po.setName(rs.getString(index++));
		long gridID = rs.getLong(index++);
		// wasNull tells a NULL GRID_ID from a real 0, since getLong alone returns 0 for both.
		po.setGrid(rs.wasNull() ? null : new Grid(gridID));
		po.setSystemUserID(rs.getLong(index++));
		po.setTimestamp(rs.getTimestamp(index));
	}

	@Override
	public List<GridColumn> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// 0=0 is always true, so andWhere can append " and ..." or nothing, and the query stays
		// valid without criteria.
		return select("select " + COLUMNS + " from GRIDCOLUMN T where 0=0 " + andWhere(sc) + " order by T.GRIDCOLUMN_ID", sc);
	}

	/** The rows of the query (COLUMNS), binding the criteria's values or the parameters. */
	protected List<GridColumn> select(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<GridColumn> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			// Criteria values are bound first, and the params below always start again at
			// placeholder 1; getCollection passes criteria and no params.
			if (sc != null) {
				doBindVariables(stmt, sc);
			}
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(i + 1, params[i]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				// The id comes from column 1; read fills the rest.
				GridColumn po = new GridColumn(rs.getLong(1));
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
		case "name": return "T.NAME";
		case "grid": return "T.GRID_ID";
		// Any other property becomes its upper-cased name on T; for example, timestamp gives
		// T.TIMESTAMP.
		default: return "T." + property.toUpperCase();
		}
	}

	public List<GridColumn> loadAll(long gridID) throws ServerArchipelException {
		// Returns the grid's columns in id order; a grid with no columns gives an empty list.
		return select("select " + COLUMNS + " from GRIDCOLUMN T where T.GRID_ID = ? order by T.GRIDCOLUMN_ID", null, gridID);
	}

	/** The column of the grid with the name, or null. */
	public GridColumn getGridColumnByName(String name, long gridID) throws ServerArchipelException {
		// The name fills placeholder 1 and the grid id placeholder 2, the order of the query's
		// conditions.
		List<GridColumn> columns = select("select " + COLUMNS + " from GRIDCOLUMN T where T.NAME = ? and T.GRID_ID = ?", null, name, gridID);
		// There is no order by, so if a name repeats within the grid, the database decides which
		// column comes first and is returned.
		return columns.isEmpty() ? null : columns.get(0);
	}

	/** The criteria's conditions, to append to a query's where clause. */
	private String andWhere(SelectionCriteria sc) {
		String where = getSQLWhere(sc);
		// The spaces on both sides keep the condition apart from the SQL around it.
		return where == null ? "" : " and " + where + " ";
	}
}
