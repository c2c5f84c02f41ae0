/*
 * Maps work order lines to and from the WORKORDERLINE table and answers the lookups the garment
 * code needs about open lines, line modifications, stock reservations, pick lists and lines still
 * to invoice. The constructor builds the insert, update, load, delete and lock statements from one
 * column list. create and store both hand their statement to bindFields, which fills the columns
 * in that list's order, and loadInfo reads them back by the same positions. The finder methods
 * mostly fetch IDs with plain SQL and then rebuild full lines through loadAll, one load per ID.
 */
package obvatia.dal.garment;

import obvatia.bl.customer.Customer;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.PurchaseOrderLine;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.garment.WorkOrderLineModification;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.webx.WorkOrderLineRouteCheckInDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Persistence for the lines of the work orders (WORKORDERLINE), their modifications
 * (WORKORDERLINEMODIFICATION) and their stock reservations (WORKORDERLINERESERVATION).
 */
@Repository
public class PDWorkOrderLine extends PersistenceDelegate<WorkOrderLine> {

	/**
	 * Column order here drives three places at once: the insert and update text, the bind order in
	 * bindFields and the result positions read in loadInfo. Moving, adding or removing a column
	 * means changing all three in step; there are 21 columns, so SYSTEMUSER_ID is position 18 and
	 * CODEUNIQUELY position 21.
	 */
	private static final String FIELDS = "WORKORDER_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, FINISHINGMETHOD_ID, REASONCODE_ID, "
			+ "REQUESTEDGRADE_ID, PURCHASEORDERLINE_ID, OLDWEARERINVENTORY_ID, EMBLEMTEMPLATE_ID, QUANTITYORDERED, QUANTITYFILLED, "
			+ "QUANTITYCANCELLED, SALESITEM, SALESPRICE, COMPLETIONDATE, SALESEMPLOYEE1_ID, SALESEMPLOYEE2_ID, SYSTEMUSER_ID, TIMESTAMP, REPLACEOPTION, CODEUNIQUELY";

	/**
	 * The insert has 22 placeholders: the line ID plus the 21 columns. The update turns every
	 * comma of FIELDS into " = ?," and adds " = ?" after the last column, so "A, B" becomes "A =
	 * ?, B = ?", giving 21 set placeholders and the key as the 22nd.
	 */
	public PDWorkOrderLine() {
		CREATE = "insert into WORKORDERLINE (WORKORDERLINE_ID, " + FIELDS + ") values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		STORE = "update WORKORDERLINE set " + FIELDS.replace(",", " = ?,") + " = ? where WORKORDERLINE_ID = ?";
		LOAD = "select " + FIELDS + " from WORKORDERLINE where WORKORDERLINE_ID = ?";
		REMOVE = "delete from WORKORDERLINE where WORKORDERLINE_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from WORKORDERLINE where WORKORDERLINE_ID = ? for update";
	}

