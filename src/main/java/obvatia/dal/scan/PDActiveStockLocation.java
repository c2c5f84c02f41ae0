/*
 * Reads and writes active stock location rows through plain JDBC and derives data from them.
 * Single-row persistence uses the inherited statement strings set in the constructor, together
 * with bind and read, which share the FIELDS order. The query helper serves getCollection and the
 * finder methods. Table-wide operations go straight through DbUtils: rebuilding
 * ACTIVESTOCKLOCATIONDIST from coordinates, clearing a route's hold on a location, and listing
 * sections. The distance table is only as current as the last call to
 * fillActiveStockLocationDistance.
 */
package obvatia.dal.scan;

import obvatia.bl.scan.ActiveStockLocation;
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

/** Persistence for ACTIVESTOCKLOCATION: the places of the active stock (per section) from which routes are filled; ACTIVESTOCKLOCATIONDIST holds the walking distances between them. */
@Repository
public class PDActiveStockLocation extends PersistenceDelegate<ActiveStockLocation> {

	/**
	 * bind and read follow this order. The ID column is prepended separately, and coordinates,
	 * business unit and occupying route are not part of it.
	 */
	static final String FIELDS = "SECTION, UNIQUEID, SYSTEMUSER_ID, TIMESTAMP";

	public PDActiveStockLocation() {
		// Five placeholders: the new ID, then the four FIELDS.
		CREATE = "insert into ACTIVESTOCKLOCATION (ACTIVESTOCKLOCATION_ID, " + FIELDS + ") values (" + getParams(5) + ")";
		STORE = "update ACTIVESTOCKLOCATION set SECTION = ?, UNIQUEID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where ACTIVESTOCKLOCATION_ID = ?";
		LOAD = "select ACTIVESTOCKLOCATION_ID, " + FIELDS + " from ACTIVESTOCKLOCATION where ACTIVESTOCKLOCATION_ID = ?";
		REMOVE = "delete from ACTIVESTOCKLOCATION where ACTIVESTOCKLOCATION_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, ActiveStockLocation po, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "ACTIVESTOCKLOCATION");
		stmt.setLong(1, id);
		// The ID takes placeholder 1, so the fields are bound from 2 to 5.
		bind(stmt, 2, po, sysUserID);
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, ActiveStockLocation po, long sysUserID) throws Exception {
		int idx = bind(stmt, 1, po, sysUserID);
		stmt.setLong(idx, po.getID());
		// No row with this ID makes the update a no-op, so it is turned into an SQLException with
		// vendor code 1403.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private static int bind(PreparedStatement stmt, int idx, ActiveStockLocation po, long sysUserID) throws SQLException {
		stmt.setString(idx++, po.getSection());
		// setObject lets a null UNIQUEID be written as SQL NULL, which read turns back into null.
		stmt.setObject(idx++, po.getUniqueID());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		return idx;
	}

