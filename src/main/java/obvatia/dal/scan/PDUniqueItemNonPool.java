/*
 * Maps UNIQUEITEMNONPOOL rows to UniqueItemNonPool objects and runs the update and query
 * statements for wearer-issued items. The constructor sets the CRUD SQL. bind and read walk the
 * FIELDS columns in one fixed order, and create, store, loadInfo and query all depend on that
 * order. Other methods count washes, mark or clear loss charges, find replaced items, and select
 * items for batch outscans. moveGarmentToOriginalCustomer returns garments from the plant to their
 * original customer. Full items for the outscan are loaded through UniqueItemLoadService, and the
 * wearer details come from the wearer-employment and distribution-point delegates.
 */
package obvatia.dal.scan;

import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.scan.ActiveStockLocation;
import obvatia.bl.scan.IUniqueItem;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.SelectionCriteria;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/** Persistence for UNIQUEITEMNONPOOL: what a unique item issued to a wearer (non-pool) holds beside UNIQUEITEM; keyed by the unique item id. */
@Repository
public class PDUniqueItemNonPool extends PersistenceDelegate<UniqueItemNonPool> {

	/**
	 * The column order here must match bind and read one to one. Adding a column means changing
	 * FIELDS, STORE, bind, read and the placeholder count in CREATE together.
	 */
	static final String FIELDS = "ACTIVESTOCKLOCATION_ID, FREEEXTRAGARMENT, GARMENTSEQUENCENUMBER, LASTCLEANSCANDATE, REPLACEMENTWORKORDERLINE_ID, WEAREREMPLOYMENT_ID, WEARERINVENTORY_ID, SYSTEMUSER_ID, TIMESTAMP";