	@Override
	public long create(PreparedStatement stmt, WorkOrderLine po, long sysUserID) throws Exception {
		// The new ID is taken from the table's ID source on the current transaction's connection
		// before the insert. It is written back onto the object only after executeUpdate succeeds,
		// so a failed insert leaves the object without an ID.
		long id = getTableNextID(Transaction.getConnection(), "WORKORDERLINE");
		stmt.setLong(1, id);
		bindFields(stmt, 2, po, sysUserID);
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, WorkOrderLine po, long sysUserID) throws Exception {
		// bindFields starts at 1 and returns the next free index, 22, which is exactly the WHERE
		// placeholder for the key.
		stmt.setLong(bindFields(stmt, 1, po, sysUserID), po.getID());
		// Zero updated rows means no line has this ID. The error carries vendor code 1403, the
		// same code loadInfo uses for a missing row.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * Binds the 21 columns from index i onward and returns the index after the last one. From
	 * create it starts at 2 and returns 23; from store it starts at 1 and returns 22. Booleans are
	 * stored as "Y" or "N". The audit user is the caller's sysUserID, and the timestamp is the
	 * current clock rather than anything held on the object.
	 */
	private int bindFields(PreparedStatement stmt, int i, WorkOrderLine po, long sysUserID) throws SQLException {
		stmt.setObject(i++, DbUtils.idOf(po.getWorkOrder()));
		stmt.setObject(i++, DbUtils.idOf(po.getProduct()));
		stmt.setObject(i++, DbUtils.idOf(po.getSizeDefinition()));
		stmt.setObject(i++, DbUtils.idOf(po.getFinishingMethod()));
		stmt.setObject(i++, DbUtils.idOf(po.getReasonCode()));
		stmt.setObject(i++, DbUtils.idOf(po.getRequestedGrade()));
		stmt.setObject(i++, DbUtils.idOf(po.getPurchaseOrderLine()));
		stmt.setObject(i++, DbUtils.idOf(po.getOldWearerInventory()));
		stmt.setObject(i++, DbUtils.idOf(po.getEmblemTemplate()));
		stmt.setInt(i++, po.getQuantityOrdered());
		stmt.setInt(i++, po.getQuantityFilled());
		stmt.setInt(i++, po.getQuantityCancelled());
		stmt.setString(i++, po.isSalesItem() ? "Y" : "N");
		stmt.setDouble(i++, po.getSalesPrice());
		// A missing completion date is bound as a null timestamp; otherwise the Date is converted
		// with its millisecond value unchanged.
		stmt.setTimestamp(i++, po.getCompletionDate() == null ? null : new java.sql.Timestamp(po.getCompletionDate().getTime()));
		stmt.setObject(i++, DbUtils.idOf(po.getSalesEmployee1()));
		stmt.setObject(i++, DbUtils.idOf(po.getSalesEmployee2()));
		stmt.setLong(i++, sysUserID);
		stmt.setTimestamp(i++, new java.sql.Timestamp(System.currentTimeMillis()));
		stmt.setInt(i++, po.getReplaceOption());
		stmt.setString(i++, po.isCodeUniquely() ? "Y" : "N");
		return i;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, WorkOrderLine po) throws Exception {
		stmt.setLong(1, po.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			// An ID with no row fails with vendor code 1403 instead of leaving the object half
			// filled.
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			// getObject is checked first because JDBC getLong returns 0 for SQL NULL. Without the
			// check, an empty foreign key would come back as a reference with ID 0. Each reference
			// is created from its ID alone and is not loaded here.
			po.setWorkOrder(rs.getObject(1) == null ? null : new WorkOrder(rs.getLong(1)));
			po.setProduct(rs.getObject(2) == null ? null : new Product(rs.getLong(2)));
			po.setSizeDefinition(rs.getObject(3) == null ? null : new SizeDefinition(rs.getLong(3)));
			po.setFinishingMethod(rs.getObject(4) == null ? null : new FinishingMethod(rs.getLong(4)));
			po.setReasonCode(rs.getObject(5) == null ? null : new ReasonCode(rs.getLong(5)));
			po.setRequestedGrade(rs.getObject(6) == null ? null : new QualityGrade(rs.getLong(6)));
			po.setPurchaseOrderLine(rs.getObject(7) == null ? null : new PurchaseOrderLine(rs.getLong(7)));
			po.setOldWearerInventory(rs.getObject(8) == null ? null : new WearerInventory(rs.getLong(8)));
			po.setEmblemTemplate(rs.getObject(9) == null ? null : new EmblemTemplate(rs.getLong(9)));
			po.setQuantityOrdered(rs.getInt(10));
			po.setQuantityFilled(rs.getInt(11));
			po.setQuantityCancelled(rs.getInt(12));
			// Any value other than "Y", including NULL, reads as false.
			po.setSalesItem("Y".equals(rs.getString(13)));
			po.setSalesPrice(rs.getDouble(14));
			po.setCompletionDate(rs.getTimestamp(15));
			po.setSalesEmployee1(rs.getObject(16) == null ? null : new Employee(rs.getLong(16)));
			po.setSalesEmployee2(rs.getObject(17) == null ? null : new Employee(rs.getLong(17)));
			// Positions 18 and 19 (SYSTEMUSER_ID, TIMESTAMP) are selected but not copied onto the
			// line, so reading resumes at 20.
			po.setReplaceOption(rs.getInt(20));
			po.setCodeUniquely("Y".equals(rs.getString(21)));
		} finally {
			// The result set is closed even when the missing-row exception is thrown.
			DbUtils.close(rs);
		}
	}

	@Override
	public List<WorkOrderLine> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// Returns every line ordered by ID. Each one costs its own load query through loadAll.
		return loadAll(DbUtils.queryLongs("select WORKORDERLINE_ID from WORKORDERLINE order by WORKORDERLINE_ID"));
	}

