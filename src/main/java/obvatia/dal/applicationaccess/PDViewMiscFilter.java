/*
 * Maps ViewMiscFilter objects to and from VIEWMISCFILTER rows, where each row holds one
 * component's value for a grid view. create, store and loadInfo fill the inherited prepared
 * statements through bind, and read turns a COLUMNS row back into an object. Lookups by criteria,
 * by view or by grid all go through select. The view link may be absent: it is written as NULL and
 * read back as a null GridView.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.GridView;
import obvatia.bl.applicationaccess.ViewMiscFilter;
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

/** Persistence for VIEWMISCFILTER rows: the saved values of a grid view's header filter fields. */
@Repository
public class PDViewMiscFilter extends PersistenceDelegate<ViewMiscFilter> {

	/**
	 * select takes the ID from column 1 and read takes the other five columns by fixed position,
	 * so this order must not change.
	 */
	private static final String COLUMNS = "T.VIEWMISCFILTER_ID, T.GRIDVIEW_ID, T.COMPONENTNAME, T.VALUE, T.SYSTEMUSER_ID, T.TIMESTAMP";

	public PDViewMiscFilter() {
		// The ID is parameter 1, and bind fills parameters 2 to 6 in the column order given here.
		CREATE = "insert into VIEWMISCFILTER (VIEWMISCFILTER_ID, GRIDVIEW_ID, COMPONENTNAME, VALUE, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?)";
		STORE = "update VIEWMISCFILTER set GRIDVIEW_ID = ?, COMPONENTNAME = ?, VALUE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where VIEWMISCFILTER_ID = ?";
		LOAD = "select " + COLUMNS + " from VIEWMISCFILTER T where T.VIEWMISCFILTER_ID = ?";
		REMOVE = "delete from VIEWMISCFILTER where VIEWMISCFILTER_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, ViewMiscFilter po, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "VIEWMISCFILTER");
		stmt.setLong(1, id);
		bind(stmt, 2, po, sysUserID);
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, ViewMiscFilter po, long sysUserID) throws Exception {
		int index = bind(stmt, 1, po, sysUserID);
		stmt.setLong(index, po.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private static int bind(PreparedStatement stmt, int index, ViewMiscFilter po, long sysUserID) throws SQLException {
		// A filter without a grid view writes NULL rather than an ID, and read maps that NULL back
		// to a null view.
		if (po.getGridView() != null) {
			stmt.setLong(index++, po.getGridView().getID());
		} else {
			// NUMERIC is the SQL type that setNull sends for the empty ID.
			stmt.setNull(index++, Types.NUMERIC);
		}
		stmt.setString(index++, po.getComponentName());
		stmt.setString(index++, po.getValue());
		// The row's user is always the caller's sysUserID and its time is the current server time,
		// whatever the object holds.
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		return index;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ViewMiscFilter po) throws Exception {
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

	private static void read(ResultSet rs, ViewMiscFilter po) throws SQLException {
		// getLong returns 0 for SQL NULL, so wasNull is what tells an absent view from ID 0; the
		// GridView created here carries only the ID.
		long gridViewID = rs.getLong(2);
		po.setGridView(rs.wasNull() ? null : new GridView(gridViewID));
		po.setComponentName(rs.getString(3));
		po.setValue(rs.getString(4));
		po.setSystemUserID(rs.getLong(5));
		po.setTimestamp(rs.getTimestamp(6));
	}

	@Override
	public List<ViewMiscFilter> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = getSQLWhere(sc);
		// "0=0" lets the optional condition always be joined with "and"; with no criteria every
		// row is returned, ordered by ID.
		return select("select " + COLUMNS + " from VIEWMISCFILTER T where 0=0 " + (where == null ? "" : " and " + where) + " order by T.VIEWMISCFILTER_ID", sc);
	}

	/** The filter values of the grid view. */
	public List<ViewMiscFilter> loadAll(long gridViewID) throws ServerArchipelException {
		// No criteria are passed, so the view ID is parameter 1.
		return select("select " + COLUMNS + " from VIEWMISCFILTER T where T.GRIDVIEW_ID = ? order by T.VIEWMISCFILTER_ID", null, gridViewID);
	}

	/** The filter values of all views of the grid. */
	public ArrayList<ViewMiscFilter> getViewMiscFiltersForGrid(long gridID) throws ServerArchipelException {
		// The join on GRIDVIEW selects by the grid's ID; rows come grouped by view, then by filter
		// ID. The result is copied into an ArrayList because that is the declared return type.
		return new ArrayList<>(select("select " + COLUMNS + " from VIEWMISCFILTER T join GRIDVIEW V on V.GRIDVIEW_ID = T.GRIDVIEW_ID "
				+ "where V.GRID_ID = ? order by T.GRIDVIEW_ID, T.VIEWMISCFILTER_ID", null, gridID));
	}

	public void deleteViewMiscFiltersForGridView(long gridViewID) throws ServerArchipelException {
		// Deletes every filter row of the view in one statement through PDMenu.update; the number
		// of deleted rows is not returned.
		PDMenu.update("delete from VIEWMISCFILTER where GRIDVIEW_ID = ?", gridViewID);
	}

	/**
	 * Criteria values and params both start at parameter 1, so callers pass one or the other. If
	 * the handler returns after a failure, the rows read so far are returned.
	 */
	private List<ViewMiscFilter> select(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<ViewMiscFilter> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			if (sc != null) {
				doBindVariables(stmt, sc);
			}
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(i + 1, params[i]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				ViewMiscFilter po = new ViewMiscFilter(rs.getLong(1));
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
}
