/*
 * Maps NONUNIQUEITEM rows to NonUniqueItem objects and runs the batch updates that other processes
 * need on them. The SQL strings set in the constructor are the statements that create, store and
 * loadInfo bind, and bind and read share the column order of FIELDS so that those statements and
 * every select line up with them. Beyond that, plain DbUtils statements delete rows when items are
 * ragged, set or clear their flag as work orders are replaced or substituted, and mark them
 * charged for loss during invoicing.
 */
package obvatia.dal.scan;

import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.scan.NonUniqueItem;
import obvatia.bl.scan.RagReason;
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

/** Persistence for NONUNIQUEITEM: the garments without ID code that a wearer inventory line holds, with their flag. */
@Repository
public class PDNonUniqueItem extends PersistenceDelegate<NonUniqueItem> {

	/**
	 * Column order that bind writes and read reads; CREATE and LOAD are built from it, but STORE
	 * lists its columns itself, so adding a column means changing STORE, the getParams count, bind
	 * and read together.
	 */
	static final String FIELDS = "ISSUEDATE, REASONCODE_ID, WEARERINVENTORY_ID, SYSTEMUSER_ID, TIMESTAMP";

	public PDNonUniqueItem() {
		// getParams(6) is the id plus the five FIELDS columns.
		CREATE = "insert into NONUNIQUEITEM (NONUNIQUEITEM_ID, " + FIELDS + ") values (" + getParams(6) + ")";
		STORE = "update NONUNIQUEITEM set ISSUEDATE = ?, REASONCODE_ID = ?, WEARERINVENTORY_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where NONUNIQUEITEM_ID = ?";
		LOAD = "select NONUNIQUEITEM_ID, " + FIELDS + " from NONUNIQUEITEM where NONUNIQUEITEM_ID = ?";
		// Locks the row for the transaction and reads the user and timestamp that bind writes anew
		// on every create and store.
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from NONUNIQUEITEM where NONUNIQUEITEM_ID = ? for update";
		REMOVE = "delete from NONUNIQUEITEM where NONUNIQUEITEM_ID = ?";
	}