	/**
	 * Loads each ID with a separate query through the inherited single-argument loadInfo, keeping
	 * the input order and any duplicate IDs.
	 */
	private List<WorkOrderLine> loadAll(List<Long> ids) throws ServerArchipelException {
		List<WorkOrderLine> result = new ArrayList<>();
		for (long id : ids) {
			WorkOrderLine wol = new WorkOrderLine(id);
			loadInfo(wol);
			result.add(wol);
		}
		return result;
	}

	/** The open lines (not all filled or cancelled) of the wearer employment for the product and size. */
	public ArrayList<Long> getOtstandingWorkOrderLineIDs(long wearerEmploymentID, long productID, long sizeID) throws ServerArchipelException {
		// nvl makes empty quantities count as 0. For example, ordered 5, filled 3, cancelled 2
		// gives 5 > 5, so the line is not open; with cancelled NULL it gives 5 > 3, so it is open.
		// The result is copied into a new ArrayList to match the declared return type.
		return new ArrayList<>(DbUtils.queryLongs("select wol.WORKORDERLINE_ID from WORKORDERLINE wol, WORKORDER wo "
				+ "where wo.WORKORDER_ID = wol.WORKORDER_ID and wo.WEAREREMPLOYMENT_LINK_ID = ? and wol.PRODUCT_LINK_ID = ? "
				+ "and wol.SIZEDEFINITION_LINK_ID = ? and nvl(wol.QUANTITYORDERED, 0) > nvl(wol.QUANTITYFILLED, 0) + nvl(wol.QUANTITYCANCELLED, 0)",
				wearerEmploymentID, productID, sizeID));
	}

	/** The modification of the line in the sequence slot, or null. */
	public WorkOrderLineModification getUniqueWorkOrderLineModification(long workOrderLineID, long sequenceNumber) throws ServerArchipelException {
		List<Object[]> rows = DbUtils.queryRows("select WORKORDERLINEMODIFICATION_ID, SEQUENCENUMBER from WORKORDERLINEMODIFICATION "
				+ "where WORKORDERLINE_ID = ? and SEQUENCENUMBER = ?", workOrderLineID, sequenceNumber);
		if (rows.isEmpty()) {
			return null;
		}
		// Only the first matching row is used if several modifications share the slot. Just the
		// ID, sequence and line reference are set; the MODIFICATION_ID column is not read.
		WorkOrderLineModification wolm = new WorkOrderLineModification(DbUtils.asLong(rows.get(0)[0]));
		// The narrowing cast to short wraps sequence numbers above 32767; for example, 40000
		// becomes -25536.
		wolm.setSequenceNumber((short) DbUtils.asLong(rows.get(0)[1]));
		wolm.setWorkOrderLine(new WorkOrderLine(workOrderLineID));
		return wolm;
	}

