/*
 * Keeps the flags set on unique items in UNIQUEITEMFLAG, where a row is identified by its item and
 * flag together rather than by a generated id. The single-object create, store and loadInfo bind
 * both keys from the object. Most other methods run set-based inserts, updates and deletes through
 * the private execute, which binds its params in order. Those statements pick items by wearer,
 * wearer inventory, customer, work order or packing note, and refer to automatic flags through
 * autoFlags and to unragged items through NOT_RAGGED. storeAll routes flags to insert, update or
 * delete by each flag's state, and loadAll and the lookups read flags back, loading each Flag or
 * TreatmentType through its own delegate.
 */
package obvatia.dal.scan;

import obvatia.bl.scan.UniqueItemFlag;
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
import java.util.Date;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Persistence for UNIQUEITEMFLAG, the flags on unique items (key UNIQUEITEM_ID, FLAG_ID; the
 * object's ID is the flag's ID).
 */
@Repository
public class PDUniqueItemFlag extends PersistenceDelegate<UniqueItemFlag> {

	/** The unique items of a wearer of the customer (through their employments). */
	private static final String WEARER_ITEMS = "select UIN.UNIQUEITEM_ID from UNIQUEITEMNONPOOL UIN, WEAREREMPLOYMENT WE, WEARER W "
			+ "where WE.WEAREREMPLOYMENT_ID = UIN.WEAREREMPLOYMENT_ID and W.WEARER_ID = WE.WEARER_ID and W.CUSTOMER_ID = ? and W.WEARER_ID = ?";

	/**
	 * CREATE binds the item, then the flag; STORE and LOAD put the same two keys, in the same
	 * order, last in their where clause.
	 */
	public PDUniqueItemFlag() {
		CREATE = "insert into UNIQUEITEMFLAG (UNIQUEITEM_ID, FLAG_ID, STARTDATE, FREETEXTITEM, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?)";
		STORE = "update UNIQUEITEMFLAG set STARTDATE = ?, FREETEXTITEM = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where UNIQUEITEM_ID = ? and FLAG_ID = ?";
		LOAD = "select STARTDATE, FREETEXTITEM, SYSTEMUSER_ID, TIMESTAMP from UNIQUEITEMFLAG where UNIQUEITEM_ID = ? and FLAG_ID = ?";
		REMOVE = "delete from UNIQUEITEMFLAG where UNIQUEITEM_ID = ? and FLAG_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, UniqueItemFlag po, long sysUserID) throws Exception {
		// The key comes from the object, not a sequence: its item id at 1 and its flag id at 2.
		// The flag id is also the return value.
		stmt.setLong(1, po.getUniqueItemID());
		stmt.setLong(2, po.getID());
		// A null start date is written as NULL.
		stmt.setTimestamp(3, po.getStartDate() != null ? new Timestamp(po.getStartDate().getTime()) : null);
		stmt.setString(4, po.getFreeText());
		stmt.setLong(5, sysUserID);
		stmt.setTimestamp(6, Timestamp.valueOf(LocalDateTime.now()));
		stmt.executeUpdate();
		return po.getID();
	}

	@Override
	public void store(PreparedStatement stmt, UniqueItemFlag po, long sysUserID) throws Exception {
		stmt.setTimestamp(1, po.getStartDate() != null ? new Timestamp(po.getStartDate().getTime()) : null);
		stmt.setString(2, po.getFreeText());
		stmt.setLong(3, sysUserID);
		stmt.setTimestamp(4, Timestamp.valueOf(LocalDateTime.now()));
		// The keys bind at 5 and 6, after the four set values.
		stmt.setLong(5, po.getUniqueItemID());
		stmt.setLong(6, po.getID());
		// If the item does not carry this flag, this raises SQLException with code 1403 rather
		// than inserting a row.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, UniqueItemFlag po) throws Exception {
		stmt.setLong(1, po.getUniqueItemID());
		stmt.setLong(2, po.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			// If the item does not carry the flag, this raises SQLException with code 1403.
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			po.setStartDate(rs.getTimestamp(1));
			po.setFreeText(rs.getString(2));
			po.setSystemUserID(rs.getLong(3));
			po.setTimestamp(rs.getTimestamp(4));
		} finally {
			// Only the result set is closed; the statement belongs to the caller.
			DbUtils.close(rs);
		}
	}

