/*
 * Stores pick lists in PICKLIST with the usual create, store and load binding, and reads them back
 * through pickLists, which queries IDs and loads each one. Other methods change single columns
 * directly: the mobile device and status when a list is assigned to a device or cancelled, and the
 * workstation and start time while a workstation processes it. Counts tell whether stock rooms
 * still have open or in-process lists. Two queries return a list's lines, either one per line or
 * one per picked location in row and location order.
 */
package obvatia.dal.garment;

import obvatia.bl.Main;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.garment.PickList;
import obvatia.bl.garment.PickListLine;
import obvatia.bl.garment.PickListLineAS;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.PDWorkstation;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Persistence for the pick lists (PICKLIST): what is to be picked from a stock room, for which
 * orders (PICKLISTLINEORIGIN), from which locations (PICKLISTLINELOCATION). STATUS 0 is open,
 * 1 in process, 2 processed and 9 cancelled.
 */
@Repository
public class PDPickList extends PersistenceDelegate<PickList> {

	/**
	 * With seven columns, store binds the ID at index 8. MOBILEDEVICE_ID, AREACODE and TIMESTAMP
	 * are not listed, so create and store never write them; only the direct updates below change
	 * them.
	 */
	private static final String FIELDS = "PICKLISTNUMBER, STOCKROOM_ID, BUSINESSUNIT_ID, STATUS, PICKDATE, INPROCESSATWORKSTATION_ID, INPROCESSSTARTED";