	/**
	 * Changes nothing when the line has no row for that sequence number.
	 * createWorkOrderLineModification is the method that adds one.
	 */
	public void updateWorkOrderLineModification(long workOrderLineID, long sequenceNumber, long modificationID) throws ServerArchipelException {
		DbUtils.update("update WORKORDERLINEMODIFICATION set MODIFICATION_ID = ? where WORKORDERLINE_ID = ? and SEQUENCENUMBER = ?",
				modificationID, workOrderLineID, sequenceNumber);
	}

	/**
	 * Inserts without checking the slot, so calling it twice for the same line and sequence gives
	 * two rows. getUniqueWorkOrderLineModification then returns only the first.
	 */
	public void createWorkOrderLineModification(long workOrderLineID, long sequenceNumber, long modificationID) throws ServerArchipelException {
		long id = getTableNextID("WORKORDERLINEMODIFICATION");
		DbUtils.update("insert into WORKORDERLINEMODIFICATION (WORKORDERLINEMODIFICATION_ID, WORKORDERLINE_ID, SEQUENCENUMBER, MODIFICATION_ID) "
				+ "values (?, ?, ?, ?)", id, workOrderLineID, sequenceNumber, modificationID);
	}

	/**
	 * The sales employee of the slot (1 or 2) that sold the product to the customer: the one of the
	 * customer's latest work order line for the product, or null.
	 */
	public Employee findSalesEmployee(long rentalQuantityAdjustmentID, long customerID, long productID, long sizeID, long finishingMethodID,
			int slot) throws ServerArchipelException {
		// The column name comes from one of two fixed literals. Any slot other than 2, such as 0
		// or 3, reads slot 1.
		String column = slot == 2 ? "SALESEMPLOYEE2_ID" : "SALESEMPLOYEE1_ID";
		// Filters on customer and product only, with the newest line ID first so the first row is
		// the latest line that has this slot filled. A fallback of -1, like any non-positive ID,
		// gives null.
		long id = DbUtils.queryLong(-1, "select wol." + column + " from WORKORDERLINE wol, WORKORDER wo where wo.WORKORDER_ID = wol.WORKORDER_ID "
				+ "and wo.CUSTOMER_LINK_ID = ? and wol.PRODUCT_LINK_ID = ? and wol." + column + " is not null order by wol.WORKORDERLINE_ID desc",
				customerID, productID);
		return id <= 0 ? null : new Employee(id);
	}

	/** Per reservation of the line: stock room location ID, quantity, grade ID, stock type and priority. */
	public List<List<Object>> getReservationsPerWorkOrderLine(long workOrderLineID, boolean billToCustomerRelated, long customerID,
			long productID, long sizeID) throws ServerArchipelException {
		List<List<Object>> result = new ArrayList<>();
		// The "? = 'N'" term switches the customer filter off when billToCustomerRelated is false,
		// and the customer ID is then ignored. Rows come back in reservation sequence order.
		for (Object[] row : DbUtils.queryRows("select srg.FIRSTLOCATION_ID, wolr.QUANTITY, srg.QUALITYGRADE_ID, wolr.STOCKTYPE, wolr.PRIORITY "
				+ "from WORKORDERLINERESERVATION wolr, STOCKRESERVATIONPERGRADE srg, STOCKDEFINITIONPERITEM sdi where srg.STOCKRESERVATIONPERGRADE_ID = "
				+ "wolr.STOCKRESERVATIONPERGRADE_ID and sdi.STOCKDEFINITIONPERITEM_ID = srg.STOCKDEFINITIONPERITEM_ID and wolr.WORKORDERLINE_ID = ? "
				+ "and sdi.PRODUCT_LINK_ID = ? and sdi.SIZEDEFINITION_LINK_ID = ? and (? = 'N' or sdi.CUSTOMER_LINK_ID = ?) order by wolr.SEQUENCENUMBER",
				workOrderLineID, productID, sizeID, billToCustomerRelated ? "Y" : "N", customerID)) {
			// Each row becomes a list in the selected column order: location, quantity, grade,
			// stock type, priority.
			List<Object> line = new ArrayList<>();
			for (Object value : row) {
				line.add(value);
			}
			result.add(line);
		}
		return result;
	}

