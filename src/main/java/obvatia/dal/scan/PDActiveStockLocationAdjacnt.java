/*
 * Maps rows that link an active stock location to an adjacent one within a section and location to
 * ActiveStockLocationAdjacnt objects. The constructor sets the inherited statement strings from
 * one column list. bind and read share that list's order for writes and reads. Both location
 * references are rebuilt from their IDs alone. Every write records the caller's user ID and the
 * current time, and getActiveStockLocationAdjacent looks up one link through the shared query
 * helper.
 */
package obvatia.dal.scan;

import obvatia.bl.scan.ActiveStockLocation;
import obvatia.bl.scan.ActiveStockLocationAdjacnt;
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
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/** Persistence for ACTIVESTOCKLOCATIONADJACNT: the location next to an active stock location in a section. */
@Repository
public class PDActiveStockLocationAdjacnt extends PersistenceDelegate<ActiveStockLocationAdjacnt> {

	/**
	 * The order of these six columns is followed by bind, read and STORE; the primary key is
	 * prepended separately.
	 */
	static final String FIELDS = "ACTIVESTOCKLOCATION_ID, ADJACENTLOCATION_ID, SECTION, LOCATION, SYSTEMUSER_ID, TIMESTAMP";

	public PDActiveStockLocationAdjacnt() {
		// Seven placeholders: the new ID, then the six FIELDS.
		CREATE = "insert into ACTIVESTOCKLOCATIONADJACNT (ACTIVESTOCKLOCATIONADJACNT_ID, " + FIELDS + ") values (" + getParams(7) + ")";
		STORE = "update ACTIVESTOCKLOCATIONADJACNT set ACTIVESTOCKLOCATION_ID = ?, ADJACENTLOCATION_ID = ?, SECTION = ?, LOCATION = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where ACTIVESTOCKLOCATIONADJACNT_ID = ?";
		LOAD = "select ACTIVESTOCKLOCATIONADJACNT_ID, " + FIELDS + " from ACTIVESTOCKLOCATIONADJACNT where ACTIVESTOCKLOCATIONADJACNT_ID = ?";
		REMOVE = "delete from ACTIVESTOCKLOCATIONADJACNT where ACTIVESTOCKLOCATIONADJACNT_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, ActiveStockLocationAdjacnt po, long sysUserID) throws Exception {
		// The next ID is fetched before the insert and set on the object only after executeUpdate
		// returns.
		long id = getTableNextID(Transaction.getConnection(), "ACTIVESTOCKLOCATIONADJACNT");
		stmt.setLong(1, id);
		bind(stmt, 2, po, sysUserID);
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, ActiveStockLocationAdjacnt po, long sysUserID) throws Exception {
		int idx = bind(stmt, 1, po, sysUserID);
		stmt.setLong(idx, po.getID());
		if (stmt.executeUpdate() == 0) {
			// An update that touches no row raises SQLException with vendor code 1403, so a
			// missing row is never silently ignored.
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * Returns the index after the last field, 7 when starting from 1, which store uses for the
	 * where-clause ID. The timestamp written is the current time.
	 */
	private static int bind(PreparedStatement stmt, int idx, ActiveStockLocationAdjacnt po, long sysUserID) throws SQLException {
		stmt.setObject(idx++, DbUtils.idOf(po.getActiveStockLocation()));
		stmt.setObject(idx++, DbUtils.idOf(po.getAdjacentLocation()));
		stmt.setString(idx++, po.getSection());
		stmt.setString(idx++, po.getLocation());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		return idx;
	}

	/** Reads the columns of FIELDS from idx on into the object; the next index. */
	static int read(ResultSet rs, int idx, ActiveStockLocationAdjacnt po) throws SQLException {
		// Each getLong is followed by wasNull because a NULL column reads as 0. Without the check
		// a missing link would become a location with ID 0.
		long activeStockLocationID = rs.getLong(idx++);
		po.setActiveStockLocation(rs.wasNull() ? null : new ActiveStockLocation(activeStockLocationID));
		long adjacentLocationID = rs.getLong(idx++);
		po.setAdjacentLocation(rs.wasNull() ? null : new ActiveStockLocation(adjacentLocationID));
		po.setSection(rs.getString(idx++));
		po.setLocation(rs.getString(idx++));
		po.setSystemUserID(rs.getLong(idx++));
		po.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ActiveStockLocationAdjacnt po) throws Exception {
		stmt.setLong(1, po.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			// The first column is the ID already on the object, so read starts at 2. The statement
			// is left open here; only the result set is closed.
			read(rs, 2, po);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public List<ActiveStockLocationAdjacnt> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = getSQLWhere(sc);
		// Without a where clause all links are returned; the order is always by ID.
		return query("select ACTIVESTOCKLOCATIONADJACNT_ID, " + FIELDS + " from ACTIVESTOCKLOCATIONADJACNT" + (where == null ? "" : " where " + where) + " order by ACTIVESTOCKLOCATIONADJACNT_ID", sc);
	}

	/** The rows of a select of the id and FIELDS; the criteria's values are bound first, then the params. */
	List<ActiveStockLocationAdjacnt> query(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<ActiveStockLocationAdjacnt> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			int start = 1;
			// Criteria conditions occupy the first placeholders, so with one condition the params
			// start at 2.
			if (sc != null && getSQLWhere(sc) != null) {
				doBindVariables(stmt, sc);
				start = sc.getNoConditions() + 1;
			}
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(start + i, params[i]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				ActiveStockLocationAdjacnt po = new ActiveStockLocationAdjacnt(rs.getLong(1));
				read(rs, 2, po);
				list.add(po);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	/** The location adjacent to the active stock location in the section and at the location, null when there is none. */
	public ActiveStockLocationAdjacnt getActiveStockLocationAdjacent(long activeStockLocationID, String section, String location) throws ServerArchipelException {
		// The three values fill placeholders 1 to 3 because no criteria are passed. A null section
		// or location matches nothing under SQL equality.
		List<ActiveStockLocationAdjacnt> list = query("select ACTIVESTOCKLOCATIONADJACNT_ID, " + FIELDS + " from ACTIVESTOCKLOCATIONADJACNT where ACTIVESTOCKLOCATION_ID = ? and SECTION = ? and LOCATION = ?",
				null, activeStockLocationID, section, location);
		// With several matches only the first row returned by the unordered select is used.
		return list.isEmpty() ? null : list.get(0);
	}
}