	public PDPickList() {
		CREATE = "insert into PICKLIST (PICKLIST_ID, " + FIELDS + ") values (?, ?, ?, ?, ?, ?, ?, ?)";
		STORE = "update PICKLIST set " + FIELDS.replace(",", " = ?,") + " = ? where PICKLIST_ID = ?";
		LOAD = "select " + FIELDS + " from PICKLIST where PICKLIST_ID = ?";
		REMOVE = "delete from PICKLIST where PICKLIST_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, PickList po, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "PICKLIST");
		stmt.setLong(1, id);
		bindFields(stmt, 2, po);
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, PickList po, long sysUserID) throws Exception {
		stmt.setLong(bindFields(stmt, 1, po), po.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private int bindFields(PreparedStatement stmt, int i, PickList po) throws SQLException {
		stmt.setLong(i++, po.getPicklistNumber());
		stmt.setLong(i++, po.getStockRoomID());
		stmt.setLong(i++, po.getBusinessUnitID());
		stmt.setInt(i++, po.getStatus());
		// The stored date is converted to a java.sql.Timestamp, and null stays null.
		stmt.setTimestamp(i++, po.getPickDate() == null ? null : new Timestamp(po.getPickDate().getTime()));
		// setObject is used instead of setLong so that a null value can be bound.
		stmt.setObject(i++, DbUtils.idOf(po.getinprocessatWorkstation()));
		stmt.setTimestamp(i++, po.getInprocessStarted() == null ? null : new Timestamp(po.getInprocessStarted().getTime()));
		return i;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, PickList po) throws Exception {
		stmt.setLong(1, po.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			po.setPicklistNumber(rs.getLong(1));
			po.setStockRoomID(rs.getLong(2));
			po.setBusinessUnitID(rs.getLong(3));
			po.setStatus(rs.getInt(4));
			po.setPickDate(rs.getTimestamp(5));
			// getLong returns 0 for SQL null, so the column is checked with getObject first. The
			// Workstation built here carries only its ID.
			po.setinprocessatWorkstation(rs.getObject(6) == null ? null : new Workstation(rs.getLong(6)));
			po.setInprocessStarted(rs.getTimestamp(7));
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public List<PickList> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// Generic lookups go through the combo query, so they too see only lists with status 0, 1
		// or null.
		return getCollectionForCombo(sc);
	}

	/**
	 * params must follow the placeholder order of sql. Each ID is then loaded with its own query.
	 */
	private List<PickList> pickLists(String sql, Object... params) throws ServerArchipelException {
		List<PickList> result = new ArrayList<>();
		for (long id : DbUtils.queryLongs(sql, params)) {
			PickList pl = new PickList(id);
			loadInfo(pl);
			result.add(pl);
		}
		return result;
	}

	/** The open and in-process pick lists (of the criteria's stock room, when given). */
	public List<PickList> getCollectionForCombo(SelectionCriteria sc) throws ServerArchipelException {
		// stockRoomID is -1 without a stockRoom condition, and "? = -1" then matches every stock
		// room; the value is bound twice for the two placeholders. nvl makes a null status count
		// as open.
		long stockRoomID = DbUtils.conditionLong(sc, "stockRoom", -1);
		return pickLists("select PICKLIST_ID from PICKLIST where nvl(STATUS, 0) in (0, 1) and (? = -1 or STOCKROOM_ID = ?) order by PICKLISTNUMBER",
				stockRoomID, stockRoomID);
	}

	/** The pick list by ID (idAsParameter) or by number, or null. */
	public PickList getPickListForPickingScan(long pickListID, boolean idAsParameter) throws ServerArchipelException {
		// The column name is picked by the boolean, so only two fixed texts reach the SQL, and the
		// same value is matched either as an ID or as a pick list number.
		List<PickList> list = pickLists("select PICKLIST_ID from PICKLIST where " + (idAsParameter ? "PICKLIST_ID" : "PICKLISTNUMBER") + " = ?", pickListID);
		// the workstation that processes it, with its code and description, as the lock's refusal names it
		if (!list.isEmpty() && list.get(0).getinprocessatWorkstation() != null) {
			// The workstation object is filled in place, so the returned pick list carries the
			// loaded workstation.
			Main.getBean(PDWorkstation.class).loadInfo(list.get(0).getinprocessatWorkstation());
		}
		return list.isEmpty() ? null : list.get(0);
	}

	public List<PickList> getPickListInfoForAssignPDA(long pickListID) throws ServerArchipelException {
		// Returns at most one element, and an empty list when the ID does not exist or the list's
		// status is not 0 or null.
		return pickLists("select PICKLIST_ID from PICKLIST where PICKLIST_ID = ? and nvl(STATUS, 0) = 0", pickListID);
	}

	public List<PickList> getPickListsForMoveStops(long routeControlId) throws ServerArchipelException {
		// distinct is needed because several origins of one pick list can point at stops of the
		// same route.
		return pickLists("select distinct pl.PICKLIST_ID from PICKLIST pl, PICKLISTLINEORIGIN plo, STOP s where plo.PICKLIST_ID = pl.PICKLIST_ID "
				+ "and s.STOP_ID = plo.STOP_ID and s.ROUTECONTROL_ID = ?", routeControlId);
	}

	/** The number of pick lists for the origins and stock rooms that are not processed yet. */
	public int getAllPickListOrdersProcessed(List<Integer> originList, List<Long> stockRoomList) throws ServerArchipelException {
		// Parameters are laid out in the order the two conditions appear in the SQL: all origins
		// first, then all stock rooms. The result is a count of open or in-process lists, where 0
		// means none is left.
		List<Object> params = new ArrayList<>(originList);
		params.addAll(stockRoomList);
		return (int) DbUtils.queryLong(0, "select count(distinct pl.PICKLIST_ID) from PICKLIST pl, PICKLISTLINEORIGIN plo where plo.PICKLIST_ID = pl.PICKLIST_ID "
				+ "and nvl(pl.STATUS, 0) in (0, 1) and " + prepareConditionsForSqlInSplitted("plo.ORIGIN", originList.size()) + " and "
				+ prepareConditionsForSqlInSplitted("pl.STOCKROOM_ID", stockRoomList.size()), params.toArray());
	}

	public boolean getAllPickListsProcessed(long stockroomId) throws ServerArchipelException {
		return getAllPickListsProcessed(stockroomId, false);
	}

	/** Whether the stock room has no open pick list (forPDA: none assigned to a mobile device). */
	public boolean getAllPickListsProcessed(long stockroomId, boolean forPDA) throws ServerArchipelException {
		// forPDA false binds 'N', so every open or in-process list counts. With forPDA true, only
		// those with a mobile device count. The result is true when the count is zero.
		return DbUtils.queryLong(0, "select count(*) from PICKLIST where STOCKROOM_ID = ? and nvl(STATUS, 0) in (0, 1) and (? = 'N' or MOBILEDEVICE_ID is not null)",
				stockroomId, forPDA ? "Y" : "N") == 0;
	}

	/** Takes the oldest open pick list of the business unit, stock room and area that no device has, and assigns it to the device; null when there is none. */
	public PickList generateUniqueOptimizedPickListFromPool(long businessunitId, long stockroomId, String areaCode, long mobileDeviceId) throws ServerArchipelException {
		// Candidates are sorted by PICKDATE and then number, so the oldest comes first. A null
		// areaCode binds null, so "? is null" holds and every area matches.
		List<PickList> list = pickLists("select PICKLIST_ID from PICKLIST where BUSINESSUNIT_ID = ? and STOCKROOM_ID = ? and nvl(STATUS, 0) = 0 "
				+ "and MOBILEDEVICE_ID is null and (? is null or AREACODE = ?) order by PICKDATE, PICKLISTNUMBER", businessunitId, stockroomId, areaCode, areaCode);
		for (PickList pl : list) {
			// The update repeats the free and open conditions. If another device claimed the list
			// between the select and this update, no row changes and the loop tries the next
			// candidate. The returned object was loaded before the update, so its status still
			// holds the value read then.
			if (DbUtils.update("update PICKLIST set MOBILEDEVICE_ID = ?, STATUS = 1 where PICKLIST_ID = ? and MOBILEDEVICE_ID is null and nvl(STATUS, 0) = 0",
					mobileDeviceId, pl.getID()) > 0) {
				return pl;
			}
		}
		return null;
	}

	public void updatePickListAfterAssignToPDA(long pickListID, long mobileDeviceID) throws ServerArchipelException {
		// Unlike the pool claim, this update sets the device and status 1 without checking the
		// current status or device.
		DbUtils.update("update PICKLIST set MOBILEDEVICE_ID = ?, STATUS = 1 where PICKLIST_ID = ?", mobileDeviceID, pickListID);
	}

	public void updatePickListAfterCancel(long pickListID) throws ServerArchipelException {
		// Returns the list to status 0 and clears the device and the workstation. INPROCESSSTARTED
		// keeps its value.
		DbUtils.update("update PICKLIST set MOBILEDEVICE_ID = null, INPROCESSATWORKSTATION_ID = null, STATUS = 0 where PICKLIST_ID = ?", pickListID);
	}

	/** Marks the pick list as being processed at its workstation, or releases it. */
	public void updateInProcessAtWorkstation(PickList pickList, boolean release, boolean updateTimestamp) throws ServerArchipelException {
		// release binds null for both columns. Otherwise the workstation's ID and the start time
		// are bound, and the start time is null when none is set.
		DbUtils.update("update PICKLIST set INPROCESSATWORKSTATION_ID = ?, INPROCESSSTARTED = ? where PICKLIST_ID = ?",
				release ? null : DbUtils.idOf(pickList.getinprocessatWorkstation()),
				release || pickList.getInprocessStarted() == null ? null : new Timestamp(pickList.getInprocessStarted().getTime()), pickList.getID());
		// The timestamp comes from the application's clock, not the database's, and is written by
		// a second statement only when asked.
		if (updateTimestamp) {
			DbUtils.update("update PICKLIST set TIMESTAMP = ? where PICKLIST_ID = ?", new Timestamp(System.currentTimeMillis()), pickList.getID());
		}
	}

	public long getWONumberForPL(long pickListId) throws ServerArchipelException {
		// Yields the smallest work order number among the list's origins. min gives null when
		// there is no work order origin, and -1 is given to queryLong for that case.
		return DbUtils.queryLong(-1, "select min(wo.WORKORDERNUMBER) from WORKORDER wo, PICKLISTLINEORIGIN plo where wo.WORKORDER_ID = plo.WORKORDER_ID "
				+ "and plo.PICKLIST_ID = ?", pickListId);
	}

	/** The lines of the pick list, ordered by the area (row) of their first location when areaCode is set. */
	public List<PickListLine> getPickListLinesItemsFromStock(long pickListID, boolean areaCode) throws ServerArchipelException {
		List<PickListLine> result = new ArrayList<>();
		// With areaCode, lines are sorted by the smallest ROWCODE among their locations.
		// PICKLISTLINE_ID always stays the last sort key, so the order is fixed within a row and
		// when areaCode is off.
		for (Object[] row : DbUtils.queryRows("select pl.PICKLISTLINE_ID, pl.PRODUCT_ID, pl.SIZEDEFINITION_ID, pl.QUANTITY, pl.PICKWITHDIFF from PICKLISTLINE pl "
				+ "where pl.PICKLIST_ID = ? order by " + (areaCode ? "(select min(srl.ROWCODE) from PICKLISTLINELOCATION pll, STOCKROOMLOCATION srl "
				+ "where pll.PICKLISTLINE_ID = pl.PICKLISTLINE_ID and srl.STOCKROOMLOCATION_ID = pll.STOCKROOMLOCATION_ID), " : "") + "pl.PICKLISTLINE_ID", pickListID)) {
			PickListLine line = new PickListLine(DbUtils.asLong(row[0]));
			line.setPickListID(pickListID);
			line.setProductID(DbUtils.asLong(row[1]));
			line.setSizeDefinitionID(DbUtils.asLong(row[2]));
			line.setQuantity(DbUtils.asLong(row[3]));
			// row[4] is compared with equals, so only the String "Y" gives true.
			line.setPickWithDiff("Y".equals(row[4]));
			result.add(line);
		}
		return result;
	}

	/** The lines of the pick list per location to pick from, in the order of the locations. */
	public List<PickListLineAS> getPickListLinesItemsActiveStock(long pickListID) throws ServerArchipelException {
		List<PickListLineAS> result = new ArrayList<>();
		// The inner joins give one row per line location. A line picked from two locations appears
		// twice, each time with that location's QTYTOPICK as its quantity, and a line without a
		// location is left out.
		for (Object[] row : DbUtils.queryRows("select pl.PICKLISTLINE_ID, pl.PRODUCT_ID, pl.SIZEDEFINITION_ID, srl.LOCATIONCODE, pll.QTYTOPICK from PICKLISTLINE pl, "
				+ "PICKLISTLINELOCATION pll, STOCKROOMLOCATION srl where pll.PICKLISTLINE_ID = pl.PICKLISTLINE_ID and srl.STOCKROOMLOCATION_ID = pll.STOCKROOMLOCATION_ID "
				+ "and pl.PICKLIST_ID = ? order by srl.ROWCODE, srl.LOCATIONCODE, pl.PICKLISTLINE_ID", pickListID)) {
			// The line ID is both the object's ID and its pickListLineID, so several objects can
			// share one ID.
			PickListLineAS line = new PickListLineAS(DbUtils.asLong(row[0]));
			line.setPickListLineID(DbUtils.asLong(row[0]));
			line.setProductID(DbUtils.asLong(row[1]));
			line.setSizeDefinitionID(DbUtils.asLong(row[2]));
			line.setLocationCode((String) row[3]);
			line.setQuantity(DbUtils.asLong(row[4]));
			result.add(line);
		}
		return result;
	}
}