	public boolean isPriorityFound(long workOrderLineID, int priorityID) throws ServerArchipelException {
		// True when at least one reservation of the line has exactly this priority.
		return DbUtils.queryLong(0, "select count(*) from WORKORDERLINERESERVATION where WORKORDERLINE_ID = ? and PRIORITY = ?",
				workOrderLineID, priorityID) > 0;
	}

	/** The highest priority (lowest number) of the line's reservations; 0 when it has none. */
	public int getHighestPriorityReserved(long workOrderLineID) throws ServerArchipelException {
		// The count fits an int cast only as long as priorities stay within int range.
		return (int) DbUtils.queryLong(0, "select min(PRIORITY) from WORKORDERLINERESERVATION where WORKORDERLINE_ID = ?", workOrderLineID);
	}

	public boolean existsWOsForPurchaseOrderHeaders(List<Long> pohIDs) throws ServerArchipelException {
		// A null or empty list returns false before any SQL is built, so no empty IN condition is
		// ever generated.
		if (pohIDs == null || pohIDs.isEmpty()) {
			return false;
		}
		// The helper builds the condition for as many placeholders as there are IDs, and the IDs
		// are bound in list order.
		return DbUtils.queryLong(0, "select count(*) from WORKORDERLINE wol, PURCHASEORDERLINE pol where pol.PURCHASEORDERLINE_ID = wol.PURCHASEORDERLINE_ID and "
				+ prepareConditionsForSqlInSplitted("pol.PURCHASEORDERHEADER_ID", pohIDs.size()), pohIDs.toArray()) > 0;
	}

	public List<Long> getWorkOrderIDsPerPurchaseOrderIDs(long poID) throws ServerArchipelException {
		// Takes a single purchase order header and returns each of its work orders once, in
		// ascending ID order.
		return DbUtils.queryLongs("select distinct wol.WORKORDER_ID from WORKORDERLINE wol, PURCHASEORDERLINE pol "
				+ "where pol.PURCHASEORDERLINE_ID = wol.PURCHASEORDERLINE_ID and pol.PURCHASEORDERHEADER_ID = ? order by 1", poID);
	}

	/** The IDs of the given work orders that have lines with stock in the stock room. */
	public List<Long> getWorkOrderIDsForReport(long stockRoomID, String languageCode, List<WorkOrder> worders) throws ServerArchipelException {
		List<Long> result = new ArrayList<>();
		// A null list gives an empty result without querying.
		if (worders == null) {
			return result;
		}
		// Runs one count query per work order and keeps the input order. A work order listed twice
		// is added twice.
		for (WorkOrder wo : worders) {
			if (DbUtils.queryLong(0, "select count(*) from WORKORDERLINE wol, STOCKDEFINITIONPERITEM sdi where wol.WORKORDER_ID = ? "
					+ "and sdi.PRODUCT_LINK_ID = wol.PRODUCT_LINK_ID and sdi.STOCKROOM_ID = ?", wo.getID(), stockRoomID) > 0) {
				result.add(wo.getID());
			}
		}
		return result;
	}

	/** The sales lines of the given sales notes (work orders) of the customer, not invoiced yet. */
	public List<WorkOrderLine> getLinesToInvoiceForSalesCreditNotes(BusinessUnit bu, Customer customer, List<WorkOrder> workOrders,
			boolean withEmblems) throws ServerArchipelException {
		List<Long> ids = new ArrayList<>();
		// IDs are gathered one work order at a time, so the lines come back grouped in the order
		// of the given list. A null list loads nothing.
		if (workOrders != null) {
			for (WorkOrder wo : workOrders) {
				// An INVOICED value of NULL counts as not invoiced.
				ids.addAll(DbUtils.queryLongs("select WORKORDERLINE_ID from WORKORDERLINE where WORKORDER_ID = ? and SALESITEM = 'Y' "
						+ "and nvl(INVOICED, 'N') = 'N' order by WORKORDERLINE_ID", wo.getID()));
			}
		}
		return loadLinesWithOrder(ids);
	}

