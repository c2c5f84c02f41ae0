/*
 * Reads and writes WEARERINVENTORY rows, each giving one wearer employment's entitlement to a
 * product, size and finishing method, with its maximum, its circulation and its quantities still
 * to be returned. It also handles the per-slot WEARERINVENTORYMODIFICATION rows and the flags on
 * the items linked to an inventory. create and store share setValues, so both bind the same
 * nineteen columns and both record the system user and the current time, while loadInfo reads the
 * columns in the order of the LOAD string. The other methods are targeted SQL updates and lookups
 * used for work order issue, outscan, invoicing, emblems and quitting wearers. The collection
 * queries go through wearerInventories, which loads each row and then attaches an employment that
 * carries its wearer.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.customer.CustomerProdSizeFM;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerInventoryModification;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.product.PDProduct;
import obvatia.dal.scan.PDAutomaticFlag;
import obvatia.dto.ra.WearerInventoryModDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.EmblemTemplate;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Persistence for WEARERINVENTORY (the garments a wearer employment is entitled to) and its
 * modifications, WEARERINVENTORYMODIFICATION (one modification per modification group of the
 * product, the group found by its SEQUENCENUMBER in PRODUCTMODIFICATIONGROUP).
 */
@Repository
public class PDWearerInventory extends PersistenceDelegate<WearerInventory> {

	/**
	 * Used only by getWearerInventory, to load the full product after the inventory row has been
	 * read.
	 */
	private PDProduct pdProduct;
	/**
	 * Supplies the flag ID for automatic flag event 24 in putAutomaticFlagQuitWearerInventory.
	 */
	private PDAutomaticFlag pdAutomaticFlag;
	/**
	 * Used by isSales to find the customer's product list line for today.
	 */
	private PDProductListPerCustomer pdProductListPerCustomer;

	public PDWearerInventory() {
		// There are twenty columns, the ID followed by the nineteen that setValues binds from
		// index 2 in exactly this order, so getParams(20) must give that many placeholders.
		CREATE = "insert into WEARERINVENTORY (WEARERINVENTORY_ID, WEAREREMPLOYMENT_ID, PRODUCT_ID, MAXINVENTORY, CIRCINVENTORY, CHANGESPERWEEK, "
				+ "FREEOFCHARGEQTY, DATEACTIVE, DATEINACTIVE, REMARK, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, QTYTOBERETURNEDDECREASEMAX, "
				+ "QTYTOBERETURNEDDECREASEFREE, REPLSTILLTOBECHARGED, SWINGSUITSTATUS, EMBLEMTEMPLATE_ID, SPECIALGRADE_ID, SYSTEMUSER_ID, TIMESTAMP) values ("
				+ getParams(20) + ")";
		// The set list must stay in setValues order. setValues binds positions 1 to 19 and returns
		// 20, which is the WEARERINVENTORY_ID placeholder here.
		STORE = "update WEARERINVENTORY set WEAREREMPLOYMENT_ID = ?, PRODUCT_ID = ?, MAXINVENTORY = ?, CIRCINVENTORY = ?, CHANGESPERWEEK = ?, "
				+ "FREEOFCHARGEQTY = ?, DATEACTIVE = ?, DATEINACTIVE = ?, REMARK = ?, SIZEDEFINITION_ID = ?, FINISHINGMETHOD_ID = ?, "
				+ "QTYTOBERETURNEDDECREASEMAX = ?, QTYTOBERETURNEDDECREASEFREE = ?, REPLSTILLTOBECHARGED = ?, SWINGSUITSTATUS = ?, EMBLEMTEMPLATE_ID = ?, SPECIALGRADE_ID = ?, "
				+ "SYSTEMUSER_ID = ?, TIMESTAMP = ? "
				+ "where WEARERINVENTORY_ID = ?";
		// SYSTEMUSER_ID and TIMESTAMP are at positions 11 and 12 here, before SIZEDEFINITION_ID,
		// which differs from the insert order. The indexes in loadInfo follow this string, not
		// CREATE.
		LOAD = "select WEARERINVENTORY_ID, WEAREREMPLOYMENT_ID, PRODUCT_ID, MAXINVENTORY, CIRCINVENTORY, CHANGESPERWEEK, FREEOFCHARGEQTY, "
				+ "DATEACTIVE, DATEINACTIVE, REMARK, SYSTEMUSER_ID, TIMESTAMP, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, QTYTOBERETURNEDDECREASEMAX, "
				+ "QTYTOBERETURNEDDECREASEFREE, REPLSTILLTOBECHARGED, SWINGSUITSTATUS, EMBLEMTEMPLATE_ID, SPECIALGRADE_ID from WEARERINVENTORY where WEARERINVENTORY_ID = ?";
		REMOVE = "delete from WEARERINVENTORY where WEARERINVENTORY_ID = ?";
		// Selects the row's last user and timestamp with for update, so the row stays locked until
		// the transaction ends.
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from WEARERINVENTORY where WEARERINVENTORY_ID = ? for update";
	}

