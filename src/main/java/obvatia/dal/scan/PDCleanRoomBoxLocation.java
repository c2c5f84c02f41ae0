/*
 * Maps CLEANROOMBOXLOCATION rows to CleanRoomBoxLocation objects. The constructor sets the CRUD
 * statements, and create, store and loadInfo fill them through the shared bind and read helpers,
 * while getCollection and query read lists. Both helpers walk the columns in the order of FIELDS,
 * so FIELDS, the statements, bind and read must change together. The remaining methods work on
 * locations directly through DbUtils: they find the location for a product, move a box and free a
 * location, which keeps the row and its LOCATION number but clears its contents.
 */
package obvatia.dal.scan;

import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.delivery.Container;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.product.Product;
import obvatia.bl.scan.CleanRoomBoxLocation;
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

/** Persistence for CLEANROOMBOXLOCATION: the numbered locations (per workstation) where clean-room containers are filled with one product for a packing note. */
@Repository
public class PDCleanRoomBoxLocation extends PersistenceDelegate<CleanRoomBoxLocation> {

	/**
	 * Column order shared by every statement, by bind and by read; the id column is not part of it
	 * and comes first in the insert and in the selects.
	 */
	static final String FIELDS = "CONTAINER_ID, PRODUCT_ID, PACKINGNOTE_ID, WORKSTATION_ID, LOCATION, QUANTITY, SYSTEMUSER_ID, TIMESTAMP";

	public PDCleanRoomBoxLocation() {
		// The 9 placeholders are the id plus the eight FIELDS columns; STORE puts the id last,
		// after the same eight.
		CREATE = "insert into CLEANROOMBOXLOCATION (CLEANROOMBOXLOCATION_ID, " + FIELDS + ") values (" + getParams(9) + ")";
		STORE = "update CLEANROOMBOXLOCATION set CONTAINER_ID = ?, PRODUCT_ID = ?, PACKINGNOTE_ID = ?, WORKSTATION_ID = ?, LOCATION = ?, QUANTITY = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CLEANROOMBOXLOCATION_ID = ?";
		LOAD = "select CLEANROOMBOXLOCATION_ID, " + FIELDS + " from CLEANROOMBOXLOCATION where CLEANROOMBOXLOCATION_ID = ?";
		REMOVE = "delete from CLEANROOMBOXLOCATION where CLEANROOMBOXLOCATION_ID = ?";
	}