	/** The sales lines of the customer's work orders delivered on the route, not invoiced yet. */
	public List<WorkOrderLine> getLinesToInvoiceForSalesCreditNotes(BusinessUnit bu, Customer customer, long routeID, boolean onlyCredits,
			boolean withEmblems, boolean checkRoute, boolean fromProcess) throws ServerArchipelException {
		// customer must not be null. When checkRoute is false, "? = 'N'" is true and the route
		// filter is skipped.
		return loadLinesWithOrder(DbUtils.queryLongs("select wol.WORKORDERLINE_ID from WORKORDERLINE wol, WORKORDER wo where wo.WORKORDER_ID = wol.WORKORDER_ID "
				+ "and wo.CUSTOMER_LINK_ID = ? and wol.SALESITEM = 'Y' and nvl(wol.INVOICED, 'N') = 'N' "
				+ "and (? = 'N' or wo.STOP_ID in (select s.STOP_ID from STOP s, ROUTECONTROL rc where rc.ROUTECONTROL_ID = s.ROUTECONTROL_ID and rc.ROUTE_ID = ?)) order by wol.WORKORDERLINE_ID", customer.getID(), checkRoute ? "Y" : "N", routeID));
	}

	/** The sales lines of the customer's work orders completed since the start date (those delivered on the delivery notes, when given). */
	public List<WorkOrderLine> getLinesToInvoiceForSalesOrder(BusinessUnit bu, Customer customer, List<Long> deliveryNotesIDs, boolean withEmblems,
			Date startDate, boolean fromProcess) throws ServerArchipelException {
		// A null start date is bound as timestamp 0, so every completion date passes. Lines with
		// no completion date always pass regardless of the start date.
		List<Long> ids = DbUtils.queryLongs("select wol.WORKORDERLINE_ID from WORKORDERLINE wol, WORKORDER wo where wo.WORKORDER_ID = wol.WORKORDER_ID "
				+ "and wo.CUSTOMER_LINK_ID = ? and wol.SALESITEM = 'Y' and nvl(wol.INVOICED, 'N') = 'N' "
				+ "and (wol.COMPLETIONDATE is null or wol.COMPLETIONDATE >= ?) order by wol.WORKORDERLINE_ID",
				customer.getID(), startDate == null ? new java.sql.Timestamp(0) : startDate);
		if (deliveryNotesIDs != null) {
			// retainAll keeps only the lines whose work order has one of the packing notes, and it
			// preserves the customer query's ID order.
			ids.retainAll(DbUtils.queryLongs("select wol.WORKORDERLINE_ID from WORKORDERLINE wol, PACKINGNOTE pn where pn.WORKORDER_ID = wol.WORKORDER_ID and "
					+ prepareConditionsForSqlInSplitted("pn.PACKINGNOTE_ID", deliveryNotesIDs.size()), deliveryNotesIDs.toArray()));
		}
		return loadLinesWithOrder(ids);
	}

	/**
	 * loadInfo gives each line a WorkOrder holding only its ID, so this step fills it. Two lines
	 * on the same work order get two separate WorkOrder objects, each loaded on its own.
	 */
	private List<WorkOrderLine> loadLinesWithOrder(List<Long> ids) throws ServerArchipelException {
		List<WorkOrderLine> lines = loadAll(ids);
		for (WorkOrderLine wol : lines) {
			if (wol.getWorkOrder() != null) {
				genericLoadInfo(wol.getWorkOrder());
			}
		}
		return lines;
	}

