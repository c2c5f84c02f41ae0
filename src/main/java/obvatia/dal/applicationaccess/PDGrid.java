/*
 * Stores in GRID the named grids and the view each one opens with by default, one row per grid
 * with an id from getTableNextID. create and store bind through the shared bind, read maps a row
 * back and turns a NULL default view into none, and select runs every query. getCollection
 * prefixes the criteria with an always-true condition, findGridByName looks up a grid by name, and
 * updateDefaultGridView changes only the default view.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.Grid;
import obvatia.bl.applicationaccess.GridView;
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

/** Persistence for GRID rows: the grids of the clients, by name, with their default view. */
@Repository
public class PDGrid extends PersistenceDelegate<Grid> {

	/**
	 * Gives the column order that read relies on: position 1 is the id, and positions 2 to 5
	 * follow this list.
	 */
	protected static final String COLUMNS = "T.GRID_ID, T.NAME, T.DEFAULTGRIDVIEW_ID, T.SYSTEMUSER_ID, T.TIMESTAMP";

	public PDGrid() {
		CREATE = "insert into GRID (GRID_ID, NAME, DEFAULTGRIDVIEW_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(5) + ")";
		STORE = "update GRID set NAME = ?, DEFAULTGRIDVIEW_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where GRID_ID = ?";
		LOAD = "select " + COLUMNS + " from GRID T where T.GRID_ID = ?";
		REMOVE = "delete from GRID where GRID_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, Grid po, long sysUserID) throws Exception {
		// The id is fetched before the insert and set on the object only after executeUpdate has
		// returned.
		long id = getTableNextID(Transaction.getConnection(), "GRID");
		stmt.setLong(1, id);
		bind(stmt, 2, po, sysUserID);
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, Grid po, long sysUserID) throws Exception {
		// Example: bind fills placeholders 1 to 4 and returns 5, the place of the id in STORE's
		// where clause.
		int index = bind(stmt, 1, po, sysUserID);
		stmt.setLong(index, po.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private static int bind(PreparedStatement stmt, int index, Grid po, long sysUserID) throws SQLException {
		stmt.setString(index++, po.getName());
		// A grid without a default view is written with NULL in DEFAULTGRIDVIEW_ID.
		if (po.getDefaultGridView() != null) {
			stmt.setLong(index++, po.getDefaultGridView().getID());
		} else {
			stmt.setNull(index++, Types.NUMERIC);
		}
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		return index;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, Grid po) throws Exception {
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
	protected static void read(ResultSet rs, Grid po) throws SQLException {
		int index = 2;
		po.setName(rs.getString(index++));
		long defaultGridViewID = rs.getLong(index++);
		// wasNull tells a NULL column from a real 0, since getLong alone returns 0 for both.
		po.setDefaultGridView(rs.wasNull() ? null : new GridView(defaultGridViewID));
		po.setSystemUserID(rs.getLong(index++));
		po.setTimestamp(rs.getTimestamp(index));
	}

	@Override
	public List<Grid> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// 0=0 is always true, so andWhere can append " and ..." or nothing; for example, a where
		// of X gives "where 0=0  and X  order by T.GRID_ID".
		return select("select " + COLUMNS + " from GRID T where 0=0 " + andWhere(sc) + " order by T.GRID_ID", sc);
	}

	/** The rows of the query (COLUMNS), binding the criteria's values or the parameters. */
	protected List<Grid> select(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<Grid> list = new ArrayList<>();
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
				Grid po = new Grid(rs.getLong(1));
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
		case "defaultGridView": return "T.DEFAULTGRIDVIEW_ID";
		// Any other property becomes its upper-cased name on T; for example, timestamp gives
		// T.TIMESTAMP.
		default: return "T." + property.toUpperCase();
		}
	}

	/** The grid with the name, or null. */
	public Grid findGridByName(String name) throws ServerArchipelException {
		// There is no order by, so if names repeat, the database decides which grid comes first
		// and is returned.
		List<Grid> grids = select("select " + COLUMNS + " from GRID T where T.NAME = ?", null, name);
		return grids.isEmpty() ? null : grids.get(0);
	}

	public void updateDefaultGridView(long gridID, long gridViewID) throws ServerArchipelException {
		// Passes the table, the column, the grid's id and the new view id to the inherited
		// updateColumn, instead of storing the whole grid.
		updateColumn("GRID", "DEFAULTGRIDVIEW_ID", gridID, gridViewID);
	}

	/** The criteria's conditions, to append to a query's where clause. */
	private String andWhere(SelectionCriteria sc) {
		String where = getSQLWhere(sc);
		// The spaces on both sides keep the condition apart from the SQL around it.
		return where == null ? "" : " and " + where + " ";
	}
}