	/** Whether the unique item has the flag. */
	public boolean existsFlagForUniqueItem(long flagID, long uniqueItemID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// The flag id binds first and the item id second, the reverse of the argument order of
			// removeUniqueItemFlagForFlag.
			stmt = Transaction.getConnection().prepareStatement("select 1 from UNIQUEITEMFLAG where FLAG_ID = ? and UNIQUEITEM_ID = ?");
			stmt.setLong(1, flagID);
			stmt.setLong(2, uniqueItemID);
			rs = stmt.executeQuery();
			// Any row means the flag is present; a handled exception falls through to false.
			return rs.next();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}

	/** Takes the flag off the unique item. */
	public void removeUniqueItemFlagForFlag(long uniqueItemID, long flagID) throws ServerArchipelException {
		execute("delete from UNIQUEITEMFLAG where UNIQUEITEM_ID = ? and FLAG_ID = ?", uniqueItemID, flagID);
	}

	/**
	 * Puts the flag on every unique item of the wearer (only those of the given employments when
	 * the list of employment IDs is not null): existing flags get the new start date and remark.
	 */
	public void createOrUpdateUniqueItemFlag(long customerID, long wearerID, long flagID, Date startDate, String remark,
			List<?> wearerEmploymentIDs) throws ServerArchipelException {
		// Zero or negative flag ids do nothing, including -1, the fallback value the per-customer
		// overload passes to DbUtils.queryLong.
		if (flagID <= 0) {
			return;
		}
		// The item subselect has two placeholders, customer and wearer, plus one per employment id
		// when a list is given.
		StringBuilder items = new StringBuilder(WEARER_ITEMS);
		if (wearerEmploymentIDs != null) {
			items.append(" and WE.WEAREREMPLOYMENT_ID in (").append(getParams(wearerEmploymentIDs.size())).append(")");
		}
		// itemParams holds those values in the same order; e.g. with employment ids 7 and 9 it is
		// customer, wearer, 7, 9.
		Object[] itemParams = new Object[2 + (wearerEmploymentIDs != null ? wearerEmploymentIDs.size() : 0)];
		itemParams[0] = customerID;
		itemParams[1] = wearerID;
		for (int i = 2; i < itemParams.length; i++) {
			itemParams[i] = wearerEmploymentIDs.get(i - 2);
		}
		Timestamp start = startDate != null ? new Timestamp(startDate.getTime()) : null;
		Timestamp now = Timestamp.valueOf(LocalDateTime.now());
		long sysUserID = getSysUserID();
		// Existing flags are updated first. The update binds start, remark, user, now and flag id,
		// then the item params, 9 values in the example above. A null remark clears FREETEXTITEM
		// on the existing rows.
		execute("update UNIQUEITEMFLAG set STARTDATE = ?, FREETEXTITEM = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where FLAG_ID = ? and UNIQUEITEM_ID in ("
				+ items + ")", concat(new Object[] { start, remark, sysUserID, now, flagID }, itemParams));
		// Then items still lacking the flag get it. The select list's five values bind first, then
		// the item params, then the flag id of the not-exists check: 10 values in the example.
		// Items updated above already have their row and are skipped.
		execute("insert into UNIQUEITEMFLAG (UNIQUEITEM_ID, FLAG_ID, STARTDATE, FREETEXTITEM, SYSTEMUSER_ID, TIMESTAMP) select I.UNIQUEITEM_ID, ?, ?, ?, ?, ? from ("
				+ items + ") I where not exists (select 1 from UNIQUEITEMFLAG F where F.UNIQUEITEM_ID = I.UNIQUEITEM_ID and F.FLAG_ID = ?)",
				concat(concat(new Object[] { flagID, start, remark, sysUserID, now }, itemParams), new Object[] { flagID }));
	}