	/**
	 * Takes a new id from getTableNextID on the transaction's connection, binds it at 1 and the
	 * fields from 2, and sets it on the object only after executeUpdate returns, so a failing
	 * insert leaves the object's id as it was.
	 */
	@Override
	public long create(PreparedStatement stmt, CleanRoomBoxLocation po, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "CLEANROOMBOXLOCATION");
		stmt.setLong(1, id);
		bind(stmt, 2, po, sysUserID);
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, CleanRoomBoxLocation po, long sysUserID) throws Exception {
		// The fields take indexes 1 to 8, and bind returns 9, the index of the where-clause id.
		int idx = bind(stmt, 1, po, sysUserID);
		stmt.setLong(idx, po.getID());
		// No updated row means the id is not in the table; this is raised as an SQLException with
		// vendor code 1403.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * Binds the eight FIELDS values from idx on and returns the next free index. The user column
	 * gets the caller's sysUserID and the timestamp gets the current time, not the values held by
	 * the object.
	 */
	private static int bind(PreparedStatement stmt, int idx, CleanRoomBoxLocation po, long sysUserID) throws SQLException {
		stmt.setObject(idx++, DbUtils.idOf(po.getContainer()));
		stmt.setObject(idx++, DbUtils.idOf(po.getProduct()));
		stmt.setObject(idx++, DbUtils.idOf(po.getPackingNote()));
		stmt.setObject(idx++, DbUtils.idOf(po.getWorkstation()));
		stmt.setInt(idx++, po.getLocation());
		stmt.setInt(idx++, po.getQuantity());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		return idx;
	}

	/** Reads the columns of FIELDS from idx on into the object; the next index. */
	static int read(ResultSet rs, int idx, CleanRoomBoxLocation po) throws SQLException {
		// getLong gives 0 for SQL NULL, so wasNull must be checked right after each read to turn a
		// missing link into null rather than an object with id 0.
		long containerID = rs.getLong(idx++);
		po.setContainer(rs.wasNull() ? null : new Container(containerID));
		long productID = rs.getLong(idx++);
		po.setProduct(rs.wasNull() ? null : new Product(productID));
		long packingNoteID = rs.getLong(idx++);
		po.setPackingNote(rs.wasNull() ? null : new PackingNote(packingNoteID));
		long workstationID = rs.getLong(idx++);
		po.setWorkstation(rs.wasNull() ? null : new Workstation(workstationID));
		// LOCATION and QUANTITY are read with getInt, so a NULL comes back as 0.
		po.setLocation(rs.getInt(idx++));
		po.setQuantity(rs.getInt(idx++));
		po.setSystemUserID(rs.getLong(idx++));
		po.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, CleanRoomBoxLocation po) throws Exception {
		stmt.setLong(1, po.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			// Loading an unknown id fails with the same 1403 SQLException as store; the id sits at
			// column 1, so read starts at 2.
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			read(rs, 2, po);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public List<CleanRoomBoxLocation> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// A null where from getSQLWhere means no criteria, so every row is returned, ordered by
		// id.
		String where = getSQLWhere(sc);
		return query("select CLEANROOMBOXLOCATION_ID, " + FIELDS + " from CLEANROOMBOXLOCATION" + (where == null ? "" : " where " + where) + " order by CLEANROOMBOXLOCATION_ID", sc);
	}

	/** The rows of a select of the id and FIELDS; the criteria's values are bound first, then the params. */
	List<CleanRoomBoxLocation> query(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<CleanRoomBoxLocation> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			int start = 1;
			// Criteria values take the first getNoConditions placeholders and params follow; with
			// two conditions and one param, the param is bound at 3. The SQL must therefore place
			// its extra placeholders after the criteria clause.
			if (sc != null && getSQLWhere(sc) != null) {
				doBindVariables(stmt, sc);
				start = sc.getNoConditions() + 1;
			}
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(start + i, params[i]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				CleanRoomBoxLocation po = new CleanRoomBoxLocation(rs.getLong(1));
				read(rs, 2, po);
				list.add(po);
			}
		} catch (Exception e) {
			// Errors go to ExceptionHandlerServer.handle; if it returns, the rows read so far are
			// returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	/** The location of the workstation that holds the product of the box for its packing note, or else the highest location in use plus one. */
	public int getProductLocationForCleanRoom(CleanRoomBoxLocation crbl) throws ServerArchipelException {
		// min(LOCATION) picks the lowest location already used by this workstation, product and
		// packing note; a result below 0 is taken as no such row.
		long location = DbUtils.queryLong(-1L, "select min(LOCATION) from CLEANROOMBOXLOCATION where WORKSTATION_ID = ? and PRODUCT_ID = ? and PACKINGNOTE_ID = ?",
				DbUtils.idOf(crbl.getWorkstation()), DbUtils.idOf(crbl.getProduct()), DbUtils.idOf(crbl.getPackingNote()));
		// Otherwise the location after the workstation's highest one is used: with locations 1 to
		// 4 in use, the result is 5. Released rows still count here, because releaseLocation keeps
		// their LOCATION.
		return (int) (location >= 0 ? location : DbUtils.queryLong(0L, "select max(LOCATION) from CLEANROOMBOXLOCATION where WORKSTATION_ID = ?", DbUtils.idOf(crbl.getWorkstation())) + 1);
	}

	/** Moves the box (container, product, quantity) to the free location of the same workstation; false when that location is taken. */
	public boolean moveContainer(CleanRoomBoxLocation from, int toLocation) throws ServerArchipelException {
		// Only a row with a container blocks the target; a released row at that location does not,
		// and the moved row keeps its workstation.
		if (DbUtils.queryLong(0L, "select count(*) from CLEANROOMBOXLOCATION where WORKSTATION_ID = ? and LOCATION = ? and CONTAINER_ID is not null", DbUtils.idOf(from.getWorkstation()), toLocation) > 0) {
			return false;
		}
		// Also returns false when no row has the id of from.
		return DbUtils.update("update CLEANROOMBOXLOCATION set LOCATION = ? where CLEANROOMBOXLOCATION_ID = ?", toLocation, from.getID()) > 0;
	}

	/** Empties the location: no container, product, packing note or quantity. */
	public boolean releaseLocation(CleanRoomBoxLocation crbl) throws ServerArchipelException {
		// Workstation and LOCATION stay, so the row remains a free location that moveContainer may
		// target and that getProductLocationForCleanRoom still counts in its max.
		return DbUtils.update("update CLEANROOMBOXLOCATION set CONTAINER_ID = null, PRODUCT_ID = null, PACKINGNOTE_ID = null, QUANTITY = 0 where CLEANROOMBOXLOCATION_ID = ?", crbl.getID()) > 0;
	}

	/** Whether the container stands at a location for a packing note. */
	public boolean existsCRBLForOtherPN(long containerID) throws ServerArchipelException {
		// Released rows have no packing note, so they never count.
		return DbUtils.queryLong(0L, "select count(*) from CLEANROOMBOXLOCATION where CONTAINER_ID = ? and PACKINGNOTE_ID is not null", containerID) > 0;
	}
}
