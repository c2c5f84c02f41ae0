/*
 * Maps GridView objects to GRIDVIEW rows and back, and runs the grid-view queries. create and
 * store share bind, which fills the data parameters in statement order and returns the next free
 * index. That lets create put the new ID first and store put the ID last for its where clause.
 * Every query selects COLUMNS, so select and loadInfo can pass each row to read, which starts at
 * column 2 because the ID is already on the object. Grid and owner user are stored as plain IDs
 * and read back as ID-only Grid and SysUserProfile objects, with SQL NULL standing for none.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.Grid;
import obvatia.bl.applicationaccess.GridView;
import obvatia.bl.applicationaccess.SysUserProfile;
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

/** Persistence for GRIDVIEW rows: the views of a grid, shared or of one user. */
@Repository
public class PDGridView extends PersistenceDelegate<GridView> {

	/**
	 * The column order here is the order read walks by index: the ID first, then the fields.
	 * Adding a column means changing read and every query built on this list together.
	 */
	protected static final String COLUMNS = "T.GRIDVIEW_ID, T.DESCRIPTION, T.SHARED, T.GRID_ID, T.OWNERUSER_ID, T.SYSTEMUSER_ID, T.TIMESTAMP";

	public PDGridView() {
		CREATE = "insert into GRIDVIEW (GRIDVIEW_ID, DESCRIPTION, SHARED, GRID_ID, OWNERUSER_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(7) + ")";
		STORE = "update GRIDVIEW set DESCRIPTION = ?, SHARED = ?, GRID_ID = ?, OWNERUSER_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where GRIDVIEW_ID = ?";
		LOAD = "select " + COLUMNS + " from GRIDVIEW T where T.GRIDVIEW_ID = ?";
		REMOVE = "delete from GRIDVIEW where GRIDVIEW_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, GridView po, long sysUserID) throws Exception {
		// The ID comes from getTableNextID before the insert and is set on the object only after
		// executeUpdate returns, so a failed insert leaves the object's ID unchanged.
		long id = getTableNextID(Transaction.getConnection(), "GRIDVIEW");
		stmt.setLong(1, id);
		// Here bind fills parameters 2 to 7 and returns 8, covering the seven placeholders of
		// CREATE after the ID.
		bind(stmt, 2, po, sysUserID);
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, GridView po, long sysUserID) throws Exception {
		// Here bind fills parameters 1 to 6 and returns 7, the placeholder of STORE's where
		// clause.
		int index = bind(stmt, 1, po, sysUserID);
		stmt.setLong(index, po.getID());
		// No updated row means no row has this ID, and that case is raised as an SQLException
		// instead of passing silently.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * Parameter order must match CREATE's columns after the ID and STORE's columns before the ID.
	 * The audit columns come from sysUserID and the current local time, not from the object, and
	 * the object's own timestamp is left as it was.
	 */
	private static int bind(PreparedStatement stmt, int index, GridView po, long sysUserID) throws SQLException {
		stmt.setString(index++, po.getDescription());
		// Shared is kept as 'Y' or 'N'; read treats only 'Y' as shared, so NULL reads back as not
		// shared.
		stmt.setString(index++, po.isShared() ? "Y" : "N");
		if (po.getGrid() != null) {
			stmt.setLong(index++, po.getGrid().getID());
		} else {
			stmt.setNull(index++, Types.NUMERIC);
		}
		if (po.getOwnerUser() != null) {
			stmt.setLong(index++, po.getOwnerUser().getID());
		} else {
			stmt.setNull(index++, Types.NUMERIC);
		}
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		return index;
	}

	/** A full load brings the view's columns; a view without any keeps none (null). */
	@Override
	@SuppressWarnings("unchecked")
	public void loadDetails(GridView po) throws ServerArchipelException {
		java.util.List<obvatia.bl.applicationaccess.ViewColumn> columns = obvatia.bl.Main.getBean(PDViewColumn.class).loadAll(po.getID());
		po.setViewColumns(columns == null || columns.isEmpty() ? null : columns);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, GridView po) throws Exception {
		stmt.setLong(1, po.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			// A missing row raises the same SQLException that store uses, so callers see "not
			// found" the same way for loads and updates.
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			read(rs, po);
		} finally {
			DbUtils.close(rs);
		}
	}

	/** Reads a row of COLUMNS. */
	protected static void read(ResultSet rs, GridView po) throws SQLException {
		// Starts at 2 because column 1 is the ID. The ID is set by the constructor in select, or
		// is already present in loadInfo.
		int index = 2;
		po.setDescription(rs.getString(index++));
		po.setShared("Y".equals(rs.getString(index++)));
		long gridID = rs.getLong(index++);
		// wasNull must be checked right after getLong, because getLong gives 0 for SQL NULL. A
		// NULL GRID_ID becomes a null grid rather than a Grid with ID 0.
		po.setGrid(rs.wasNull() ? null : new Grid(gridID));
		long ownerUserID = rs.getLong(index++);
		po.setOwnerUser(rs.wasNull() ? null : new SysUserProfile(ownerUserID));
		po.setSystemUserID(rs.getLong(index++));
		po.setTimestamp(rs.getTimestamp(index));
	}

	@Override
	public List<GridView> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// 0=0 gives the where clause a fixed first term, so andWhere can always prefix its
		// conditions with "and". With no criteria, the query lists every view by ID.
		return select("select " + COLUMNS + " from GRIDVIEW T where 0=0 " + andWhere(sc) + " order by T.GRIDVIEW_ID", sc);
	}

	/** The rows of the query (COLUMNS), binding the criteria's values or the parameters. */
	protected List<GridView> select(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<GridView> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			// Criteria values and params are both bound from parameter 1, so one query uses one of
			// them, not both.
			if (sc != null) {
				doBindVariables(stmt, sc);
			}
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(i + 1, params[i]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				GridView po = new GridView(rs.getLong(1));
				read(rs, po);
				list.add(po);
			}
		} catch (Exception e) {
			// Any failure in preparing, binding or reading goes to ExceptionHandlerServer.handle.
			// If that returns, the views read so far are returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		switch (property) {
		case "description": return "T.DESCRIPTION";
		case "shared": return "T.SHARED";
		case "grid": return "T.GRID_ID";
		case "ownerUser": return "T.OWNERUSER_ID";
		// Unmapped properties fall back to the upper-cased name, so "timestamp" becomes
		// T.TIMESTAMP.
		default: return "T." + property.toUpperCase();
		}
	}

	/** The view of the grid with the description, or null. */
	public GridView findGridViewByName(String name, long gridID) throws ServerArchipelException {
		List<GridView> views = select("select " + COLUMNS + " from GRIDVIEW T where T.DESCRIPTION = ? and T.GRID_ID = ?", null, name, gridID);
		// There is no order by, so when several rows match, the view returned is whichever row the
		// database yields first.
		return views.isEmpty() ? null : views.get(0);
	}

	public ArrayList<GridView> getAllGridViewsForGrid(long gridID) throws ServerArchipelException {
		return new ArrayList<>(select("select " + COLUMNS + " from GRIDVIEW T where T.GRID_ID = ? order by T.DESCRIPTION", null, gridID));
	}

	/** The shared views of the grid and those of the user (-1: only the shared ones). */
	public ArrayList<GridView> getGridViewsForGrid(long gridID, long systemUserID) throws ServerArchipelException {
		// A view is listed when it is shared or owned by the given user. A view that is both
		// appears once, because each row is tested once.
		return new ArrayList<>(select("select " + COLUMNS + " from GRIDVIEW T where T.GRID_ID = ? and (T.SHARED = 'Y' or T.OWNERUSER_ID = ?) "
				+ "order by T.DESCRIPTION", null, gridID, systemUserID));
	}

	/** The user's own views of the grid that are not shared. */
	public ArrayList<GridView> getPersonalNonSharedGridViews(long gridID, long systemUserID) throws ServerArchipelException {
		return new ArrayList<>(select("select " + COLUMNS + " from GRIDVIEW T where T.GRID_ID = ? and T.OWNERUSER_ID = ? and T.SHARED = 'N' "
				+ "order by T.DESCRIPTION", null, gridID, systemUserID));
	}

	/** The view of the grid that the current user used last, or null. */
	public GridView getLastGridView(long gridID) throws ServerArchipelException {
		// Joins the last-used record for the grid and the current user to its view. The user ID
		// comes from getSysUserID, not from a parameter.
		List<GridView> views = select("select " + COLUMNS + " from GRIDVIEW T, LASTUSEDGRIDVIEW L where L.VIEW_ID = T.GRIDVIEW_ID "
				+ "and L.GRID_ID = ? and L.SYSTEMUSER_ID = ?", null, gridID, getSysUserID());
		return views.isEmpty() ? null : views.get(0);
	}

	/** The criteria's conditions, to append to a query's where clause. */
	private String andWhere(SelectionCriteria sc) {
		String where = getSQLWhere(sc);
		// The surrounding spaces keep the appended conditions apart from the 0=0 before them and
		// the order by after them.
		return where == null ? "" : " and " + where + " ";
	}
}