	public PDUniqueItemNonPool() {
		// Ten placeholders: UNIQUEITEM_ID plus the nine FIELDS columns.
		CREATE = "insert into UNIQUEITEMNONPOOL (UNIQUEITEM_ID, " + FIELDS + ") values (" + getParams(10) + ")";
		// The key comes last, so store binds the nine fields at 1 to 9 and the id at 10.
		STORE = "update UNIQUEITEMNONPOOL set ACTIVESTOCKLOCATION_ID = ?, FREEEXTRAGARMENT = ?, GARMENTSEQUENCENUMBER = ?, LASTCLEANSCANDATE = ?, REPLACEMENTWORKORDERLINE_ID = ?, WEAREREMPLOYMENT_ID = ?, WEARERINVENTORY_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where UNIQUEITEM_ID = ?";
		LOAD = "select UNIQUEITEM_ID, " + FIELDS + " from UNIQUEITEMNONPOOL where UNIQUEITEM_ID = ?";
		REMOVE = "delete from UNIQUEITEMNONPOOL where UNIQUEITEM_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, UniqueItemNonPool po, long sysUserID) throws Exception {
		// The non-pool row is created with its unique item and keeps its id.
		long id = po.getID();
		// No id is generated here; the row takes the id the unique item already has.
		stmt.setLong(1, id);
		// The fields start at index 2 because index 1 holds the id.
		bind(stmt, 2, po, sysUserID);
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, UniqueItemNonPool po, long sysUserID) throws Exception {
		int idx = bind(stmt, 1, po, sysUserID);
		stmt.setLong(idx, po.getID());
		// If no row matched the id, the method raises an SQLException with vendor code 1403 rather
		// than returning silently.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * Binds the nine FIELDS values from idx on and returns the next free index. Starting at 2 it
	 * returns 11; starting at 1 it returns 10, where store puts the id.
	 */
	private static int bind(PreparedStatement stmt, int idx, UniqueItemNonPool po, long sysUserID) throws SQLException {
		stmt.setObject(idx++, DbUtils.idOf(po.getActiveStockLocation()));
		// The flag is stored as 'Y' or 'N'. read maps anything other than 'Y', null included, back
		// to false.
		stmt.setString(idx++, po.isFreeExtraGarment() ? "Y" : "N");
		stmt.setInt(idx++, po.getGarmentSequenceNumber());
		// A null clean-scan date is bound as a null timestamp.
		stmt.setTimestamp(idx++, po.getLastCleanScanDate() == null ? null : new Timestamp(po.getLastCleanScanDate().getTime()));
		stmt.setObject(idx++, DbUtils.idOf(po.getReplacementWorkOrderLine()));
		stmt.setObject(idx++, DbUtils.idOf(po.getWearerEmployment()));
		stmt.setObject(idx++, DbUtils.idOf(po.getWearerInventory()));
		// The audit columns come from the caller's user id and the current time, not from values
		// held on the object.
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		return idx;
	}

	/** Reads the columns of FIELDS from idx on into the object; the next index. */
	static int read(ResultSet rs, int idx, UniqueItemNonPool po) throws SQLException {
		// JDBC getLong returns 0 for SQL NULL, so wasNull is what tells an absent reference from
		// an id of 0. Each such reference becomes either null or a shell object that holds only
		// the id.
		long activeStockLocationID = rs.getLong(idx++);
		po.setActiveStockLocation(rs.wasNull() ? null : new ActiveStockLocation(activeStockLocationID));
		po.setFreeExtraGarment("Y".equals(rs.getString(idx++)));
		po.setGarmentSequenceNumber(rs.getInt(idx++));
		po.setLastCleanScanDate(rs.getTimestamp(idx++));
		long replacementWorkOrderLineID = rs.getLong(idx++);
		po.setReplacementWorkOrderLine(rs.wasNull() ? null : new WorkOrderLine(replacementWorkOrderLineID));
		long wearerEmploymentID = rs.getLong(idx++);
		po.setWearerEmployment(rs.wasNull() ? null : new WearerEmployment(wearerEmploymentID));
		long wearerInventoryID = rs.getLong(idx++);
		po.setWearerInventory(rs.wasNull() ? null : new WearerInventory(wearerInventoryID));
		// These two columns have no wasNull check, so a null user id is read as 0.
		po.setSystemUserID(rs.getLong(idx++));
		po.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, UniqueItemNonPool po) throws Exception {
		stmt.setLong(1, po.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			// Column 1 is UNIQUEITEM_ID, which the object already has, so reading starts at 2.
			read(rs, 2, po);
		} finally {
			DbUtils.close(rs);
		}
	}

	/** The non-pool row with its wearer employment as the scans read it: the wearer with its customer, the distribution point with its department, the garment dispenser and locker. */
	@Override
	public void loadDetails(UniqueItemNonPool po) throws ServerArchipelException {
		// The non-pool row itself is loaded first. If it has no wearer employment, nothing more is
		// loaded.
		loadInfo(po);
		WearerEmployment we = po.getWearerEmployment();
		if (we == null) {
			return;
		}
		// The checks below read the wearer, distribution point, dispenser and locker from we after
		// this call, so it must run first.
		obvatia.bl.Main.getBean(obvatia.dal.garment.PDWearerEmployment.class).loadRelatedInfo(we);
		if (we.getWearer() != null && we.getWearer().getCustomer() != null) {
			genericLoadInfo(we.getWearer().getCustomer());
		}
		if (we.getDistributionPoint() != null) {
			obvatia.bl.Main.getBean(obvatia.dal.customer.PDDistributionPoint.class).loadRelatedInfo(we.getDistributionPoint());
		}
		if (we.getGarmentDispenser() != null) {
			genericLoadInfo(we.getGarmentDispenser());
		}
		if (we.getLocker() != null) {
			genericLoadInfo(we.getLocker());
		}
	}

	@Override
	public List<UniqueItemNonPool> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = getSQLWhere(sc);
		// When the criteria give no condition, the statement has no where clause and returns every
		// row.
		return query("select UNIQUEITEM_ID, " + FIELDS + " from UNIQUEITEMNONPOOL" + (where == null ? "" : " where " + where) + " order by UNIQUEITEM_ID", sc);
	}