	/**
	 * Returns a new array holding a's elements followed by b's; neither input is changed.
	 */
	private static Object[] concat(Object[] a, Object[] b) {
		Object[] r = new Object[a.length + b.length];
		System.arraycopy(a, 0, r, 0, a.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	/**
	 * Binds params to placeholders 1, 2, and so on in order, runs the update and closes the
	 * statement. Failures go to ExceptionHandlerServer.
	 */
	private void execute(String sql, Object... params) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(i + 1, params[i]);
			}
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/** All flags of all unique items (the criteria are not applied). */
	@Override
	public List<UniqueItemFlag> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		List<UniqueItemFlag> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// When the criteria give a clause, it is appended and its values are bound; otherwise
			// every flag row is read. There is no order by, so the database decides the row order.
			String where = getSQLWhere(sc);
			stmt = Transaction.getConnection().prepareStatement("select FLAG_ID, UNIQUEITEM_ID, STARTDATE, FREETEXTITEM, SYSTEMUSER_ID, TIMESTAMP from UNIQUEITEMFLAG"
					+ (where == null ? "" : " where " + where));
			if (where != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				// Column 1, FLAG_ID, becomes the object's ID; the item id is set separately.
				UniqueItemFlag f = new UniqueItemFlag(rs.getLong(1));
				f.setUniqueItemID(rs.getLong(2));
				f.setStartDate(rs.getTimestamp(3));
				f.setFreeText(rs.getString(4));
				f.setSystemUserID(rs.getLong(5));
				f.setTimestamp(rs.getTimestamp(6));
				result.add(f);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * Written against alias UI. removeFlagDuplicate rewrites the "UI." prefix to "D.", so the
	 * condition must keep that prefix.
	 */
	static final String NOT_RAGGED = "UI.STATUS_ID not in (select STATUS_ID from STATUS where STATUSTYPE = 'UI' and CODE = '40')";

	/**
	 * Inlines the event number into the SQL as a subselect of FLAG_IDs; since it is an int, only
	 * digits enter the text.
	 */
	private static String autoFlags(int event) {
		return "(select FLAG_ID from AUTOMATICFLAG where EVENT = " + event + ")";
	}

	/** The flags of the unique item (only those started by now when justActive), with their flag's code, type and descriptions. */
	public List<UniqueItemFlag> loadAll(long uniqueItemID, boolean justActive) throws ServerArchipelException {
		List<UniqueItemFlag> result = new ArrayList<>();
		// With justActive, the current time binds as the second placeholder, keeping flags that
		// have no start date or one already reached.
		for (Object[] r : DbUtils.queryRows("select FLAG_ID, STARTDATE, FREETEXTITEM, TREATMENTTYPE_ID from UNIQUEITEMFLAG where UNIQUEITEM_ID = ?"
				+ (justActive ? " and (STARTDATE is null or STARTDATE <= ?)" : "") + " order by STARTDATE, FLAG_ID",
				justActive ? new Object[] { uniqueItemID, new Timestamp(System.currentTimeMillis()) } : new Object[] { uniqueItemID })) {
			obvatia.bl.garment.Flag flag = new obvatia.bl.garment.Flag(DbUtils.asLong(r[0]));
			// Each row loads its Flag through the PDFlag bean, one load per flag.
			obvatia.bl.Main.getBean(obvatia.dal.garment.PDFlag.class).loadInfo(flag);
			UniqueItemFlag f = new UniqueItemFlag(flag, (Date) r[1], (String) r[2]);
			f.setUniqueItemID(uniqueItemID);
			// A NULL TREATMENTTYPE_ID gives no treatment type.
			f.setTreatmentType(r[3] == null ? null : new obvatia.bl.product.TreatmentType(DbUtils.asLong(r[3])));
			result.add(f);
		}
		return result;
	}

	/** Stores the item's flags by their state: 'I' inserted, 'U' updated, 'D' deleted; a flag without state is inserted when the item lacks it. */
	public void storeAllFlags(long uniqueItemID, ArrayList<UniqueItemFlag> flags) throws ServerArchipelException {
		storeAll(uniqueItemID, flags);
	}

	/**
	 * Sets each flag's item id first, so store and create bind the right item. 'D' deletes, 'U'
	 * stores and 'I' creates. Any other state asks existsFlagForUniqueItem, storing when the row
	 * exists and creating otherwise. For example, a flag with state ' ' that the item already
	 * carries is stored, not inserted again.
	 */
	public void storeAll(long uniqueItemID, List<UniqueItemFlag> flags) throws ServerArchipelException {
		for (UniqueItemFlag f : flags) {
			f.setUniqueItemID(uniqueItemID);
			char state = f.getDbFlag();
			if (state == 'D') {
				removeUniqueItemFlagForFlag(uniqueItemID, f.getID());
			} else if (state == 'U' || state != 'I' && existsFlagForUniqueItem(f.getID(), uniqueItemID)) {
				store(f);
			} else {
				create(f);
			}
		}
	}

	/** Takes the flag off the unique item. */
	public void removeUniqueItemFlag(long uniqueItemID, long flagID) throws ServerArchipelException {
		removeUniqueItemFlagForFlag(uniqueItemID, flagID);
	}

	/** Takes all flags off the items of the customer. */
	public void removeUniqueItemFlag(long customerID) throws ServerArchipelException {
		// Deletes every flag row of every item whose UNIQUEITEM.CUSTOMER_ID matches.
		execute("delete from UNIQUEITEMFLAG where UNIQUEITEM_ID in (select UNIQUEITEM_ID from UNIQUEITEM where CUSTOMER_ID = ?)", customerID);
	}

	/** Takes the flag off the items of the wearer inventory. */
	public void removeUniqueItemFlagsForWearerInv(long wearerInventoryID, long flagID) throws ServerArchipelException {
		execute("delete from UNIQUEITEMFLAG where FLAG_ID = ? and UNIQUEITEM_ID in (select UNIQUEITEM_ID from UNIQUEITEMNONPOOL where WEARERINVENTORY_ID = ?)", flagID, wearerInventoryID);
	}

	/** The flag of the items of the wearer inventory starts on the date. */
	public void updateStartDate(Date startDate, long wearerInventoryID, long flagID) throws ServerArchipelException {
		// A null date sets STARTDATE to NULL.
		execute("update UNIQUEITEMFLAG set STARTDATE = ? where FLAG_ID = ? and UNIQUEITEM_ID in (select UNIQUEITEM_ID from UNIQUEITEMNONPOOL where WEARERINVENTORY_ID = ?)",
				startDate == null ? null : new Timestamp(startDate.getTime()), flagID, wearerInventoryID);
	}

	/** Puts the flag, from the date, on all items of the wearer that do not carry it yet. */
	public void putFlagToAllWearerGarments(long wearerID, long flagID, Date startDate) throws ServerArchipelException {
		// Reaches the items through any employment of the wearer. The not-exists check skips items
		// already carrying the flag, so repeated calls add nothing, and FREETEXTITEM is not set.
		// Params bind as flag, start, user, now, wearer, then the flag again.
		execute("insert into UNIQUEITEMFLAG (UNIQUEITEM_ID, FLAG_ID, STARTDATE, SYSTEMUSER_ID, TIMESTAMP) select UIN.UNIQUEITEM_ID, ?, ?, ?, ? from UNIQUEITEMNONPOOL UIN,"
				+ " WEAREREMPLOYMENT WE where WE.WEAREREMPLOYMENT_ID = UIN.WEAREREMPLOYMENT_ID and WE.WEARER_ID = ?"
				+ " and not exists (select 1 from UNIQUEITEMFLAG F where F.UNIQUEITEM_ID = UIN.UNIQUEITEM_ID and F.FLAG_ID = ?)",
				flagID, startDate == null ? null : new Timestamp(startDate.getTime()), getSysUserID(), Timestamp.valueOf(LocalDateTime.now()), wearerID, flagID);
	}

	/** Puts the (loss) flag, from the date, on the items of the wearer inventories made customer owned, unless they carry it. */
	public void createUniqueItemFlagWhenMakeCOG(List<Long> wearerInventoryIDs, long flagID, Date date) throws ServerArchipelException {
		// Runs one insert per wearer inventory id, each skipping items that already carry the
		// flag.
		for (Long wiID : wearerInventoryIDs) {
			execute("insert into UNIQUEITEMFLAG (UNIQUEITEM_ID, FLAG_ID, STARTDATE, SYSTEMUSER_ID, TIMESTAMP) select UIN.UNIQUEITEM_ID, ?, ?, ?, ? from UNIQUEITEMNONPOOL UIN"
					+ " where UIN.WEARERINVENTORY_ID = ? and not exists (select 1 from UNIQUEITEMFLAG F where F.UNIQUEITEM_ID = UIN.UNIQUEITEM_ID and F.FLAG_ID = ?)",
					flagID, date == null ? null : new Timestamp(date.getTime()), getSysUserID(), Timestamp.valueOf(LocalDateTime.now()), wiID, flagID);
		}
	}

	/** Whether the item carries the flag of the automatic flag event. */
	public boolean existsAutomaticFlagForUnique(int automaticFlagEvent, long uniqueItemID) throws ServerArchipelException {
		// Any count above zero means the item carries at least one of the event's flags.
		return DbUtils.queryLong(0L, "select count(*) from UNIQUEITEMFLAG where UNIQUEITEM_ID = ? and FLAG_ID in " + autoFlags(automaticFlagEvent), uniqueItemID) > 0;
	}

	/** The free text of the item's flag, null when it has none. */
	public String getUniqueItemFlagRemark(long uniqueItemID, long flagID) throws ServerArchipelException {
		List<Object[]> rows = DbUtils.queryRows("select FREETEXTITEM from UNIQUEITEMFLAG where UNIQUEITEM_ID = ? and FLAG_ID = ?", uniqueItemID, flagID);
		// Gives null both when no row exists and when the free text is NULL.
		return rows.isEmpty() ? null : (String) rows.get(0)[0];
	}

	/** The treatment types that the item's flags ask for. */
	public List<obvatia.bl.product.TreatmentType> getAllTreatmentTypesForUniqueItem(long uniqueItemID) throws ServerArchipelException {
		List<obvatia.bl.product.TreatmentType> result = new ArrayList<>();
		// Distinct and ordered by id, so each treatment type appears once; each is then loaded
		// through the PDTreatmentType bean.
		for (Long id : DbUtils.queryLongs("select distinct TREATMENTTYPE_ID from UNIQUEITEMFLAG where UNIQUEITEM_ID = ? and TREATMENTTYPE_ID is not null order by 1", uniqueItemID)) {
			obvatia.bl.product.TreatmentType t = new obvatia.bl.product.TreatmentType(id);
			obvatia.bl.Main.getBean(obvatia.dal.product.PDTreatmentType.class).loadInfo(t);
			result.add(t);
		}
		return result;
	}

	/** The repair pointers of the criteria's item and flag (uniqueItemID, flagID). */
	public List<obvatia.bl.scan.RepairPointerInfo> getAllRepairPointers(SelectionCriteria sc) throws ServerArchipelException {
		// Reads the uniqueItemID and flagID conditions from the criteria, with -1 as the fallback
		// value, and passes them to PDUniqueItem.getRepairPointers.
		return obvatia.bl.Main.getBean(PDUniqueItem.class).getRepairPointers(DbUtils.conditionLong(sc, "uniqueItemID", -1), DbUtils.conditionLong(sc, "flagID", -1));
	}

	/** The number of items (not ragged) that putting the flag would flag (those without it), or removing it would unflag (those with it). */
	public long getCountForUniqueItemsFlag(boolean putFlag, obvatia.bl.garment.Flag flag, String remark, Date date, obvatia.bl.scan.UniqueItemsSelectFilter filter)
			throws ServerArchipelException {
		// Only the flag's id is bound. With putFlag the condition becomes "not exists", counting
		// unragged items without the flag; otherwise it counts those with it.
		return DbUtils.queryLong(0L, "select count(*) from UNIQUEITEM UI where " + NOT_RAGGED + " and " + (putFlag ? "not " : "")
				+ "exists (select 1 from UNIQUEITEMFLAG F where F.UNIQUEITEM_ID = UI.UNIQUEITEM_ID and F.FLAG_ID = ?)", flag.getID());
	}

	/**
	 * The duplicate ID flag goes off the business unit's items whose primary ID (the one given, or any) is no longer shared by
	 * another item; the primary IDs of those items.
	 */
	public List<String> removeFlagDuplicate(String primaryID, long businessUnitID, long flagID) throws ServerArchipelException {
		List<String> result = new ArrayList<>();
		// A null primaryID makes coalesce compare PRIMARYID with itself, so every primary ID
		// qualifies. The subquery counts unragged items in the business unit with the same primary
		// ID, and at most one means the ID is no longer shared. For example, two unragged items
		// that both have primary ID A keep their flags. Params bind as flag, business unit,
		// primary ID, business unit.
		for (Object[] r : DbUtils.queryRows("select UI.PRIMARYID, UI.UNIQUEITEM_ID from UNIQUEITEM UI, UNIQUEITEMFLAG F where F.UNIQUEITEM_ID = UI.UNIQUEITEM_ID and F.FLAG_ID = ?"
				+ " and UI.BUSINESSUNIT_ID = ? and UI.PRIMARYID = coalesce(?, UI.PRIMARYID) and (select count(*) from UNIQUEITEM D where D.PRIMARYID = UI.PRIMARYID and D.BUSINESSUNIT_ID = ?"
				+ " and " + NOT_RAGGED.replace("UI.", "D.") + ") <= 1", flagID, businessUnitID, primaryID, businessUnitID)) {
			// Each found item loses the flag through its own delete, and its primary ID is added
			// to the result.
			removeUniqueItemFlagForFlag(DbUtils.asLong(r[1]), flagID);
			result.add((String) r[0]);
		}
		return result;
	}

	/** Stores the flag of the web service (its start date and free text) on its item. */
	public void updateUniqueItemFlagForWS(UniqueItemFlag flag) throws ServerArchipelException {
		store(flag);
	}

	/** The items delivered on the packing note that a replacement was delivered for: their replacement flag (event 4) starts on the delivery date. */
	public void updateUniqueItemFlagReplacementOnDeliveryNoteProcessing(long packingNoteID, Date deliveryDate) throws ServerArchipelException {
		// The packing note's delivery scans give the delivered items through UNIQUEITEM_LINK_ID.
		// Items in the same wearer inventory that have a replacement work order line are the ones
		// updated. A null delivery date sets STARTDATE to NULL; the date binds first, then the
		// packing note.
		execute("update UNIQUEITEMFLAG set STARTDATE = ? where FLAG_ID in " + autoFlags(4) + " and UNIQUEITEM_ID in (select UINP.UNIQUEITEM_ID from UNIQUEITEMNONPOOL UINP,"
				+ " UNIQUEITEMNONPOOL NEW, DELIVERYSCAN DS where DS.PACKINGNOTE_ID = ? and NEW.UNIQUEITEM_ID = DS.UNIQUEITEM_LINK_ID and UINP.WEARERINVENTORY_ID = NEW.WEARERINVENTORY_ID"
				+ " and UINP.REPLACEMENTWORKORDERLINE_ID is not null)", deliveryDate == null ? null : new Timestamp(deliveryDate.getTime()), packingNoteID);
	}

	/** The items replaced by the work order line, or (line -1) by the work order: UNIQUEITEMNONPOOL.REPLACEMENTWORKORDERLINE_ID / UNIQUEITEM.REPLACEMENTWORKORDER_ID. */
	private static final String REPLACED = "(select UINP.UNIQUEITEM_ID from UNIQUEITEMNONPOOL UINP where UINP.REPLACEMENTWORKORDERLINE_ID = ?"
			+ " union select UI.UNIQUEITEM_ID from UNIQUEITEM UI where UI.REPLACEMENTWORKORDER_ID = ?)";

	/**
	 * The replacement of up to quantity (all when negative) of the items replaced by the work order (line) is done: their replacement
	 * flag (event 4) goes; with updateStartRent, the flag is kept and starts on the start rent date instead. The number of items done.
	 */
	public int updateUniqueItemFlagWhenReplaced(long workOrderLineID, long workOrderID, int quantity, boolean updateStartRent, int startRentFrom, Date startRentDate,
			boolean b1, boolean b2) throws ServerArchipelException {
		int done = 0;
		// REPLACED binds the line id, then the work order id. Ordering by item id makes the lowest
		// ids go first when quantity limits the run.
		for (Long id : DbUtils.queryLongs("select UNIQUEITEM_ID from UNIQUEITEMFLAG where FLAG_ID in " + autoFlags(4) + " and UNIQUEITEM_ID in " + REPLACED + " order by UNIQUEITEM_ID",
				workOrderLineID, workOrderID)) {
			// A negative quantity processes every item. For example, quantity 2 with five matching
			// items handles the two lowest ids and returns 2, and quantity 0 handles none.
			if (quantity >= 0 && done >= quantity) {
				break;
			}
			if (updateStartRent) {
				// Keeps the flag and moves its start date; a null date sets NULL.
				execute("update UNIQUEITEMFLAG set STARTDATE = ? where UNIQUEITEM_ID = ? and FLAG_ID in " + autoFlags(4),
						startRentDate == null ? null : new Timestamp(startRentDate.getTime()), id);
			} else {
				execute("delete from UNIQUEITEMFLAG where UNIQUEITEM_ID = ? and FLAG_ID in " + autoFlags(4), id);
			}
			done++;
		}
		return done;
	}

	/**
	 * Deletes the flags rather than moving their start date.
	 */
	public int updateUniqueItemFlagWhenReplaced(long workOrderLineID, long workOrderID, int quantity) throws ServerArchipelException {
		return updateUniqueItemFlagWhenReplaced(workOrderLineID, workOrderID, quantity, false, 0, null, false, false);
	}

	public int updateUniqueItemFlagWhenReplaced(long workOrderLineID, long workOrderID, int quantity, boolean b) throws ServerArchipelException {
		return updateUniqueItemFlagWhenReplaced(workOrderLineID, workOrderID, quantity);
	}

	/** The replacement flags (event 4) of the items replaced by the work order (line) go. */
	public void removeUniqueItemFlagWhenReplaced(long workOrderID, int workOrderLineID, int quantity, boolean b) throws ServerArchipelException {
		// This method takes the work order first and the line second; the callee takes them the
		// other way round.
		updateUniqueItemFlagWhenReplaced(workOrderLineID, workOrderID, quantity);
	}

	/** A substitute was issued for up to quantity of the items of the work order line with a substitute flag (event 5): their flag goes; the number done. */
	public int updateUniqueItemFlagWhenSubstitute(long workOrderLineID, int quantity) throws ServerArchipelException {
		int done = 0;
		// Passes -1 as the work order id of REPLACED, so the items are chosen through the line.
		for (Long id : DbUtils.queryLongs("select UNIQUEITEM_ID from UNIQUEITEMFLAG where FLAG_ID in " + autoFlags(5) + " and UNIQUEITEM_ID in " + REPLACED + " order by UNIQUEITEM_ID",
				workOrderLineID, -1L)) {
			// Here a negative quantity does not mean all: a quantity of 0 or less stops before the
			// first item and returns 0.
			if (done >= quantity) {
				break;
			}
			execute("delete from UNIQUEITEMFLAG where UNIQUEITEM_ID = ? and FLAG_ID in " + autoFlags(5), id);
			done++;
		}
		return done;
	}

	/** Puts the flag configured for the customer's wearers on the customer's items, from the date. */
	public void createOrUpdateUniqueItemFlag(long customerID, Date startDate) throws ServerArchipelException {
		// Only wearers with a FLAG_ID are visited. Each wearer's flag is read again with -1 as the
		// fallback value, which the other overload drops through its flagID <= 0 check. The null
		// remark and null employment list put the flag on all the wearer's items and clear the
		// free text of existing flags.
		for (Long wearerID : DbUtils.queryLongs("select WEARER_ID from WEARER where CUSTOMER_ID = ? and FLAG_ID is not null", customerID)) {
			createOrUpdateUniqueItemFlag(customerID, wearerID, DbUtils.queryLong(-1L, "select FLAG_ID from WEARER where WEARER_ID = ?", wearerID), startDate, null, null);
		}
	}
}