	@Override
	public long create(PreparedStatement stmt, WearerInventory po, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "WEARERINVENTORY");
		stmt.setLong(1, id);
		setValues(stmt, po, 2, sysUserID);
		stmt.executeUpdate();
		// po gets its ID before the modification rows are written, because each of those rows is
		// keyed by this wearer inventory ID.
		po.setID(id);
		// A null modification list creates no rows. Otherwise each modification is inserted under
		// its own sequence number, after the inventory row exists.
		if (po.getAllModifications() != null) {
			for (WearerInventoryModification wim : po.getAllModifications()) {
				createWearerInventoryModification(id, wim.getSequenceNumber(), wim.getID());
			}
		}
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, WearerInventory po, long sysUserID) throws Exception {
		// setValues binds positions 1 to 19 and returns 20, the index of the ID in the where
		// clause.
		stmt.setLong(setValues(stmt, po, 1, sysUserID), po.getID());
		// When no row is updated, the ID does not exist, and this is raised as an SQLException.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * Binds the nineteen non-ID columns from idx onward and returns the next index. Quantities are
	 * primitive ints bound with setInt, so they are always written as numbers, while nullable
	 * references go through setObject. The last two columns record sysUserID and the current time
	 * on every create and store.
	 */
	private int setValues(PreparedStatement stmt, WearerInventory po, int idx, long sysUserID) throws SQLException {
		stmt.setObject(idx++, po.getWearerEmployment() != null ? po.getWearerEmployment().getID() : null);
		stmt.setObject(idx++, po.getProduct() != null ? po.getProduct().getID() : null);
		stmt.setInt(idx++, po.getMaxInventory());
		stmt.setInt(idx++, po.getCircInventory());
		stmt.setInt(idx++, po.getChangesPerWeek());
		stmt.setInt(idx++, po.getFreeOfChargeQty());
		// Converts java.util.Date to Timestamp and keeps the milliseconds; a null date stays null.
		stmt.setTimestamp(idx++, po.getDateActive() != null ? new Timestamp(po.getDateActive().getTime()) : null);
		stmt.setTimestamp(idx++, po.getDateInActive() != null ? new Timestamp(po.getDateInActive().getTime()) : null);
		stmt.setString(idx++, po.getRemark());
		stmt.setObject(idx++, DbUtils.idOf(po.getSizeDefinition()));
		stmt.setObject(idx++, DbUtils.idOf(po.getFinishingMethod()));
		stmt.setInt(idx++, po.getQtyToBeReturnedDecreaseMax());
		stmt.setInt(idx++, po.getQtyToBeReturnedDecreaseFree());
		stmt.setString(idx++, po.getReplStillToBeCharged());
		stmt.setShort(idx++, po.getSwingSuitStatus());
		// The NUMERIC type hint gives the driver a SQL type to use when the emblem or grade ID is
		// null.
		stmt.setObject(idx++, DbUtils.idOf(po.getEmblemTemplate()), Types.NUMERIC);
		stmt.setObject(idx++, DbUtils.idOf(po.getSpecialGrade()), Types.NUMERIC);
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, WearerInventory po) throws Exception {
		stmt.setLong(1, po.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			// Employment and product are always built from columns 2 and 3; if a column is null,
			// getLong gives an ID of 0.
			po.setWearerEmployment(new WearerEmployment(rs.getLong(2)));
			po.setProduct(new Product(rs.getLong(3)));
			po.setMaxInventory(rs.getInt(4));
			po.setCircInventory(rs.getInt(5));
			po.setChangesPerWeek(rs.getInt(6));
			po.setFreeOfChargeQty(rs.getInt(7));
			po.setDateActive(rs.getTimestamp(8));
			po.setDateInActive(rs.getTimestamp(9));
			po.setRemark(rs.getString(10));
			po.setSystemUserID(rs.getLong(11));
			po.setTimestamp(rs.getTimestamp(12));
			// Optional references are checked with getObject first, so a null column gives a null
			// object instead of one with ID 0.
			po.setSizeDefinition(rs.getObject(13) != null ? new SizeDefinition(rs.getLong(13)) : null);
			po.setFinishingMethod(rs.getObject(14) != null ? new FinishingMethod(rs.getLong(14)) : null);
			po.setQtyToBeReturnedDecreaseMax(rs.getInt(15));
			po.setQtyToBeReturnedDecreaseFree(rs.getInt(16));
			po.setReplStillToBeCharged(rs.getString(17));
			po.setSwingSuitStatus(rs.getShort(18));
			po.setEmblemTemplate(rs.getObject(19) != null ? new EmblemTemplate(rs.getLong(19)) : null);
			po.setSpecialGrade(rs.getObject(20) != null ? new QualityGrade(rs.getLong(20)) : null);
		} finally {
			DbUtils.close(rs);
		}
	}

	/** The modifications of the wearer inventory line with their modification groups, for the RA. */
	public List<WearerInventoryModDTO> getAllModificationsPerWearerInvForRA(long wearerInventoryID) throws ServerArchipelException {
		List<WearerInventoryModDTO> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// The left join keeps modifications whose slot has no PRODUCTMODIFICATIONGROUP row for
			// the product. For those, getLong(2) gives 0 as the group ID. Results are ordered by
			// slot.
			stmt = Transaction.getConnection().prepareStatement("select WIM.MODIFICATION_ID, PMG.MODIFICATIONGROUP_ID "
					+ "from WEARERINVENTORYMODIFICATION WIM join WEARERINVENTORY WI on WI.WEARERINVENTORY_ID = WIM.WEARERINVENTORY_ID "
					+ "left outer join PRODUCTMODIFICATIONGROUP PMG on PMG.PRODUCT_ID = WI.PRODUCT_ID and PMG.SEQUENCENUMBER = WIM.SEQUENCENUMBER "
					+ "where WIM.WEARERINVENTORY_ID = ? order by WIM.SEQUENCENUMBER");
			stmt.setLong(1, wearerInventoryID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				WearerInventoryModDTO dto = new WearerInventoryModDTO();
				dto.setModificationID(rs.getLong(1));
				dto.setModificationGroupID(rs.getLong(2));
				result.add(dto);
			}
		} catch (Exception e) {
			// Failures go to ExceptionHandlerServer. If handling returns normally, the rows read
			// before the failure are still returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/** The rows that meet the criteria, each loaded with loadInfo, with the wearer of its wearer employment. */
	@Override
	public List<WearerInventory> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// loadWhere loads each matching row. After that, one extra query per row finds the wearer
		// of its employment, with -1 as the wearer ID when the employment row is missing.
		List<WearerInventory> result = loadWhere("WEARERINVENTORY", "WEARERINVENTORY_ID", sc, WearerInventory::new);
		for (WearerInventory wi : result) {
			wi.getWearerEmployment().setWearer(new Wearer(DbUtils.queryLong(-1L, "select WEARER_ID from WEAREREMPLOYMENT where WEAREREMPLOYMENT_ID = ?", wi.getWearerEmployment().getID())));
		}
		return result;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Maps selection-criteria property names to column names. Any property not listed gives
		// null.
		switch (property) {
		case "product": return "PRODUCT_ID";
		case "sizeDefinition": return "SIZEDEFINITION_ID";
		case "finishingMethod": return "FINISHINGMETHOD_ID";
		case "emblemTemplate": return "EMBLEMTEMPLATE_ID";
		case "weareremployment_id": return "WEAREREMPLOYMENT_ID";
		case "circInventory": return "CIRCINVENTORY";
		case "maxInventory": return "MAXINVENTORY";
		default: return null;
		}
	}
	/** The wearer inventory of the wearer employment, product and size (loaded, with its product), or null. */
	public WearerInventory getWearerInventory(long wearerEmploymentID, long productID, long sizeDefinitionID) throws ServerArchipelException {
		long id = getWearerInventoryID(wearerEmploymentID, productID, sizeDefinitionID);
		// getWearerInventoryID gives -1 when there is no match, so any ID of 0 or less means there
		// is no inventory.
		if (id <= 0) {
			return null;
		}
		WearerInventory wi = loaded(id);
		// loadInfo sets only the product ID, so the product is loaded fully here before the
		// inventory is returned.
		pdProduct.load(wi.getProduct());
		return wi;
	}

	/** The ID of the wearer inventory of the wearer employment, product and size, or -1. */
	public long getWearerInventoryID(long wearerEmploymentID, long productID, long sizeDefinitionID) throws ServerArchipelException {
		// When several rows match, the highest ID is returned. When none match, max gives null and
		// the default of -1 is used.
		return DbUtils.queryLong(-1L, "select max(WEARERINVENTORY_ID) from WEARERINVENTORY where WEAREREMPLOYMENT_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ?",
				wearerEmploymentID, productID, sizeDefinitionID);
	}

	/**
	 * The wearer inventory of the employment, product, size and finishing method (a finishing method
	 * <= 0 matches any), loaded and locked for update in the current transaction (lock true), or null.
	 */
	public WearerInventory loadInfoAndLockWearerInventory(long wearerEmploymentID, long productID, long sizeDefinitionID, long finishingMethodID,
			boolean lock) throws ServerArchipelException {
		// finishingMethodID is bound twice so that 0 or less turns off the finishing-method
		// filter. Rows are ordered by DATEINACTIVE descending and only the first is loaded. With
		// lock set, for update locks every matching row, not only the one returned.
		List<Long> ids = DbUtils.queryLongs("select WEARERINVENTORY_ID from WEARERINVENTORY where WEAREREMPLOYMENT_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ?"
				+ " and (? <= 0 or FINISHINGMETHOD_ID = ?) order by DATEINACTIVE desc" + (lock ? " for update" : ""),
				wearerEmploymentID, productID, sizeDefinitionID, finishingMethodID, finishingMethodID);
		return ids.isEmpty() ? null : loaded(ids.get(0));
	}

	/** Whether an item of the employment, product and size is in circulation (linked to it as a wearer's garment). */
	public boolean existsItemsInCirculationForWearerInventory(long wearerEmploymentID, long productID, long sizeDefinitionID) throws ServerArchipelException {
		// Unique items linked through UNIQUEITEMNONPOOL are checked first. The non-unique item
		// count only runs when the first query finds nothing, because || stops at the first true
		// result.
		return DbUtils.queryLong(0L, "select count(*) from UNIQUEITEMNONPOOL UINP, UNIQUEITEM UI where UI.UNIQUEITEM_ID = UINP.UNIQUEITEM_ID"
				+ " and UINP.WEAREREMPLOYMENT_ID = ? and UI.PRODUCT_ID = ? and UI.SIZEDEFINITION_ID = ?", wearerEmploymentID, productID, sizeDefinitionID) > 0
				|| DbUtils.queryLong(0L, "select count(*) from NONUNIQUEITEM N, WEARERINVENTORY WI where WI.WEARERINVENTORY_ID = N.WEARERINVENTORY_ID"
						+ " and WI.WEAREREMPLOYMENT_ID = ? and WI.PRODUCT_ID = ? and WI.SIZEDEFINITION_ID = ?", wearerEmploymentID, productID, sizeDefinitionID) > 0;
	}

	/** The modification of the wearer inventory in the slot (its ID is the modification's), or null. */
	public WearerInventoryModification getUniqueWearerInventoryModification(long wearerInventoryID, short sequenceNumber) throws ServerArchipelException {
		long modificationID = DbUtils.queryLong(-1L, "select MODIFICATION_ID from WEARERINVENTORYMODIFICATION where WEARERINVENTORY_ID = ? and SEQUENCENUMBER = ?",
				wearerInventoryID, sequenceNumber);
		// A missing row gives the default of -1, so any negative ID means there is no modification
		// in this slot.
		if (modificationID < 0) {
			return null;
		}
		WearerInventoryModification wim = new WearerInventoryModification(modificationID);
		wim.setSequenceNumber(sequenceNumber);
		return wim;
	}

	/** All modifications of the wearer inventory, in slot order. */
	public List<WearerInventoryModification> loadAllModifications(long wearerInventoryID) throws ServerArchipelException {
		List<WearerInventoryModification> result = new ArrayList<>();
		for (Object[] row : DbUtils.queryRows("select MODIFICATION_ID, SEQUENCENUMBER from WEARERINVENTORYMODIFICATION where WEARERINVENTORY_ID = ? order by SEQUENCENUMBER",
				wearerInventoryID)) {
			WearerInventoryModification wim = new WearerInventoryModification(DbUtils.asLong(row[0]));
			// SEQUENCENUMBER is read as a number and narrowed to short, the slot type used by the
			// other modification methods.
			wim.setSequenceNumber((short) DbUtils.asLong(row[1]));
			result.add(wim);
		}
		return result;
	}

	public void createWearerInventoryModification(long wearerInventoryID, short sequenceNumber, long modificationID) throws ServerArchipelException {
		// TIMESTAMP is set from now(), which is the application server's clock, not the database
		// clock.
		DbUtils.update("insert into WEARERINVENTORYMODIFICATION (WEARERINVENTORY_ID, MODIFICATION_ID, SEQUENCENUMBER, TIMESTAMP) values (?, ?, ?, ?)",
				wearerInventoryID, modificationID, sequenceNumber, now());
	}

	public void updateWearerInventoryModification(long wearerInventoryID, short sequenceNumber, long modificationID) throws ServerArchipelException {
		// Only the row for this slot changes. If the slot has no row, nothing is updated and no
		// error is raised.
		DbUtils.update("update WEARERINVENTORYMODIFICATION set MODIFICATION_ID = ?, TIMESTAMP = ? where WEARERINVENTORY_ID = ? and SEQUENCENUMBER = ?",
				modificationID, now(), wearerInventoryID, sequenceNumber);
	}

	public void deleteWearerInventoryModification(long wearerInventoryID, short sequenceNumber) throws ServerArchipelException {
		DbUtils.update("delete from WEARERINVENTORYMODIFICATION where WEARERINVENTORY_ID = ? and SEQUENCENUMBER = ?", wearerInventoryID, sequenceNumber);
	}

	/** Deletes the wearer inventory with its modifications. */
	public void deleteWearerInventory(long wearerInventoryID) throws ServerArchipelException {
		// The modification rows that point at the inventory are deleted before the inventory row
		// itself.
		DbUtils.update("delete from WEARERINVENTORYMODIFICATION where WEARERINVENTORY_ID = ?", wearerInventoryID);
		DbUtils.update("delete from WEARERINVENTORY where WEARERINVENTORY_ID = ?", wearerInventoryID);
	}

	/** Deletes the employment's wearer inventories of the product and size that have neither a maximum nor items in circulation. */
	public void deleteWearerInventoryWithoutMaxInvAndCircInv(long productID, long sizeDefinitionID, long wearerEmploymentID) throws ServerArchipelException {
		// coalesce counts a null maximum or circulation as 0, so rows with nulls in both columns
		// are deleted too. Each one goes through deleteWearerInventory, so its modifications are
		// removed as well.
		for (long id : DbUtils.queryLongs("select WEARERINVENTORY_ID from WEARERINVENTORY where PRODUCT_ID = ? and SIZEDEFINITION_ID = ? and WEAREREMPLOYMENT_ID = ?"
				+ " and coalesce(MAXINVENTORY, 0) = 0 and coalesce(CIRCINVENTORY, 0) = 0", productID, sizeDefinitionID, wearerEmploymentID)) {
			deleteWearerInventory(id);
		}
	}

	/** The employment's wearer inventory of the product and size that still has unique items linked to it, or null. */
	public WearerInventory getOldWearerInventoryWithUniqueItemsLinked(long productID, long sizeDefinitionID, long wearerEmploymentID) throws ServerArchipelException {
		// Only the first ID the database returns is loaded, because the query has no order by.
		List<Long> ids = DbUtils.queryLongs("select WI.WEARERINVENTORY_ID from WEARERINVENTORY WI where WI.PRODUCT_ID = ? and WI.SIZEDEFINITION_ID = ? and WI.WEAREREMPLOYMENT_ID = ?"
				+ " and exists (select 1 from UNIQUEITEMNONPOOL UINP where UINP.WEARERINVENTORY_ID = WI.WEARERINVENTORY_ID)", productID, sizeDefinitionID, wearerEmploymentID);
		if (ids.isEmpty()) {
			return null;
		}
		WearerInventory wi = loaded(ids.get(0));
		// The code is copied onto the loaded product, which otherwise holds only its ID.
		for (Object[] row : DbUtils.queryRows("select CODE from PRODUCT where PRODUCT_ID = ?", productID)) {
			wi.getProduct().setCode((String) row[0]);
		}
		return wi;
	}

	/** The IDs of the open (not completely filled or cancelled) work order lines of the employment's product, size and finishing method. */
	public List<Long> getAllNotCompletedWorkOrderLinesForWearerInventory(long wearerEmploymentID, long productID, long sizeDefinitionID, long finishingMethodID)
			throws ServerArchipelException {
		// A line is open while filled plus cancelled is below ordered, with nulls counted as 0.
		// Example: ordered 5, filled 3 and cancelled 1 gives 4, which is below 5, so the line is
		// returned.
		return DbUtils.queryLongs("select WOL.WORKORDERLINE_ID from WORKORDERLINE WOL, WORKORDER WO where WO.WORKORDER_ID = WOL.WORKORDER_ID"
				+ " and WO.WEAREREMPLOYMENT_LINK_ID = ? and WOL.PRODUCT_LINK_ID = ? and WOL.SIZEDEFINITION_LINK_ID = ? and WOL.FINISHINGMETHOD_ID = ?"
				+ " and coalesce(WOL.QUANTITYFILLED, 0) + coalesce(WOL.QUANTITYCANCELLED, 0) < coalesce(WOL.QUANTITYORDERED, 0)",
				wearerEmploymentID, productID, sizeDefinitionID, finishingMethodID);
	}

	/**
	 * Whether an issue of the wearer inventory with the reason code is a sale, as ImportShuttleProcessServer finds that the item will be sold: the
	 * reason code's inventory trigger 9, or automatic sales on the customer's product list line of the inventory's product, size and finishing
	 * method today.
	 */
	public boolean isSales(long reasonCodeID, long wearerInventoryID) throws ServerArchipelException {
		// If the reason code has inventory trigger 9, the result is true at once and the product
		// list is never looked up.
		if (DbUtils.queryLong(0L, "select count(*) from REASONCODE where REASONCODE_ID = ? and INVENTORYTRIGGER = 9", reasonCodeID) > 0) {
			return true;
		}
		// The first row returned decides the answer. When the wearer inventory cannot be joined to
		// a wearer, there is no row and the result is false.
		for (Object[] row : DbUtils.queryRows("select W.CUSTOMER_ID, WI.PRODUCT_ID, WI.SIZEDEFINITION_ID, WI.FINISHINGMETHOD_ID from WEARERINVENTORY WI,"
				+ " WEAREREMPLOYMENT WE, WEARER W where WI.WEARERINVENTORY_ID = ? and WE.WEAREREMPLOYMENT_ID = WI.WEAREREMPLOYMENT_ID and W.WEARER_ID = WE.WEARER_ID",
				wearerInventoryID)) {
			// The product list line is looked up for the current date, using the customer,
			// product, size and finishing method from that row.
			ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(new Date(), DbUtils.asLong(row[0]), DbUtils.asLong(row[1]),
					DbUtils.asLong(row[2]), DbUtils.asLong(row[3]));
			return plpc != null && plpc.isAutomaticSales();
		}
		return false;
	}

	/**
	 * Attaches (remove false) the decrease flag (automatic flag event 7) to as many of the wearer
	 * inventory's unflagged items as are still to be returned, or removes it (remove true) from as many flagged ones;
	 * free chooses the free extra garments or the others. uniqueItemIDs, when given, limits the items.
	 * Attaching lowers that quantity by the items flagged. Returns the number of items changed.
	 */
	public int attachOrRemoveFlagUniqueItem(WearerInventory wi, boolean remove, boolean free, List<Long> uniqueItemIDs, boolean onlyAtLaundry)
			throws ServerArchipelException {
		long flagID = decreaseFlagID();
		// When no automatic flag exists for event 7, nothing can be attached or removed, so 0
		// items are reported.
		if (flagID <= 0) {
			return 0;
		}
		// Candidates are the inventory's items with the requested free-extra marker, where null
		// counts as 'N'. With onlyAtLaundry, items in a stay of type 2 are left out. The items
		// must already carry the flag when removing, or lack it when attaching, and the oldest
		// LASTOUTSCANDATE comes first.
		String items = "select UINP.UNIQUEITEM_ID from UNIQUEITEMNONPOOL UINP, UNIQUEITEM UI where UI.UNIQUEITEM_ID = UINP.UNIQUEITEM_ID and UINP.WEARERINVENTORY_ID = ?"
				+ " and coalesce(UINP.FREEEXTRAGARMENT, 'N') = ?"
				+ (onlyAtLaundry ? " and not exists (select 1 from STAY S where S.STAY_ID = UI.STAY_ID and S.STAYTYPE = 2)" : "")
				+ " and " + (remove ? "" : "not ") + "exists (select 1 from UNIQUEITEMFLAG F where F.UNIQUEITEM_ID = UINP.UNIQUEITEM_ID and F.FLAG_ID = ?)"
				+ " order by UI.LASTOUTSCANDATE, UINP.UNIQUEITEM_ID";
		// The stored quantity to return limits how many items change, both when attaching and when
		// removing.
		int toChange = free ? wi.getQtyToBeReturnedDecreaseFree() : wi.getQtyToBeReturnedDecreaseMax();
		int changed = 0;
		for (long id : DbUtils.queryLongs(items, wi.getID(), free ? "Y" : "N", flagID)) {
			// uniqueItemIDs filters candidates after the query has run; null allows all of them.
			if (uniqueItemIDs != null && !uniqueItemIDs.contains(id)) {
				continue;
			}
			// Once changed reaches toChange, the remaining candidates are still iterated but
			// nothing more is written.
			if (remove && changed < toChange) {
				changed += DbUtils.update("delete from UNIQUEITEMFLAG where UNIQUEITEM_ID = ? and FLAG_ID = ?", id, flagID);
			} else if (changed < toChange) {
				changed += DbUtils.update("insert into UNIQUEITEMFLAG (UNIQUEITEM_ID, FLAG_ID, STARTDATE, TIMESTAMP) values (?, ?, ?, ?)", id, flagID, new Date(), now());
			}
		}
		// Only attaching lowers the quantity, and only on the WearerInventory object, not in its
		// row. Example: toChange 3 with two items flagged leaves the quantity at 1.
		if (!remove && free) {
			wi.setQtyToBeReturnedDecreaseFree(toChange - changed);
		} else if (!remove) {
			wi.setQtyToBeReturnedDecreaseMax(toChange - changed);
		}
		return changed;
	}

	/** Attaches the decrease flag (automatic flag event 7) to up to quantity unflagged non-unique items of the wearer inventory. */
	public int attachDecreaseFlagNonUniqueItem(long wearerInventoryID, int quantity) throws ServerArchipelException {
		long flagID = decreaseFlagID();
		int flagged = 0;
		// A missing flag or a quantity of 0 or less flags nothing.
		if (flagID <= 0 || quantity <= 0) {
			return 0;
		}
		// Unflagged items are taken with the oldest ISSUEDATE first. The count is checked before
		// each update, so no write happens once quantity items are flagged.
		for (long id : DbUtils.queryLongs("select NONUNIQUEITEM_ID from NONUNIQUEITEM where WEARERINVENTORY_ID = ? and FLAG_ID is null order by ISSUEDATE, NONUNIQUEITEM_ID",
				wearerInventoryID)) {
			if (flagged == quantity) {
				break;
			}
			flagged += DbUtils.update("update NONUNIQUEITEM set FLAG_ID = ?, FLAGSTARTDATE = ? where NONUNIQUEITEM_ID = ?", flagID, new Date(), id);
		}
		return flagged;
	}

	/**
	 * A garment of the wearer inventory got its return flag: the quantity still to be returned (of
	 * the free extra garments when freeExtraItem) goes down by one; with outscan (the garment goes
	 * out to the wearer) the quantity in circulation also goes up by one.
	 */
	public void updateWearerInventoryForOutscan(long wearerInventoryID, boolean outscan, boolean freeExtraItem) throws ServerArchipelException {
		String qty = freeExtraItem ? "QTYTOBERETURNEDDECREASEFREE" : "QTYTOBERETURNEDDECREASEMAX";
		// greatest keeps the quantity to return at 0 or above, and a null value counts as 0: 2
		// becomes 1, 0 stays 0. Circulation is raised by 1 only with outscan, otherwise by 0. The
		// column name comes from one of two fixed names.
		DbUtils.update("update WEARERINVENTORY set " + qty + " = greatest(coalesce(" + qty + ", 0) - 1, 0), CIRCINVENTORY = coalesce(CIRCINVENTORY, 0) + ?,"
				+ " TIMESTAMP = ? where WEARERINVENTORY_ID = ?", outscan ? 1 : 0, now(), wearerInventoryID);
	}

	/** An issue of a work order line: quantity more in circulation (and free of charge when free), active from the request date. */
	public void updateWearerInventoryForIssueWO(long wearerInventoryID, int quantity, boolean free, boolean swingSuit, long workOrderLineID, Date requestDate,
			boolean updateMax, boolean updateCirculation, boolean workOrderLineCompleted) throws ServerArchipelException {
		// Each flag sets its increment to 0 instead of dropping the column, so one statement
		// covers every combination. Example: quantity 2 with only updateCirculation set adds 2 to
		// CIRCINVENTORY and 0 to the other columns. DATEACTIVE takes requestDate only while it is
		// still null.
		DbUtils.update("update WEARERINVENTORY set CIRCINVENTORY = coalesce(CIRCINVENTORY, 0) + ?, MAXINVENTORY = coalesce(MAXINVENTORY, 0) + ?,"
				+ " FREEOFCHARGEQTY = coalesce(FREEOFCHARGEQTY, 0) + ?, SWINGSUITSTATUS = case when ? = 1 then 0 else SWINGSUITSTATUS end,"
				+ " DATEACTIVE = coalesce(DATEACTIVE, ?), TIMESTAMP = ? where WEARERINVENTORY_ID = ?",
				updateCirculation ? quantity : 0, updateMax ? quantity : 0, free ? quantity : 0, swingSuit ? 1 : 0, requestDate, now(), wearerInventoryID);
	}

	/**
	 * A replacement issue: the old wearer inventory's maximum goes down by the issued quantity, which it has more to return
	 * (no more than its circulation); once the work order line is complete, it keeps none and has all its circulation to return.
	 */
	public void updateQtyToBeReturnedDecreaseMaxForOldWI(long oldWearerInventoryID, WorkOrderLine workOrderLine, int quantity) throws ServerArchipelException {
		// completed is bound twice, once for each case expression. Example for a line without a
		// completion date, with CIRCINVENTORY 4, QTYTOBERETURNEDDECREASEMAX 1, MAXINVENTORY 5 and
		// quantity 2: the quantity to return becomes least(3, 4) = 3 and the maximum greatest(3,
		// 0) = 3. With a completion date, they become 4 and 0.
		int completed = workOrderLine.getCompletionDate() != null ? 1 : 0;
		DbUtils.update("update WEARERINVENTORY set QTYTOBERETURNEDDECREASEMAX = case when ? = 1 then coalesce(CIRCINVENTORY, 0) else least(coalesce(QTYTOBERETURNEDDECREASEMAX, 0) + ?,"
				+ " coalesce(CIRCINVENTORY, 0)) end, MAXINVENTORY = case when ? = 1 then 0 else greatest(coalesce(MAXINVENTORY, 0) - ?, 0) end,"
				+ " TIMESTAMP = ? where WEARERINVENTORY_ID = ?", completed, quantity, completed, quantity, now(), oldWearerInventoryID);
	}

	/** Lowers the quantity to be returned (of the free extra garments when free) by the billed quantity. */
	public void updateQtytoBeReturned(Long wearerInventoryID, boolean free, double billedQty) throws ServerArchipelException {
		String qty = free ? "QTYTOBERETURNEDDECREASEFREE" : "QTYTOBERETURNEDDECREASEMAX";
		// billedQty is cut to an int before binding, so 1.9 lowers the quantity by 1, and the
		// result never goes below 0. TIMESTAMP is not changed by this update.
		DbUtils.update("update WEARERINVENTORY set " + qty + " = greatest(coalesce(" + qty + ", 0) - ?, 0) where WEARERINVENTORY_ID = ?", (int) billedQty, wearerInventoryID);
	}

	public void updateRemark(long wearerInventoryID, String remark) throws ServerArchipelException {
		DbUtils.update("update WEARERINVENTORY set REMARK = ?, TIMESTAMP = ? where WEARERINVENTORY_ID = ?", remark, now(), wearerInventoryID);
	}

	/** Sets the emblem template (-999: none); true when the wearer inventory was updated. */
	public boolean updateEmblem(long wearerInventoryID, long emblemTemplateID) throws ServerArchipelException {
		// Any ID of 0 or less clears the template to null. When the ID matches no row, the method
		// returns false.
		return DbUtils.update("update WEARERINVENTORY set EMBLEMTEMPLATE_ID = ?, TIMESTAMP = ? where WEARERINVENTORY_ID = ?",
				emblemTemplateID > 0 ? emblemTemplateID : null, now(), wearerInventoryID) > 0;
	}

	/**
	 * The active wearer inventories of the customer's product, size (-1: any) and finishing method whose
	 * wearers have the function (-1: any) and department numbers in the range; with overwrite false
	 * only those without an emblem template yet.
	 */
	public List<WearerInventory> getAllWearerInventoriesForUpdateEmblem(long customerID, long productID, long sizeDefinitionID, long finishingMethodID,
			long wearerFunctionID, boolean overwriteExisting, long minDepartmentNumber, long maxDepartmentNumber, boolean connect) throws ServerArchipelException {
		// Size and function are each bound twice so that -1 turns off that filter. A row counts as
		// active when DATEINACTIVE is null or later than now. The filter on an empty emblem
		// template applies only when connect is set and overwriteExisting is not.
		return wearerInventories("W.CUSTOMER_ID = ? and WI.PRODUCT_ID = ? and (? = -1 or WI.SIZEDEFINITION_ID = ?) and WI.FINISHINGMETHOD_ID = ?"
				+ " and (? = -1 or WE.WEARERFUNCTION_ID = ?) and (WI.DATEINACTIVE is null or WI.DATEINACTIVE > ?)"
				+ (overwriteExisting || !connect ? "" : " and WI.EMBLEMTEMPLATE_ID is null")
				+ " and exists (select 1 from DEPARTMENT D where D.DEPARTMENT_ID = W.DEPARTMENT_ID and D.DEPARTMENTNUMBER between ? and ?)",
				customerID, productID, sizeDefinitionID, sizeDefinitionID, finishingMethodID, wearerFunctionID, wearerFunctionID, new Date(),
				minDepartmentNumber, maxDepartmentNumber);
	}

	/**
	 * Attaches (connect false: the emblem is missing) or removes (connect true) the flag on the wearer
	 * inventory's unique items; the primary IDs of the items changed, separated by "; ".
	 */
	public String getUniqueItemForUpdateEmblem(long wearerInventoryID, long flagID, boolean connect) throws ServerArchipelException {
		StringBuilder sb = new StringBuilder();
		for (Object[] row : DbUtils.queryRows("select UI.UNIQUEITEM_ID, UI.PRIMARYID from UNIQUEITEMNONPOOL UINP, UNIQUEITEM UI"
				+ " where UI.UNIQUEITEM_ID = UINP.UNIQUEITEM_ID and UINP.WEARERINVENTORY_ID = ?", wearerInventoryID)) {
			long uiID = DbUtils.asLong(row[0]);
			// Each item costs one count query, plus a write when its flag state has to change.
			// Items already in the wanted state add nothing to the result.
			boolean flagged = DbUtils.queryLong(0L, "select count(*) from UNIQUEITEMFLAG where UNIQUEITEM_ID = ? and FLAG_ID = ?", uiID, flagID) > 0;
			int changed = 0;
			if (connect && flagged) {
				changed = DbUtils.update("delete from UNIQUEITEMFLAG where UNIQUEITEM_ID = ? and FLAG_ID = ?", uiID, flagID);
			} else if (!connect && !flagged) {
				changed = DbUtils.update("insert into UNIQUEITEMFLAG (UNIQUEITEM_ID, FLAG_ID, STARTDATE, TIMESTAMP) values (?, ?, ?, ?)", uiID, flagID, new Date(), now());
			}
			if (changed > 0) {
				// Every changed item adds its primary ID followed by "; ", so a non-empty result
				// ends with that separator.
				sb.append(row[1]).append("; ");
			}
		}
		return sb.toString();
	}

	/**
	 * Puts the quit flag (automatic flag event 24, which a reactivation takes off again), from the date, on the wearer inventory's
	 * unique items (quit wearer; the caller ends it on the route date and stores its quantity to return, by which its loose items
	 * are returned).
	 */
	public void putAutomaticFlagQuitWearerInventory(Date date, long wearerInventoryID, boolean onlyAtLaundry) throws ServerArchipelException {
		long flagID = pdAutomaticFlag.getFlagIDForEventType(24);
		// When no automatic flag exists for event 24, the method returns without flagging
		// anything.
		if (flagID <= 0) {
			return;
		}
		// A single insert-select flags every matching item. The not exists clause skips items that
		// already carry the flag, so a repeated call adds no second flag row.
		DbUtils.update("insert into UNIQUEITEMFLAG (UNIQUEITEM_ID, FLAG_ID, STARTDATE, TIMESTAMP) select UINP.UNIQUEITEM_ID, ?, ?, ? from UNIQUEITEMNONPOOL UINP, UNIQUEITEM UI"
				+ " where UI.UNIQUEITEM_ID = UINP.UNIQUEITEM_ID and UINP.WEARERINVENTORY_ID = ?"
				+ (onlyAtLaundry ? " and not exists (select 1 from STAY S where S.STAY_ID = UI.STAY_ID and S.STAYTYPE = 2)" : "")
				+ " and not exists (select 1 from UNIQUEITEMFLAG F where F.UNIQUEITEM_ID = UINP.UNIQUEITEM_ID and F.FLAG_ID = ?)", flagID, date, now(), wearerInventoryID, flagID);
	}

	/** The active wearer inventories of the customer on the invoice date that have a maximum or items in circulation. */
	public List<WearerInventory> getWearerInvToInvoice(long customerID, Date invoiceDate, boolean onlyReplaced, Date drivingDate, boolean perDrivingDate,
			List<Long> wearerIDs, boolean sampleInvoice, boolean lossBasedOnStay, List<Long> excludedIDs, boolean neededForRent) throws ServerArchipelException {
		// The end-date check uses drivingDate when perDrivingDate is set and drivingDate is not
		// null, and the invoice date otherwise. The start check always uses the invoice date.
		List<WearerInventory> result = wearerInventories("W.CUSTOMER_ID = ? and WI.DATEACTIVE <= ? and (WI.DATEINACTIVE is null or WI.DATEINACTIVE > ?)"
				+ " and (coalesce(WI.MAXINVENTORY, 0) > 0 or coalesce(WI.CIRCINVENTORY, 0) > 0)" + (onlyReplaced ? " and WI.REPLSTILLTOBECHARGED = 'Y'" : ""),
				customerID, invoiceDate, perDrivingDate && drivingDate != null ? drivingDate : invoiceDate);
		// The wearer and exclusion filters run in memory after loading, and they rely on the
		// wearer that wearerInventories attaches to each employment.
		result.removeIf(wi -> (wearerIDs != null && !wearerIDs.contains(wi.getWearerEmployment().getWearer().getID()))
				|| (excludedIDs != null && excludedIDs.contains(wi.getID())));
		return result;
	}

	/** The customer's wearer inventories that ended by the invoice date with items still in circulation not charged as lost yet, or replaced with items still to be charged. */
	public List<WearerInventory> getOldWearerInvOrWithReplacedItemsToInvoice(long customerID, Date invoiceDate, int weeksWarnLossCharge, boolean onlyReplaced,
			List<Long> wearerIDs, boolean lossBasedOnStay) throws ServerArchipelException {
		// The parameter array must match the placeholders: with onlyReplaced, the end-date clause
		// is left out, so only the customer ID is bound.
		List<WearerInventory> result = wearerInventories("W.CUSTOMER_ID = ? and (WI.REPLSTILLTOBECHARGED = 'Y'"
				+ (onlyReplaced ? "" : " or (WI.DATEINACTIVE <= ? and coalesce(WI.CIRCINVENTORY, 0) > 0 and WI.LOSSCHARGEDATE is null)") + ")",
				onlyReplaced ? new Object[] { customerID } : new Object[] { customerID, invoiceDate });
		result.removeIf(wi -> wearerIDs != null && !wearerIDs.contains(wi.getWearerEmployment().getWearer().getID()));
		return result;
	}

	/** The customer's active wearer inventories on the invoice date with items in circulation (with deliveredQty: or a maximum), for the wash charge. */
	public List<WearerInventory> getWearerInvForLeaseWashToInvoice(long customerID, Date invoiceDate, boolean deliveredQty) throws ServerArchipelException {
		// invoiceDate is bound twice, once for the start check and once for the end check.
		return wearerInventories("W.CUSTOMER_ID = ? and WI.DATEACTIVE <= ? and (WI.DATEINACTIVE is null or WI.DATEINACTIVE > ?) and (coalesce(WI.CIRCINVENTORY, 0) > 0"
				+ (deliveredQty ? " or coalesce(WI.MAXINVENTORY, 0) > 0" : "") + ")", customerID, invoiceDate, invoiceDate);
	}

	/** The customer's wearer inventories with garments charged for loss that have been scanned in again since (a credit is due). */
	public List<WearerInventory> getAllWearerInventoriesWithCredits(long customerID) throws ServerArchipelException {
		// An inventory qualifies when one of its items that was charged for loss has a
		// LASTINSCANDATE later than its LOSSCHARGEDATE.
		return wearerInventories("W.CUSTOMER_ID = ? and exists (select 1 from UNIQUEITEMNONPOOL UINP, UNIQUEITEM UI, UNIQUEITEMFIXEDINFO F"
				+ " where UINP.WEARERINVENTORY_ID = WI.WEARERINVENTORY_ID and UINP.CHARGEDFORLOSS = 'Y' and UI.UNIQUEITEM_ID = UINP.UNIQUEITEM_ID"
				+ " and F.UNIQUEITEM_ID = UI.UNIQUEITEM_ID and UI.LASTINSCANDATE > F.LOSSCHARGEDATE)", customerID);
	}

	/** The customer's wearer inventories replaced by another whose replacement is still to be charged. */
	public List<WearerInventory> getReplacedWearerInvStillToBeCharged(long customerID) throws ServerArchipelException {
		return wearerInventories("W.CUSTOMER_ID = ? and WI.REPLSTILLTOBECHARGED = 'Y'", customerID);
	}

	/**
	 * The wearer inventory that replaces this one (the wearer inventory of a work order line that
	 * names it as the old one), or -1; onlyIssued true: only when the line has been filled.
	 */
	public long getReplacementWearerInventoryID(long oldWearerInventoryID, boolean onlyIssued) throws ServerArchipelException {
		// Matches on the replacement line's employment, product and size, and excludes the old
		// inventory itself. With several matches, the highest ID wins; with none, -1 is returned.
		return DbUtils.queryLong(-1L, "select max(WI.WEARERINVENTORY_ID) from WORKORDERLINE WOL, WORKORDER WO, WEARERINVENTORY WI"
				+ " where WOL.OLDWEARERINVENTORY_ID = ? and WO.WORKORDER_ID = WOL.WORKORDER_ID and WI.WEAREREMPLOYMENT_ID = WO.WEAREREMPLOYMENT_LINK_ID"
				+ " and WI.PRODUCT_ID = WOL.PRODUCT_LINK_ID and WI.SIZEDEFINITION_ID = WOL.SIZEDEFINITION_LINK_ID and WI.WEARERINVENTORY_ID <> WOL.OLDWEARERINVENTORY_ID"
				+ (onlyIssued ? " and coalesce(WOL.QUANTITYFILLED, 0) > 0" : ""), oldWearerInventoryID);
	}

	/** Whether the wearer inventory has items in circulation whose rent started by the date. */
	public boolean hasInvoicableItemsInCirculation(long wearerInventoryID, Date date) throws ServerArchipelException {
		// A null STARTRENTFROM counts as rent that has already started.
		return DbUtils.queryLong(0L, "select count(*) from UNIQUEITEMNONPOOL UINP, UNIQUEITEM UI where UINP.WEARERINVENTORY_ID = ? and UI.UNIQUEITEM_ID = UINP.UNIQUEITEM_ID"
				+ " and (UI.STARTRENTFROM is null or UI.STARTRENTFROM <= ?)", wearerInventoryID, date) > 0;
	}

	/** The customer's products, sizes and finishing methods with items in circulation on the date (insurance per item in circulation). */
	public ArrayList<CustomerProdSizeFM> getInCircInventoryPerPSFM(long customerID, Date date) throws ServerArchipelException {
		return perPSFM("CIRCINVENTORY", customerID, date);
	}

	/** The customer's products, sizes and finishing methods with a maximum inventory on the date. */
	public ArrayList<CustomerProdSizeFM> getMaxInventoryPerPSFM(long customerID, Date date) throws ServerArchipelException {
		return perPSFM("MAXINVENTORY", customerID, date);
	}

	/**
	 * qty is joined into the SQL text and comes only from the two fixed column names above. Active
	 * rows are grouped by product, size and finishing method, and only groups with a positive sum
	 * are kept. Example: two employments holding 2 and 0 of the same product, size and finishing
	 * method give one line of 2.
	 */
	private ArrayList<CustomerProdSizeFM> perPSFM(String qty, long customerID, Date date) throws ServerArchipelException {
		ArrayList<CustomerProdSizeFM> lines = new ArrayList<>();
		for (Object[] row : DbUtils.queryRows("select WI.PRODUCT_ID, WI.SIZEDEFINITION_ID, WI.FINISHINGMETHOD_ID, sum(coalesce(WI." + qty + ", 0)) from WEARERINVENTORY WI, WEAREREMPLOYMENT WE, WEARER W"
				+ " where WE.WEAREREMPLOYMENT_ID = WI.WEAREREMPLOYMENT_ID and W.WEARER_ID = WE.WEARER_ID and W.CUSTOMER_ID = ? and WI.DATEACTIVE <= ?"
				+ " and (WI.DATEINACTIVE is null or WI.DATEINACTIVE > ?) group by WI.PRODUCT_ID, WI.SIZEDEFINITION_ID, WI.FINISHINGMETHOD_ID"
				+ " having sum(coalesce(WI." + qty + ", 0)) > 0", customerID, date, date)) {
			CustomerProdSizeFM psfm = new CustomerProdSizeFM();
			psfm.setProduct(new Product(DbUtils.asLong(row[0])));
			psfm.setSizeDefinition(new SizeDefinition(DbUtils.asLong(row[1])));
			psfm.setFinishingMethod(new FinishingMethod(DbUtils.asLong(row[2])));
			// The summed quantity is narrowed to int.
			psfm.setQuantity((int) DbUtils.asLong(row[3]));
			lines.add(psfm);
		}
		return lines;
	}

	/** Marks the swing suit status of the invoiced wearer inventories: from status "from" to status "to". */
	public void updateSwingSuitSetCharged(ArrayList<WearerInventory> wearerInventories, short from, short to) throws ServerArchipelException {
		for (WearerInventory wi : wearerInventories) {
			// The SWINGSUITSTATUS = from condition leaves rows in any other status unchanged, so
			// repeating the call changes nothing more.
			DbUtils.update("update WEARERINVENTORY set SWINGSUITSTATUS = ? where WEARERINVENTORY_ID = ? and SWINGSUITSTATUS = ?", to, wi.getID(), from);
		}
	}

	/** The replacement of the invoiced wearer inventories has been charged. */
	public void updateReplStillToBeCharged(ArrayList<WearerInventory> wearerInventories) throws ServerArchipelException {
		for (WearerInventory wi : wearerInventories) {
			// Only rows still marked 'Y' are set to 'N'; one update runs per inventory.
			DbUtils.update("update WEARERINVENTORY set REPLSTILLTOBECHARGED = 'N' where WEARERINVENTORY_ID = ? and REPLSTILLTOBECHARGED = 'Y'", wi.getID());
		}
	}

	/** The loss of the invoiced wearer inventories has been charged: the loss charge date is today until the invoice is finalized. */
	public void updateLossInvoiceLine(ArrayList<WearerInventory> wearerInventories) throws ServerArchipelException {
		for (WearerInventory wi : wearerInventories) {
			// Stamps each inventory with the server's current date and time, one update per
			// inventory.
			DbUtils.update("update WEARERINVENTORY set LOSSCHARGEDATE = ? where WEARERINVENTORY_ID = ?", new Date(), wi.getID());
		}
	}

	/** Finalizing the invoice: the wearer inventories whose garments' loss the invoice line charges get the invoice date as loss charge date. */
	public void updateLossChargeDate(long invoiceLineID, Date invoiceDate) throws ServerArchipelException {
		// A single statement updates the inventories of every item whose fixed info names this
		// invoice line as its loss charge line.
		DbUtils.update("update WEARERINVENTORY set LOSSCHARGEDATE = ? where WEARERINVENTORY_ID in (select UINP.WEARERINVENTORY_ID from UNIQUEITEMNONPOOL UINP,"
				+ " UNIQUEITEMFIXEDINFO F where F.UNIQUEITEM_ID = UINP.UNIQUEITEM_ID and F.LOSSCHARGEINVOICELINE_ID = ?)", invoiceDate, invoiceLineID);
	}

	/** A complete settlement ends the wearer inventories today. */
	public void updateWearerInventoriesDateInactiveInSettlement(List<Long> wearerInventoryIDs) throws ServerArchipelException {
		for (Long id : wearerInventoryIDs) {
			// The end date is the current moment as a java.sql.Date. One update runs per ID.
			DbUtils.update("update WEARERINVENTORY set DATEINACTIVE = ?, TIMESTAMP = ? where WEARERINVENTORY_ID = ?", new java.sql.Date(System.currentTimeMillis()), now(), id);
		}
	}

	public void updateWearerInventoryDateInactiveForFinalizeInvoice(long wearerInventoryID, Date invoiceDate) throws ServerArchipelException {
		// Ends the inventory on the invoice date instead of today, and refreshes TIMESTAMP.
		DbUtils.update("update WEARERINVENTORY set DATEINACTIVE = ?, TIMESTAMP = ? where WEARERINVENTORY_ID = ?", invoiceDate, now(), wearerInventoryID);
	}

	/** The wearer inventories (loaded, with their wearer employment and wearer) that match the condition on WI, WE and W. */
	private List<WearerInventory> wearerInventories(String where, Object... params) throws ServerArchipelException {
		// where is added after the fixed joins, so it may refer only to the aliases WI, WE and W,
		// and params bind its placeholders in order.
		List<WearerInventory> result = new ArrayList<>();
		for (Object[] row : DbUtils.queryRows("select WI.WEARERINVENTORY_ID, WE.WEAREREMPLOYMENT_ID, WE.SEQUENCENUMBER, W.WEARER_ID, W.WEARERNUMBER, W.DATEINACTIVE"
				+ " from WEARERINVENTORY WI, WEAREREMPLOYMENT WE, WEARER W where WE.WEAREREMPLOYMENT_ID = WI.WEAREREMPLOYMENT_ID and W.WEARER_ID = WE.WEARER_ID and "
				+ where + " order by W.WEARERNUMBER, WE.SEQUENCENUMBER, WI.WEARERINVENTORY_ID", params)) {
			// Each row costs one more LOAD query. The bare employment that loadInfo sets is then
			// replaced by one that carries its sequence number and wearer.
			WearerInventory wi = loaded(DbUtils.asLong(row[0]));
			WearerEmployment we = new WearerEmployment(DbUtils.asLong(row[1]));
			we.setSequenceNumber((short) DbUtils.asLong(row[2]));
			Wearer w = new Wearer(DbUtils.asLong(row[3]));
			w.setWearerNumber(DbUtils.asLong(row[4]));
			w.setDateInactive(DbUtils.asDate(row[5]));
			we.setWearer(w);
			wi.setWearerEmployment(we);
			result.add(wi);
		}
		return result;
	}

	/**
	 * Builds a WearerInventory with the given ID and fills it through the one-argument loadInfo.
	 */
	private WearerInventory loaded(long wearerInventoryID) throws ServerArchipelException {
		WearerInventory wi = new WearerInventory(wearerInventoryID);
		loadInfo(wi);
		return wi;
	}

	private long decreaseFlagID() throws ServerArchipelException {
		// Takes the highest FLAG_ID among automatic flags for event 7, or -1 when there is none;
		// callers treat 0 or less as no flag.
		return DbUtils.queryLong(-1L, "select max(FLAG_ID) from AUTOMATICFLAG where EVENT = 7");
	}

	private static Timestamp now() {
		// The application server's current time as a Timestamp, used for the TIMESTAMP columns.
		return Timestamp.valueOf(LocalDateTime.now());
	}
}