	/** Reads the columns of FIELDS from idx on into the object; the next index. */
	static int read(ResultSet rs, int idx, ActiveStockLocation po) throws SQLException {
		po.setSection(rs.getString(idx++));
		// UNIQUEID is numeric here; wasNull separates a stored 0 from NULL.
		long uniqueID = rs.getLong(idx++);
		po.setUniqueID(rs.wasNull() ? null : uniqueID);
		po.setSystemUserID(rs.getLong(idx++));
		po.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ActiveStockLocation po) throws Exception {
		stmt.setLong(1, po.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			// Column 1 is the ID already set on the object, so reading starts at 2. Only the
			// result set is closed here.
			read(rs, 2, po);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public List<ActiveStockLocation> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = getSQLWhere(sc);
		return query("select ACTIVESTOCKLOCATION_ID, " + FIELDS + " from ACTIVESTOCKLOCATION" + (where == null ? "" : " where " + where) + " order by ACTIVESTOCKLOCATION_ID", sc);
	}

	/** The rows of a select of the id and FIELDS; the criteria's values are bound first, then the params. */
	List<ActiveStockLocation> query(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<ActiveStockLocation> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			int start = 1;
			// Criteria values take the first placeholders; after three conditions the extra params
			// start at 4.
			if (sc != null && getSQLWhere(sc) != null) {
				doBindVariables(stmt, sc);
				start = sc.getNoConditions() + 1;
			}
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(start + i, params[i]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				ActiveStockLocation po = new ActiveStockLocation(rs.getLong(1));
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

	/** Fills ACTIVESTOCKLOCATIONDIST with the distance (by X and Y coordinates) between every two locations of the same business unit. */
	public void fillActiveStockLocationDistance() throws ServerArchipelException {
		// The whole table is emptied first, so every call rebuilds it from the current coordinates
		// and removed locations leave no stale pairs.
		DbUtils.update("delete from ACTIVESTOCKLOCATIONDIST");
		// Each ordered pair gets its own row, so A to B and B to A both exist. The distance is the
		// sum of the axis differences: locations at (2,5) and (7,1) give 5 + 4 = 9. A location is
		// never paired with itself or with one of another business unit.
		DbUtils.update("insert into ACTIVESTOCKLOCATIONDIST (FROMLOCATION_ID, TOLOCATION_ID, DISTANCE) select A.ACTIVESTOCKLOCATION_ID, B.ACTIVESTOCKLOCATION_ID,"
				+ " abs(A.XCOORDINATE - B.XCOORDINATE) + abs(A.YCOORDINATE - B.YCOORDINATE) from ACTIVESTOCKLOCATION A, ACTIVESTOCKLOCATION B"
				+ " where A.BUSINESSUNIT_ID = B.BUSINESSUNIT_ID and A.ACTIVESTOCKLOCATION_ID <> B.ACTIVESTOCKLOCATION_ID");
	}

	/** The location of the business unit at the coordinates, null when there is none. */
	public ActiveStockLocation checkForIdenticalCoordinates(int xCoordinate, int yCoordinate, long businessUnitID) throws ServerArchipelException {
		// No criteria are passed, so the three values bind to placeholders 1 to 3. There is no
		// order by, so the first of several matches is whichever the database returns first.
		List<ActiveStockLocation> list = query("select ACTIVESTOCKLOCATION_ID, " + FIELDS + " from ACTIVESTOCKLOCATION where XCOORDINATE = ? and YCOORDINATE = ? and BUSINESSUNIT_ID = ?",
				null, xCoordinate, yCoordinate, businessUnitID);
		return list.isEmpty() ? null : list.get(0);
	}

	/** Whether distances of the location were computed. */
	public boolean existsStockLocationsDist(long activeStockLocationID) throws ServerArchipelException {
		// The same ID is bound twice because it fills both placeholders, matching rows where the
		// location is either end of a pair.
		return DbUtils.queryLong(0L, "select count(*) from ACTIVESTOCKLOCATIONDIST where FROMLOCATION_ID = ? or TOLOCATION_ID = ?", activeStockLocationID, activeStockLocationID) > 0;
	}

	/** Frees the location of the item from the route that occupied it. */
	public void removeOccupiyingRoute(long uniqueItemID) throws ServerArchipelException {
		// The subquery finds the item's location. If the item has no location or does not exist,
		// the comparison matches no row and nothing is changed.
		DbUtils.update("update ACTIVESTOCKLOCATION set OCCUPYINGROUTE_ID = null where ACTIVESTOCKLOCATION_ID = (select ACTIVESTOCKLOCATION_ID from UNIQUEITEM where UNIQUEITEM_ID = ?)", uniqueItemID);
	}

	/** The sections of the active stock, in order. */
	public List<String> getActiveStockSections() throws ServerArchipelException {
		List<String> result = new ArrayList<>();
		// Each row holds the one selected column, so row[0] is the section. NULL sections are left
		// out and duplicates collapse to one entry.
		for (Object[] row : DbUtils.queryRows("select distinct SECTION from ACTIVESTOCKLOCATION where SECTION is not null order by SECTION")) {
			result.add((String) row[0]);
		}
		return result;
	}

	/** The locations of the section. */
	public List<ActiveStockLocation> getActiveStockLocationsBySection(String section) throws ServerArchipelException {
		// A null section matches no row, since SQL equality with NULL is never true.
		return query("select ACTIVESTOCKLOCATION_ID, " + FIELDS + " from ACTIVESTOCKLOCATION where SECTION = ? order by UNIQUEID", null, section);
	}
}