	/** The rows of a select of the id and FIELDS; the criteria's values are bound first, then the params. */
	List<UniqueItemNonPool> query(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<UniqueItemNonPool> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			int start = 1;
			// The criteria values take the first placeholders and the extra params follow them.
			// With two conditions, the first param goes to index 3.
			if (sc != null && getSQLWhere(sc) != null) {
				doBindVariables(stmt, sc);
				start = sc.getNoConditions() + 1;
			}
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(start + i, params[i]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				UniqueItemNonPool po = new UniqueItemNonPool(rs.getLong(1));
				read(rs, 2, po);
				list.add(po);
			}
		} catch (Exception e) {
			// Any failure goes to ExceptionHandlerServer.handle; the result set and statement are
			// closed either way.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	/** Adds the number to the washes of the item's current issue. */
	public void updateByAddingToWashesThisIssue(long uniqueItemID, int washes) throws ServerArchipelException {
		// coalesce treats a null count as 0, so a null WASHESTHISISSUE plus 3 becomes 3.
		DbUtils.update("update UNIQUEITEMNONPOOL set WASHESTHISISSUE = coalesce(WASHESTHISISSUE, 0) + ? where UNIQUEITEM_ID = ?", washes, uniqueItemID);
	}

	/** Counts one more wash and one more rewash in the item's current issue. */
	public void increaseWashesAndRewashesThisIssue(long uniqueItemID) throws ServerArchipelException {
		DbUtils.update("update UNIQUEITEMNONPOOL set WASHESTHISISSUE = coalesce(WASHESTHISISSUE, 0) + 1, REWASHESTHISISSUE = coalesce(REWASHESTHISISSUE, 0) + 1 where UNIQUEITEM_ID = ?", uniqueItemID);
	}

	/** Whether the item was charged for loss and a work order line replaces it. */
	public boolean isChargedForLossAndHasReplacement(long uniqueItemID) throws ServerArchipelException {
		// The item counts only when both conditions hold: CHARGEDFORLOSS is 'Y' and a replacement
		// line is set.
		return DbUtils.queryLong(0L, "select count(*) from UNIQUEITEMNONPOOL where UNIQUEITEM_ID = ? and CHARGEDFORLOSS = 'Y' and REPLACEMENTWORKORDERLINE_ID is not null", uniqueItemID) > 0;
	}

	/** One item that the work order line replaces, -1 when there is none. */
	public long getOneUniqueItemNonPoolForReplacementWorkOrderLine(long workOrderLineID) throws ServerArchipelException {
		// min picks the lowest item id when several items point at the same line. -1 is given as
		// the default value.
		return DbUtils.queryLong(-1L, "select min(UNIQUEITEM_ID) from UNIQUEITEMNONPOOL where REPLACEMENTWORKORDERLINE_ID = ?", workOrderLineID);
	}

	/** The items that the lines of the work order replace. */
	public List<IUniqueItem> getReplacedItemsForWorkOrder(long workOrderID) throws ServerArchipelException {
		// replaceAll puts the alias in front of every column name, so TIMESTAMP becomes
		// UINP.TIMESTAMP and so on, and the names stay unambiguous next to WORKORDERLINE. Null
		// criteria make workOrderID the first bind value.
		return new ArrayList<IUniqueItem>(query("select UINP.UNIQUEITEM_ID, " + FIELDS.replaceAll("(\\w+)", "UINP.$1") + " from UNIQUEITEMNONPOOL UINP, WORKORDERLINE WOL"
				+ " where UINP.REPLACEMENTWORKORDERLINE_ID = WOL.WORKORDERLINE_ID and WOL.WORKORDER_ID = ? order by UINP.UNIQUEITEM_ID", null, workOrderID));
	}

	/**
	 * Plant job 50: the plant's wearer (non-pool) garments that serve another customer than the one
	 * they came from (UNIQUEITEM.RELATEDCUSTOMER_ID) go back to that customer once they are in the
	 * laundry (not at a customer, stay type 2); the bundle is the job's message bundle.
	 */
	public void moveGarmentToOriginalCustomer(PlantProcess plantProcess, ABSResourceBundle bundle) throws ServerArchipelException {
		// An item moves only if it is not a pool item, has a related customer different from its
		// current one (a null customer counts as different through -1), belongs to a business unit
		// of the plant, has a non-pool row, and is not in a stay of type 2. The related customer
		// is cleared, so a second run finds nothing to move.
		int moved = DbUtils.update("update UNIQUEITEM UI set CUSTOMER_ID = RELATEDCUSTOMER_ID, RELATEDCUSTOMER_ID = null, TIMESTAMP = ?"
				+ " where coalesce(UI.POOLITEM, 0) <> 1 and UI.RELATEDCUSTOMER_ID is not null and UI.RELATEDCUSTOMER_ID <> coalesce(UI.CUSTOMER_ID, -1)"
				+ " and UI.BUSINESSUNIT_ID in (select BUSINESSUNIT_ID from BUSINESSUNIT where PLANT_ID = ?)"
				+ " and UI.UNIQUEITEM_ID in (select UNIQUEITEM_ID from UNIQUEITEMNONPOOL)"
				+ " and not exists (select 1 from STAY S where S.STAY_ID = UI.STAY_ID and S.STAYTYPE = 2)",
				new Timestamp(System.currentTimeMillis()), plantProcess.getPlant().getID());
		// The count logged is the number of UNIQUEITEM rows the update changed.
		logger.info("Garments moved to their original customer: {}", moved);
	}

	/**
	 * The assigned (status "30") wearer items of replacement work orders to be scanned out in a batch: by customer, wearer number
	 * range, work order number range and assign date range (-1 / null: no filter), or by the work orders and shipment lists given.
	 */
	public List<UniqueItemNonPool> getUniqueItemsForOutscanWorkOrdersInBatch(long customerID, long minWearer, long maxWearer, long minWorkOrder, long maxWorkOrder,
			List<Long> workOrderIDs, List<obvatia.dto.DTONumber> shipmentLists, java.util.Date minAssignDate, java.util.Date maxAssignDate) throws ServerArchipelException {
		// Bind values are added in the same order as their placeholders are appended.
		List<Object> p = new ArrayList<>();
		StringBuilder sql = new StringBuilder("select UI.UNIQUEITEM_ID from UNIQUEITEM UI join UNIQUEITEMNONPOOL UINP on UINP.UNIQUEITEM_ID = UI.UNIQUEITEM_ID"
				+ " join WORKORDER WO on WO.WORKORDER_ID = UI.REPLACEMENTWORKORDER_ID left join WEAREREMPLOYMENT WE on WE.WEAREREMPLOYMENT_ID = UINP.WEAREREMPLOYMENT_ID"
				+ " left join WEARER W on W.WEARER_ID = WE.WEARER_ID where UI.STATUS_ID in (select STATUS_ID from STATUS where STATUSTYPE = 'UI' and CODE = '30')");
		if (customerID > 0) {
			sql.append(" and UI.CUSTOMER_ID = ?");
			p.add(customerID);
		}
		// A zero bound means open-ended. With minWearer 100 and maxWearer 0 the range is 100 to
		// Long.MAX_VALUE; with 0 and 200 it is 0 to 200.
		if (minWearer > 0 || maxWearer > 0) {
			sql.append(" and W.WEARERNUMBER between ? and ?");
			p.add(minWearer);
			p.add(maxWearer > 0 ? maxWearer : Long.MAX_VALUE);
		}
		if (minWorkOrder > 0 || maxWorkOrder > 0) {
			sql.append(" and WO.WORKORDERNUMBER between ? and ?");
			p.add(minWorkOrder);
			p.add(maxWorkOrder > 0 ? maxWorkOrder : Long.MAX_VALUE);
		}
		if (minAssignDate != null) {
			sql.append(" and UI.STATUSCHANGEDATE >= ?");
			p.add(new Timestamp(minAssignDate.getTime()));
		}
		// One day is added and the test is strict, so the whole last day counts. For a
		// maxAssignDate of midnight on a given day, changes up to just before midnight of the next
		// day are included.
		if (maxAssignDate != null) {
			sql.append(" and UI.STATUSCHANGEDATE < ?");
			p.add(new Timestamp(maxAssignDate.getTime() + 24L * 3600 * 1000));
		}
		// Work orders and shipment lists are joined by OR inside one parenthesis. With only
		// shipment lists, the false "1 = 0" opens the group so the following "or" stays valid SQL.
		if (workOrderIDs != null && !workOrderIDs.isEmpty()) {
			sql.append(" and (WO.WORKORDER_ID in (").append(getParams(workOrderIDs.size())).append(")");
			p.addAll(workOrderIDs);
		} else if (shipmentLists != null && !shipmentLists.isEmpty()) {
			sql.append(" and (1 = 0");
		}
		if (shipmentLists != null && !shipmentLists.isEmpty()) {
			sql.append(" or UI.UNIQUEITEM_ID in (select UNIQUEITEM_ID from SHIPMENTLISTLINE where SHIPMENTLIST_ID in (").append(getParams(shipmentLists.size())).append("))");
			for (obvatia.dto.DTONumber list : shipmentLists) {
				p.add(list.getID());
			}
		}
		// The closing parenthesis is appended only when one of the two branches above opened the
		// group.
		if (workOrderIDs != null && !workOrderIDs.isEmpty() || shipmentLists != null && !shipmentLists.isEmpty()) {
			sql.append(")");
		}
		List<UniqueItemNonPool> result = new ArrayList<>();
		// The join with UNIQUEITEMNONPOOL keeps the ids to items that have a non-pool row. Each
		// item is then loaded one by one and cast to UniqueItemNonPool, in work order number and
		// primary id order.
		for (Long id : DbUtils.queryLongs(sql.append(" order by WO.WORKORDERNUMBER, UI.PRIMARYID").toString(), p.toArray())) {
			result.add((UniqueItemNonPool) obvatia.bl.Main.getBean(obvatia.bl.scan.UniqueItemLoadService.class).getUniqueItem(id));
		}
		return result;
	}

	/**
	 * The clause leaves its parenthesis open, and the caller adds the closing ")". It keeps items
	 * whose status is not the 'UI' code '40'.
	 */
	private static final String CHARGEABLE = " and UNIQUEITEM_ID in (select UNIQUEITEM_ID from UNIQUEITEM where STATUS_ID not in (select STATUS_ID from STATUS where STATUSTYPE = 'UI' and CODE = '40')";

	/** Marks the items of the wearer inventories charged for loss: with updateBasedOnStay only those at the customer (stay type 2), else those not ragged. */
	private void chargeForLoss(List<?> wearerInventories, boolean updateBasedOnStay) throws ServerArchipelException {
		// A null list does nothing. Each inventory in the list runs one update of its own.
		if (wearerInventories == null) {
			return;
		}
		for (Object wi : wearerInventories) {
			// Rows where CHARGEDFORLOSS is 'Y' are skipped and a null value counts as 'N', so
			// running this again marks nothing twice. The stay option swaps the status filter for
			// the type-2 stay filter.
			DbUtils.update("update UNIQUEITEMNONPOOL set CHARGEDFORLOSS = 'Y' where WEARERINVENTORY_ID = ? and coalesce(CHARGEDFORLOSS, 'N') = 'N'"
					+ (updateBasedOnStay ? " and UNIQUEITEM_ID in (select UNIQUEITEM_ID from UNIQUEITEM where STAY_ID in (select STAY_ID from STAY where STAYTYPE = 2))" : CHARGEABLE + ")"),
					((obvatia.bl.PersistentObject) wi).getID());
		}
	}

	/** The items of the wearer inventories charged for loss (the lists of lost and lost-with-replacement inventories) are marked charged. */
	public void updateChargedForLoss(ArrayList<WearerInventory> lossWearerInventories, ArrayList<WearerInventory> lossWearerInventoriesR, java.util.Date invoiceDate,
			boolean updateBasedOnStay) throws ServerArchipelException {
		// Both lists go through the same marking rule, one after the other.
		chargeForLoss(lossWearerInventories, updateBasedOnStay);
		chargeForLoss(lossWearerInventoriesR, updateBasedOnStay);
	}

	/** As updateChargedForLoss, for the wearer inventories whose maximum inventory was decreased. */
	public void updateChargedForLossDecreaseMaxInv(ArrayList<WearerInventory> wearerInventories, java.util.Date invoiceDate, boolean updateBasedOnStay) throws ServerArchipelException {
		chargeForLoss(wearerInventories, updateBasedOnStay);
	}

	/** The invoice's customer does not charge loss: its items are not charged for loss. */
	public void updateUniqueChargedForLossWhenCustomerIsGarmentNotChargeLoss(obvatia.bl.billing.InvoiceHeader invoiceHeader) throws ServerArchipelException {
		// Only rows now marked 'Y' are reset. This covers every non-pool item of the invoice's
		// customer, not only the items on this invoice.
		DbUtils.update("update UNIQUEITEMNONPOOL set CHARGEDFORLOSS = 'N' where CHARGEDFORLOSS = 'Y' and UNIQUEITEM_ID in (select UNIQUEITEM_ID from UNIQUEITEM where CUSTOMER_ID = ?)",
				invoiceHeader.getCustomer().getID());
	}
}