	/** The open work order lines of the route's customers, for the web orders tab. */
	public List<WorkOrderLineRouteCheckInDTO> getWorkOrderLinesForWebOrdersTab(long routeID, SelectionCriteria conditions, String routeCode,
			long plantID) throws ServerArchipelException {
		List<WorkOrderLineRouteCheckInDTO> result = new ArrayList<>();
		// Uses the same open-line rule as getOtstandingWorkOrderLineIDs, limited to work orders
		// whose stop belongs to a route control of the route.
		for (Object[] row : DbUtils.queryRows("select wol.WORKORDERLINE_ID, wo.WORKORDERNUMBER, wol.QUANTITYORDERED, wol.QUANTITYFILLED "
				+ "from WORKORDERLINE wol, WORKORDER wo where wo.WORKORDER_ID = wol.WORKORDER_ID and wo.STOP_ID in (select s.STOP_ID from STOP s, ROUTECONTROL rc where rc.ROUTECONTROL_ID = s.ROUTECONTROL_ID and rc.ROUTE_ID = ?) "
				+ "and nvl(wol.QUANTITYORDERED, 0) > nvl(wol.QUANTITYFILLED, 0) + nvl(wol.QUANTITYCANCELLED, 0) order by wol.WORKORDERLINE_ID", routeID)) {
			WorkOrderLineRouteCheckInDTO dto = new WorkOrderLineRouteCheckInDTO();
			dto.setWorkOrderLineID(DbUtils.asLong(row[0]));
			// The work order number is read as a long and the quantities are narrowed to int.
			dto.setWorkOrderNumber(DbUtils.asLong(row[1]));
			dto.setQuantityOrdered((int) DbUtils.asLong(row[2]));
			dto.setQuantityFilled((int) DbUtils.asLong(row[3]));
			// Every DTO gets the caller's route code as given; it is not read from the database.
			dto.setRouteCode(routeCode);
			result.add(dto);
		}
		return result;
	}

	/** The open replacement line made for the old wearer inventory, or null. */
	public WorkOrderLine getWorkOrderLineBasedOnOldWearerInventory(long wearerInventoryID) throws ServerArchipelException {
		// max picks the newest open line when several were made for the same old inventory. With
		// none, the -1 fallback, like any non-positive ID, gives null.
		long id = DbUtils.queryLong(-1, "select max(WORKORDERLINE_ID) from WORKORDERLINE where OLDWEARERINVENTORY_ID = ? "
				+ "and nvl(QUANTITYORDERED, 0) > nvl(QUANTITYFILLED, 0) + nvl(QUANTITYCANCELLED, 0)", wearerInventoryID);
		if (id <= 0) {
			return null;
		}
		WorkOrderLine wol = new WorkOrderLine(id);
		loadInfo(wol);
		return wol;
	}

	/** Whether the line is on a pick list with one of the statuses. */
	public boolean isWorkOrderLineLinkedToPickList(long workOrderLineID, List<Integer> possibleStatuses) throws ServerArchipelException {
		List<Object> params = new ArrayList<>();
		params.add(workOrderLineID);
		String sql = "select count(*) from PICKLISTLINEORIGIN plo, PICKLIST pl where pl.PICKLIST_ID = plo.PICKLIST_ID and plo.WORKORDERLINE_ID = ?";
		// A null or empty status list adds no status condition, so a pick list with any status
		// counts.
		if (possibleStatuses != null && !possibleStatuses.isEmpty()) {
			sql += " and " + prepareConditionsForSqlInSplitted("pl.STATUS", possibleStatuses.size());
			// Parameters are bound in SQL order: first the line ID, then the statuses.
			params.addAll(possibleStatuses);
		}
		return DbUtils.queryLong(0, sql, params.toArray()) > 0;
	}

	public long getParentWOID(long workOrderLineID) throws ServerArchipelException {
		// Returns -1 when no line has this ID.
		return DbUtils.queryLong(-1, "select WORKORDER_ID from WORKORDERLINE where WORKORDERLINE_ID = ?", workOrderLineID);
	}
}