	/**
	 * The id is taken from the table's next id on the transaction's connection before the insert,
	 * and set on the object only after executeUpdate returns, so a failed insert leaves the object
	 * without it. Parameter 1 is the id, so the fields start at 2.
	 */
	@Override
	public long create(PreparedStatement stmt, NonUniqueItem po, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "NONUNIQUEITEM");
		stmt.setLong(1, id);
		bind(stmt, 2, po, sysUserID);
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, NonUniqueItem po, long sysUserID) throws Exception {
		// bind fills parameters 1 to 5 and returns 6, the index of the id in STORE's where clause.
		int idx = bind(stmt, 1, po, sysUserID);
		stmt.setLong(idx, po.getID());
		// An update that touches no row means the id is not in the table; it is reported as an
		// SQLException rather than passed over.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * Writes the five FIELDS values from idx on and returns the next index. A missing issue date
	 * is bound as null; the user id and the timestamp come from the caller and the clock, not from
	 * the object.
	 */
	private static int bind(PreparedStatement stmt, int idx, NonUniqueItem po, long sysUserID) throws SQLException {
		stmt.setTimestamp(idx++, po.getIssueDate() == null ? null : new Timestamp(po.getIssueDate().getTime()));
		stmt.setObject(idx++, DbUtils.idOf(po.getReasonCode()));
		stmt.setObject(idx++, DbUtils.idOf(po.getWearerInventory()));
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		return idx;
	}

	/** Reads the columns of FIELDS from idx on into the object; the next index. */
	static int read(ResultSet rs, int idx, NonUniqueItem po) throws SQLException {
		po.setIssueDate(rs.getTimestamp(idx++));
		// getLong gives 0 for a SQL null, so wasNull is checked straight after each read to tell a
		// missing reference from id 0; each reference object is built from its id alone.
		long reasonCodeID = rs.getLong(idx++);
		po.setReasonCode(rs.wasNull() ? null : new ReasonCode(reasonCodeID));
		long wearerInventoryID = rs.getLong(idx++);
		po.setWearerInventory(rs.wasNull() ? null : new WearerInventory(wearerInventoryID));
		po.setSystemUserID(rs.getLong(idx++));
		po.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, NonUniqueItem po) throws Exception {
		// LOAD selects the id first, so the fields are read from index 2; no matching row ends in
		// an SQLException. Only the result set is closed here, as the statement was handed in by
		// the caller.
		stmt.setLong(1, po.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			read(rs, 2, po);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public List<NonUniqueItem> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// A null where clause means the criteria give no condition, and the select then returns
		// every row.
		String where = getSQLWhere(sc);
		return query("select NONUNIQUEITEM_ID, " + FIELDS + " from NONUNIQUEITEM" + (where == null ? "" : " where " + where) + " order by NONUNIQUEITEM_ID", sc);
	}

	/** The rows of a select of the id and FIELDS; the criteria's values are bound first, then the params. */
	List<NonUniqueItem> query(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<NonUniqueItem> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			int start = 1;
			// The criteria's placeholders come first in the SQL, so their values fill 1 to
			// getNoConditions and the extra params follow: with two conditions and one param, the
			// param goes to index 3. Without criteria the params start at 1.
			if (sc != null && getSQLWhere(sc) != null) {
				doBindVariables(stmt, sc);
				start = sc.getNoConditions() + 1;
			}
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(start + i, params[i]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				NonUniqueItem po = new NonUniqueItem(rs.getLong(1));
				read(rs, 2, po);
				list.add(po);
			}
		} catch (Exception e) {
			// Failures go to the exception handler; when it does not throw, the rows read before
			// the failure are returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	/** Rags the non-unique items of the wearer inventories: they leave the inventories. */
	public void ragInBatch(List<Long> wearerInventoryIDs, ReasonCode reasonCode, RagReason ragReason) throws ServerArchipelException {
		// Rags every item of the inventories, whatever its issue date.
		ragInBatch(wearerInventoryIDs, reasonCode, ragReason, false, null, false);
	}

	/**
	 * Rags the non-unique items of the wearer inventories; with onlyIssuedBefore, only those issued
	 * before the date. The reason code, rag reason and settlement flag are not stored: no column of
	 * NONUNIQUEITEM holds them.
	 */
	public void ragInBatch(List<Long> wearerInventoryIDs, ReasonCode reasonCode, RagReason ragReason, boolean onlyIssuedBefore, java.util.Date date,
			boolean fromSettlement) throws ServerArchipelException {
		// One delete per wearer inventory; a null list throws a NullPointerException and an empty
		// one deletes nothing.
		for (Long wiID : wearerInventoryIDs) {
			if (onlyIssuedBefore) {
				// A null ISSUEDATE counts as issued before any date, so such rows go too; with a
				// null date the comparison is never true and only those undated rows are deleted.
				DbUtils.update("delete from NONUNIQUEITEM where WEARERINVENTORY_ID = ? and (ISSUEDATE is null or ISSUEDATE < ?)", wiID, date);
			} else {
				DbUtils.update("delete from NONUNIQUEITEM where WEARERINVENTORY_ID = ?", wiID);
			}
		}
	}

	/** Gives the non-unique items of the wearer inventories made customer owned the loss flag. */
	public void updateNonUniqueItemFlagWhenMakeCOG(List<Long> wearerInventoryIDs, long flagID, java.util.Date date) throws ServerArchipelException {
		for (Long wiID : wearerInventoryIDs) {
			// Every item of each inventory gets the flag and the start date, whatever flag it held
			// before.
			DbUtils.update("update NONUNIQUEITEM set FLAG_ID = ?, FLAGSTARTDATE = ? where WEARERINVENTORY_ID = ?", flagID, date, wiID);
		}
	}

	/** Sets the flag (null: none) of the non-unique items of the customer's wearer inventories. */
	public void updateNonUniqueItemFlagForCustomerID(long customerID, Long flagID) throws ServerArchipelException {
		// The subquery reaches the customer through inventory, employment and wearer, so every
		// inventory of every wearer of the customer is covered.
		DbUtils.update("update NONUNIQUEITEM set FLAG_ID = ? where WEARERINVENTORY_ID in (select WI.WEARERINVENTORY_ID from WEARERINVENTORY WI, WEAREREMPLOYMENT WE, WEARER W"
				+ " where WI.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID and WE.WEARER_ID = W.WEARER_ID and W.CUSTOMER_ID = ?)", flagID, customerID);
	}

	/** The number of the wearer inventory's non-unique items with a decrease (automatic flag event 7) or replacement (4) flag. */
	public int getNoOfNonUniqueItemsWithDecreaseAndReplacementFlag(long wearerInventoryID) throws ServerArchipelException {
		// The count comes from the join with AUTOMATICFLAG, so an item whose flag has no automatic
		// flag row is never counted.
		return (int) DbUtils.queryLong(0L, "select count(*) from NONUNIQUEITEM N, AUTOMATICFLAG AF where N.WEARERINVENTORY_ID = ? and N.FLAG_ID = AF.FLAG_ID and AF.EVENT in (4, 7)",
				wearerInventoryID);
	}

	/** The columns of the criteria properties of the garment views (wearerInventoryID); others name their column. */
	@Override
	public String getDBColumnByProperty(String property) {
		// Only wearerInventoryID is renamed; any other property is used as the column name as it
		// stands.
		return "wearerInventoryID".equals(property) ? "WEARERINVENTORY_ID" : property;
	}

	/** The non-unique items of the wearer inventories of the work order's wearer employment and the line's product (all lines of the work order when workOrderLineID is -1). */
	private static final String OF_WORK_ORDER_LINES = "WEARERINVENTORY_ID in (select WI.WEARERINVENTORY_ID from WEARERINVENTORY WI, WORKORDER WO, WORKORDERLINE WOL"
			+ " where WOL.WORKORDER_ID = WO.WORKORDER_ID and (WOL.WORKORDERLINE_ID = ? or WO.WORKORDER_ID = ?) and WI.WEAREREMPLOYMENT_ID = WO.WEAREREMPLOYMENT_LINK_ID"
			+ " and WI.PRODUCT_ID = WOL.PRODUCT_LINK_ID)";

	/** Takes the flag of the automatic flag event off up to quantity of the work order (line)'s non-unique items (all when quantity is -1); the number taken off. */
	private int clearFlag(long workOrderLineID, long workOrderID, int quantity, int event) throws ServerArchipelException {
		// Items are taken in id order, so under a limit the lowest ids lose their flag first: with
		// three flagged items and quantity 2, the two lowest are cleared and 2 is returned. done
		// adds the rows each update changed, so an item cleared in between adds 0 and the loop
		// goes on to the next one.
		int done = 0;
		// The line id and the work order id fill the two placeholders of OF_WORK_ORDER_LINES in
		// that order, then the event; a row matches through either id.
		for (Long id : DbUtils.queryLongs("select NONUNIQUEITEM_ID from NONUNIQUEITEM where " + OF_WORK_ORDER_LINES
				+ " and FLAG_ID in (select FLAG_ID from AUTOMATICFLAG where EVENT = ?) order by NONUNIQUEITEM_ID", workOrderLineID, workOrderID, event)) {
			// Any negative quantity sets no limit, and quantity 0 clears nothing.
			if (quantity >= 0 && done >= quantity) {
				break;
			}
			done += DbUtils.update("update NONUNIQUEITEM set FLAG_ID = null, FLAGSTARTDATE = null where NONUNIQUEITEM_ID = ?", id);
		}
		return done;
	}

	/** The replacement (automatic flag event 4) of quantity of the work order line's non-unique items is done: their flag goes (all of the work order's when quantity is -1). */
	public void updateNonUniqueItemFlagWhenReplaced(long workOrderLineID, long workOrderID, int quantity) throws ServerArchipelException {
		// Both ids are passed, so the items of the line and of the whole work order match.
		clearFlag(workOrderLineID, workOrderID, quantity, 4);
	}

	/** A substitute was issued for quantity of the work order line's non-unique items with a substitute flag (automatic flag event 5): their flag goes. */
	public void updateNonUniqueItemFlagWhenSubstitute(long workOrderLineID, int quantity) throws ServerArchipelException {
		// With -1 as the work order id, only the line id can match, as long as no work order has
		// id -1.
		clearFlag(workOrderLineID, -1L, quantity, 5);
	}

	/** The number of the selection's non-unique items (of the wearer inventories of the criteria) that a rag in batch would rag. */
	public int getCountOfNonUniqueItemsToRag(obvatia.dto.scan.RagInBatchSelectionDTO sel) throws ServerArchipelException {
		// A wearer inventory condition in the criteria narrows the count; without one, -1 makes
		// the first test hold and no inventory narrows it.
		long wearerInventoryID = DbUtils.conditionLong(sel.getSelectionCriteria(), "wearerInventoryID", -1L);
		return (int) DbUtils.queryLong(0L, "select count(*) from NONUNIQUEITEM where (? = -1 or WEARERINVENTORY_ID = ?)", wearerInventoryID, wearerInventoryID);
	}

	/**
	 * Marks every item of each inventory charged for loss; a null list is skipped, and each
	 * element must be a persistent object or the cast fails.
	 */
	private void chargeForLoss(List<?> wearerInventories) throws ServerArchipelException {
		if (wearerInventories == null) {
			return;
		}
		for (Object wi : wearerInventories) {
			DbUtils.update("update NONUNIQUEITEM set CHARGEDFORLOSS = 'Y' where WEARERINVENTORY_ID = ?", ((obvatia.bl.PersistentObject) wi).getID());
		}
	}

	/** The non-unique items of the wearer inventories charged for loss (lost, and lost with replacement) are marked charged. */
	public void updateChargedForLoss(java.util.ArrayList<obvatia.bl.garment.WearerInventory> lossWearerInventories,
			java.util.ArrayList<obvatia.bl.garment.WearerInventory> lossWearerInventoriesR, java.util.Date invoiceDate) throws ServerArchipelException {
		// Both lists are marked the same way, and either may be null.
		chargeForLoss(lossWearerInventories);
		chargeForLoss(lossWearerInventoriesR);
	}

	/** As updateChargedForLoss, for the wearer inventories whose inventory was decreased. */
	public void updateChargedForLossDecreaseInv(java.util.ArrayList<obvatia.bl.garment.WearerInventory> wearerInventories, java.util.Date invoiceDate) throws ServerArchipelException {
		chargeForLoss(wearerInventories);
	}

	/** The invoice's customer does not charge loss: its non-unique items are not charged for loss. */
	public void updateNonUniqueChargedForLossWhenCustomerIsGarmentNotChargeLoss(obvatia.bl.billing.InvoiceHeader invoiceHeader) throws ServerArchipelException {
		// Only rows marked 'Y' are reset, across all inventories of the invoice's customer through
		// the same join as updateNonUniqueItemFlagForCustomerID; the invoice header must have a
		// customer.
		DbUtils.update("update NONUNIQUEITEM set CHARGEDFORLOSS = 'N' where CHARGEDFORLOSS = 'Y' and WEARERINVENTORY_ID in (select WI.WEARERINVENTORY_ID from WEARERINVENTORY WI,"
				+ " WEAREREMPLOYMENT WE, WEARER W where WI.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID and WE.WEARER_ID = W.WEARER_ID and W.CUSTOMER_ID = ?)",
				invoiceHeader.getCustomer().getID());
	}
}
