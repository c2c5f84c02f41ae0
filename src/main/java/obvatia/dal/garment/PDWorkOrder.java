/*
 * Reads and writes work orders in WORKORDER and answers the queries that issues, stops, route
 * controls, invoicing and stock reservations need about them. Create, store and the loads go
 * through PersistenceDelegate with statements built in the constructor; bindFields and read follow
 * the column order of FIELDS, and create also inserts the lines, emblems and modifications that
 * come with a new order. Most other methods run one SQL statement through DbUtils and look up the
 * closed statuses "30" and "40" in appServerCache with the session's locale, so they need
 * appServerCache and those status codes to be present.
 */
package obvatia.dal.garment;

import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.garment.WorkOrderLineEmblem;
import obvatia.bl.garment.WorkOrderLineModification;
import obvatia.dto.DTONumber;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.AppServerCache;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Locale;

import org.springframework.stereotype.Repository;

/**
 * Persistence for the work orders (mounting and sales orders) of table WORKORDER; the lines are in
 * WORKORDERLINE (PDWorkOrderLine). Statuses are of status type "WO" ("30" and "40" are closed).
 */
@Repository
public class PDWorkOrder extends PersistenceDelegate<WorkOrder> {

	/**
	 * This order is the parameter order of CREATE and the column order that read uses;
	 * WORKORDER_ID comes first and the other 21 follow bindFields.
	 */
	private static final String FIELDS = "WORKORDER_ID, WORKORDERNUMBER, BUSINESSUNIT_ID, CUSTOMER_LINK_ID, WEAREREMPLOYMENT_LINK_ID, "
			+ "STATUS_ID, REASONCODE_ID, NEEDEDDATE, EXPECTEDCOMPLETEDATE, COMPLETIONDATE, SYSTEMUSER_ID, TIMESTAMP, STOP_ID, ROUTECONTROL_ID, STOPNUMBER, ORIGIN, PROCESSINGSTOCKROOM_ID, "
			+ "DISTRIBUTIONPOINT_ID, REFERENCENUMBER, INVOICEBUSINESSUNIT_ID, DELIVERFROM, REMARK";
	/** The code of the status, read by the loads: "15" is picked (PDWearer's workOrderPickedStatusID). */
	private static final String STATUS_CODE = ", (select S.CODE from STATUS S where S.STATUS_ID = WORKORDER.STATUS_ID)";

	private AppServerCache appServerCache;

	public PDWorkOrder() {
		// The 22 matches the number of FIELDS columns; adding a column means changing this count,
		// STORE, bindFields and read together.
		CREATE = "insert into WORKORDER (" + FIELDS + ") values (" + getParams(22) + ")";
		STORE = "update WORKORDER set WORKORDERNUMBER = ?, BUSINESSUNIT_ID = ?, CUSTOMER_LINK_ID = ?, WEAREREMPLOYMENT_LINK_ID = ?, "
				+ "STATUS_ID = ?, REASONCODE_ID = ?, NEEDEDDATE = ?, EXPECTEDCOMPLETEDATE = ?, COMPLETIONDATE = ?, "
				+ "SYSTEMUSER_ID = ?, TIMESTAMP = ?, STOP_ID = ?, ROUTECONTROL_ID = ?, STOPNUMBER = ?, ORIGIN = ?, PROCESSINGSTOCKROOM_ID = ?, "
				+ "DISTRIBUTIONPOINT_ID = ?, REFERENCENUMBER = ?, INVOICEBUSINESSUNIT_ID = ?, DELIVERFROM = ?, REMARK = ? where WORKORDER_ID = ?";
		// STATUS_CODE adds the status code as column 23, after the 22 FIELDS columns, for read's
		// picked check.
		LOAD = "select " + FIELDS + STATUS_CODE + " from WORKORDER where WORKORDER_ID = ?";
		// for update locks the row until the transaction ends, while reading who last wrote it and
		// when.
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from WORKORDER where WORKORDER_ID = ? for update";
		REMOVE = "delete from WORKORDER where WORKORDER_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, WorkOrder po, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "WORKORDER");
		// -999: the order gets the next number (GenerateMountingOrder and the sales notes leave it to the create)
		if (po.getWorkOrderNumber() == -999) {
			// nvl turns an empty table into 1, and a highest number of 4711 gives 4712; the number
			// is taken across all business units.
			po.setWorkOrderNumber(DbUtils.queryLong(1, "select nvl(max(WORKORDERNUMBER), 0) + 1 from WORKORDER"));
		}
		stmt.setLong(1, id);
		bindFields(stmt, 2, po, sysUserID);
		stmt.executeUpdate();
		// The ID is set before the lines are created, so lines that point to this order through
		// setWorkOrder see its ID.
		po.setID(id);
		// the lines made with the order (a sales note's, the DW import's), with their emblems and modifications
		if (po.getAllWorkOrderLines() != null) {
			for (WorkOrderLine wol : po.getAllWorkOrderLines()) {
				wol.setWorkOrder(po);
				obvatia.bl.Main.getBean(PDWorkOrderLine.class).create(wol);
				if (wol.getAllEmblems() != null) {
					for (WorkOrderLineEmblem wole : wol.getAllEmblems()) {
						wole.setWorkOrderLine(wol);
						obvatia.bl.Main.getBean(PDWorkOrderLineEmblem.class).create(wole);
					}
				}
				if (wol.getAllWorkOrderLineModification() != null) {
					for (WorkOrderLineModification wolm : wol.getAllWorkOrderLineModification()) {
						// Uses wol.getID(), so it relies on the line's create above having given
						// the line its ID.
						obvatia.bl.Main.getBean(PDWorkOrderLine.class).createWorkOrderLineModification(wol.getID(), wolm.getSequenceNumber(), wolm.getID());
					}
				}
			}
		}
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, WorkOrder po, long sysUserID) throws Exception {
		// bindFields fills indexes 1 to 21 and returns 22, the index of the WHERE WORKORDER_ID.
		int index = bindFields(stmt, 1, po, sysUserID);
		stmt.setLong(index, po.getID());
		// Zero rows means the order is gone; it becomes an SQLException with vendor code 1403.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private int bindFields(PreparedStatement stmt, int index, WorkOrder po, long sysUserID) throws SQLException {
		// The number is written as it is; only create replaces -999, so a store would write -999
		// itself.
		stmt.setLong(index++, po.getWorkOrderNumber());
		setId(stmt, index++, po.getBusinessUnit() == null ? 0 : po.getBusinessUnit().getID());
		setId(stmt, index++, po.getCustomer() == null ? 0 : po.getCustomer().getID());
		setId(stmt, index++, po.getWearerEmployment() == null ? 0 : po.getWearerEmployment().getID());
		// Missing references, and IDs of 0 or less, go through setId and are written as NULL.
		setId(stmt, index++, po.getStatus() == null ? 0 : po.getStatus().getID());
		setId(stmt, index++, po.getReasonCode() == null ? 0 : po.getReasonCode().getID());
		stmt.setDate(index++, toSqlDate(po.getNeededDate()));
		stmt.setDate(index++, toSqlDate(po.getExpectedCompleteDate()));
		stmt.setDate(index++, toSqlDate(po.getCompletionDate()));
		// The writer and the time always come from this call, not from the object, so every create
		// and store restamps them.
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		setId(stmt, index++, po.getStop() == null ? 0 : po.getStop().getID());
		setId(stmt, index++, po.getRouteControl() == null ? 0 : po.getRouteControl().getID());
		// setObject with Types.INTEGER writes a null stop number as NULL.
		stmt.setObject(index++, po.getStopNumber(), Types.INTEGER);
		stmt.setInt(index++, po.getOrigin());
		setId(stmt, index++, po.getProcessingStockRoom() == null ? 0 : po.getProcessingStockRoom().getID());
		setId(stmt, index++, po.getDistributionPoint() == null ? 0 : po.getDistributionPoint().getID());
		stmt.setString(index++, po.getReferenceNumber());
		setId(stmt, index++, po.getInvoiceBusinessUnit() == null ? 0 : po.getInvoiceBusinessUnit().getID());
		stmt.setLong(index++, po.getDeliverFrom());
		stmt.setString(index++, po.getRemark());
		return index;
	}

	private static void setId(PreparedStatement stmt, int index, long id) throws SQLException {
		if (id <= 0) {
			stmt.setNull(index, Types.NUMERIC);
		} else {
			stmt.setLong(index, id);
		}
	}

	private static Date toSqlDate(java.util.Date date) {
		// Keeps the milliseconds of the java.util.Date in a java.sql.Date; null stays null.
		return date == null ? null : new Date(date.getTime());
	}

	@Override
	public void loadInfo(PreparedStatement stmt, WorkOrder po) throws Exception {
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
		// the bill-to customer and master account (itself without them) of the order's customer, which the issue's checks of an item compare
		for (Object[] row : DbUtils.queryRows("select nvl(DEBTOR_ID, CUSTOMER_ID), nvl(MASTERACCOUNT_ID, CUSTOMER_ID) from CUSTOMER where CUSTOMER_ID = ?", DbUtils.idOf(po.getCustomer()))) {
			po.getCustomer().setDebtor(new obvatia.bl.customer.Debtor(DbUtils.asLong(row[0])));
			po.getCustomer().setMasterAccount(new obvatia.bl.customer.MasterAccount(DbUtils.asLong(row[1])));
		}
	}

	/**
	 * Reads by position in FIELDS order, then STATUS_CODE at 23; getLong returns 0 for NULL
	 * foreign keys, which become null references.
	 */
	private void read(ResultSet rs, WorkOrder po) throws SQLException {
		po.setID(rs.getLong(1));
		po.setWorkOrderNumber(rs.getLong(2));
		long id = rs.getLong(3);
		po.setBusinessUnit(id == 0 ? null : new BusinessUnit(id));
		id = rs.getLong(4);
		po.setCustomer(id == 0 ? null : new Customer(id));
		id = rs.getLong(5);
		po.setWearerEmployment(id == 0 ? null : new WearerEmployment(id));
		id = rs.getLong(6);
		po.setStatus(id == 0 ? null : new Status(id));
		id = rs.getLong(7);
		po.setReasonCode(id == 0 ? null : new ReasonCode(id));
		po.setNeededDate(rs.getDate(8));
		po.setExpectedCompleteDate(rs.getDate(9));
		po.setCompletionDate(rs.getDate(10));
		po.setSystemUserID(rs.getLong(11));
		po.setTimestamp(rs.getTimestamp(12));
		id = rs.getLong(13);
		po.setStop(id == 0 ? null : new Stop(id));
		id = rs.getLong(14);
		po.setRouteControl(id == 0 ? null : new RouteControl(id));
		// getInt returns 0 for NULL, so wasNull is what tells an empty stop number from stop
		// number 0.
		int stopNumber = rs.getInt(15);
		po.setStopNumber(rs.wasNull() ? null : stopNumber);
		po.setOrigin(rs.getInt(16));
		id = rs.getLong(17);
		po.setProcessingStockRoom(id == 0 ? null : new StockRoom(id));
		id = rs.getLong(18);
		po.setDistributionPoint(id == 0 ? null : new DistributionPoint(id));
		po.setReferenceNumber(rs.getString(19));
		id = rs.getLong(20);
		po.setInvoiceBusinessUnit(id == 0 ? null : new BusinessUnit(id));
		po.setDeliverFrom(rs.getLong(21));
		po.setRemark(rs.getString(22));
		// Only status code "15" marks the order as picked; a NULL status gives a null code and so
		// false.
		po.setWorkOrderPicked("15".equals(rs.getString(23)));
	}

	@Override
	public List<WorkOrder> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		List<WorkOrder> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// One query reads every order, but unlike loadInfo it does not fill the customer's
			// debtor and master account.
			stmt = Transaction.getConnection().prepareStatement("select " + FIELDS + STATUS_CODE + " from WORKORDER order by WORKORDERNUMBER, WORKORDER_ID");
			rs = stmt.executeQuery();
			while (rs.next()) {
				WorkOrder wo = new WorkOrder();
				read(rs, wo);
				result.add(wo);
			}
		} catch (Exception e) {
			// Failures of the query or of the reads go to ExceptionHandlerServer.handle.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * Plant job 76. Nothing in the program shows more of this job than its name: the plainest
	 * version recomputes, for the open work orders of the plant's business units, the expected
	 * completion date as the latest expected date of their lines (lines still at the max date are
	 * left out), as the purchase order confirmation does for its work orders.
	 */
	public void checkMountOrderAvailability(PlantProcess plantProcess) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			// Status IDs are looked up with the session's locale, or with the JVM default when
			// there is no session.
			Locale locale = getSession() == null ? Locale.getDefault() : getSession().getLocale();
			// The subquery takes the latest line date other than the max date from
			// ABSDateUtils.getABSMaxDate. The exists clause keeps only orders with at least one
			// such line, so the new value is never NULL. Lines on day 3, day 10 and the max date
			// give day 10.
			stmt = Transaction.getConnection().prepareStatement("update WORKORDER WO set WO.EXPECTEDCOMPLETEDATE = "
					+ "(select max(WOL.EXPECTEDDATE) from WORKORDERLINE WOL where WOL.EXPECTEDDATE <> ? and WOL.WORKORDER_ID = WO.WORKORDER_ID), "
					+ "WO.SYSTEMUSER_ID = ?, WO.TIMESTAMP = ? "
					+ "where WO.BUSINESSUNIT_ID in (select BU.BUSINESSUNIT_ID from BUSINESSUNIT BU where BU.PLANT_ID = ?) "
					+ "and WO.STATUS_ID not in (?, ?) "
					+ "and exists (select 1 from WORKORDERLINE WOL where WOL.EXPECTEDDATE <> ? and WOL.WORKORDER_ID = WO.WORKORDER_ID)");
			// Parameters follow the placeholders in order: max date, user, time, plant, the two
			// closed statuses, then the max date again.
			int index = 1;
			stmt.setDate(index++, obvatia.util.ABSDateUtils.getABSMaxDate());
			stmt.setLong(index++, getSysUserID());
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index++, plantProcess.getPlant().getID());
			stmt.setLong(index++, appServerCache.getStatusID("WO", "30", locale));
			stmt.setLong(index++, appServerCache.getStatusID("WO", "40", locale));
			stmt.setDate(index, obvatia.util.ABSDateUtils.getABSMaxDate());
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * The numbers of the not completed work orders (status other than "30" and "40") of the wearer
	 * employment that have a line of the product, size and finishing method.
	 */
	public List<Long> existsNotCompletedWorkOrders(long wearerEmploymentID, long productID, long sizeDefinitionID,
			long finishingMethodID) throws ServerArchipelException {
		List<Long> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			Locale locale = getSession() == null ? Locale.getDefault() : getSession().getLocale();
			// distinct lists an order once even when several of its lines match; the plain not in
			// here skips orders whose STATUS_ID is NULL, unlike the OPEN filter further down.
			stmt = Transaction.getConnection().prepareStatement("select distinct WO.WORKORDERNUMBER from WORKORDER WO "
					+ "join WORKORDERLINE WOL on WOL.WORKORDER_ID = WO.WORKORDER_ID "
					+ "where WO.WEAREREMPLOYMENT_LINK_ID = ? and WOL.PRODUCT_LINK_ID = ? and WOL.SIZEDEFINITION_LINK_ID = ? "
					+ "and WOL.FINISHINGMETHOD_ID = ? and WO.STATUS_ID not in (?, ?) order by WO.WORKORDERNUMBER");
			stmt.setLong(1, wearerEmploymentID);
			stmt.setLong(2, productID);
			stmt.setLong(3, sizeDefinitionID);
			stmt.setLong(4, finishingMethodID);
			stmt.setLong(5, appServerCache.getStatusID("WO", "30", locale));
			stmt.setLong(6, appServerCache.getStatusID("WO", "40", locale));
			rs = stmt.executeQuery();
			while (rs.next()) {
				result.add(rs.getLong(1));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/** The work orders of the cancelled stop lose their stop. */
	public void updateWorkOrdersForCancelStop(long stopID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(
					"update WORKORDER set STOP_ID = null, SYSTEMUSER_ID = ?, TIMESTAMP = ? where STOP_ID = ?");
			stmt.setLong(1, getSysUserID());
			stmt.setTimestamp(2, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(3, stopID);
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Runs one update per stop; an empty list does nothing.
	 */
	public void updateWorkOrdersForCancelStop(List<Stop> stops) throws ServerArchipelException {
		for (Stop stop : stops) {
			updateWorkOrdersForCancelStop(stop.getID());
		}
	}
	/** The status IDs of the closed work orders ("30" completed, "40" cancelled). */
	private long statusID(String code) throws ServerArchipelException {
		// updateWorkOrderStatus also uses this for "20"; any code of status type "WO" can be
		// looked up this way.
		Locale locale = getSession() == null ? Locale.getDefault() : getSession().getLocale();
		return appServerCache.getStatusID("WO", code, locale);
	}

	/**
	 * coalesce counts orders with no status as open, since NULL not in (...) is never true.
	 * Callers pass the IDs of "30" and "40" as the last two parameters, after all the others.
	 */
	private static final String OPEN = " and coalesce(WO.STATUS_ID, -1) not in (?, ?)";

	private WorkOrder loaded(long workOrderID) throws ServerArchipelException {
		// Builds an order with only the ID and fills it through loadInfo, one query per call.
		WorkOrder wo = new WorkOrder(workOrderID);
		loadInfo(wo);
		return wo;
	}

	/** The ID of the work order with the number in the business unit, or -1. */
	public long findWOByNumberAndBusinessUnit(long workOrderNumber, long businessUnitID) throws ServerArchipelException {
		// max gives one ID when the number repeats within the business unit.
		return DbUtils.queryLong(-1L, "select max(WORKORDER_ID) from WORKORDER where WORKORDERNUMBER = ? and BUSINESSUNIT_ID = ?", workOrderNumber, businessUnitID);
	}

	/** Loads the work order with its lines, for an issue. */
	public void loadDetailsForIssue(WorkOrder wo) throws ServerArchipelException {
		loadInfo(wo);
		if (wo.getStatus() != null) {
			// Loads the status row itself, not only its ID.
			obvatia.bl.Main.getBean(obvatia.dal.delivery.PDStatus.class).loadInfo(wo.getStatus());
		}
		ArrayList<WorkOrderLine> lines = new ArrayList<>();
		// Lines are loaded one query each, in ID order, and each points back to this same
		// instance.
		for (long id : DbUtils.queryLongs("select WORKORDERLINE_ID from WORKORDERLINE where WORKORDER_ID = ? order by WORKORDERLINE_ID", wo.getID())) {
			WorkOrderLine line = new WorkOrderLine(id);
			obvatia.bl.Main.getBean(PDWorkOrderLine.class).loadInfo(line);
			line.setWorkOrder(wo);
			lines.add(line);
		}
		wo.setAllWorkOrderLines(lines);
	}

	/** The work order of a push order, loaded. */
	public WorkOrder getWorkOrderForPushOrder(long workOrderID) throws ServerArchipelException {
		return loaded(workOrderID);
	}

	/** The reason code (with its inventory trigger), activate-replacement flag and start-rent setting of the work order, or null. */
	public WorkOrder getMinimumInfoForReplacement(long workOrderID) throws ServerArchipelException {
		// The left join keeps the row when the order has no reason code; then row[0] is NULL and
		// no ReasonCode is set, while the flag and start-rent values are still read.
		List<Object[]> rows = DbUtils.queryRows("select WO.REASONCODE_ID, RC.INVENTORYTRIGGER, WO.ACTIVATEREPLACEMENTFLAG, WO.STARTRENTFROM from WORKORDER WO"
				+ " left outer join REASONCODE RC on RC.REASONCODE_ID = WO.REASONCODE_ID where WO.WORKORDER_ID = ?", workOrderID);
		if (rows.isEmpty()) {
			return null;
		}
		Object[] row = rows.get(0);
		WorkOrder wo = new WorkOrder(workOrderID);
		if (row[0] != null) {
			ReasonCode rc = new ReasonCode(DbUtils.asLong(row[0]));
			rc.setInventoryTrigger((int) DbUtils.asLong(row[1]));
			wo.setReasonCode(rc);
		}
		wo.setActivateReplacementFlag((int) DbUtils.asLong(row[2]));
		wo.setStartRentFrom((int) DbUtils.asLong(row[3]));
		return wo;
	}

	/** The activate-replacement flag of the open work order that replaces the wearer inventory (a line names it as old one), or 0. */
	public int getWorkOrderActivateReplacementFlagValue(long oldWearerInventoryID) throws ServerArchipelException {
		// When several open orders replace the item, max returns the highest flag.
		return (int) DbUtils.queryLong(0L, "select max(WO.ACTIVATEREPLACEMENTFLAG) from WORKORDER WO, WORKORDERLINE WOL where WOL.WORKORDER_ID = WO.WORKORDER_ID"
				+ " and WOL.OLDWEARERINVENTORY_ID = ?" + OPEN, oldWearerInventoryID, statusID("30"), statusID("40"));
	}

	/** Whether an open work order has a line of the wearer inventory's employment, product, size and finishing method. */
	public boolean existsWorkOrderLine(WearerInventory wi) throws ServerArchipelException {
		// A missing finishing method is bound as 0 twice, so (? = 0 or ...) matches any finishing
		// method; a missing size is bound as 0 and matches only lines with size 0. The employment
		// and the product must not be null.
		return DbUtils.queryLong(0L, "select count(*) from WORKORDER WO, WORKORDERLINE WOL where WOL.WORKORDER_ID = WO.WORKORDER_ID and WO.WEAREREMPLOYMENT_LINK_ID = ?"
				+ " and WOL.PRODUCT_LINK_ID = ? and WOL.SIZEDEFINITION_LINK_ID = ? and (? = 0 or WOL.FINISHINGMETHOD_ID = ?)" + OPEN,
				wi.getWearerEmployment().getID(), wi.getProduct().getID(), wi.getSizeDefinition() == null ? 0L : wi.getSizeDefinition().getID(),
				wi.getFinishingMethod() == null ? 0L : wi.getFinishingMethod().getID(), wi.getFinishingMethod() == null ? 0L : wi.getFinishingMethod().getID(),
				statusID("30"), statusID("40")) > 0;
	}

	/** The open lines of the destination employment's product, size and finishing method, to which moved unique items can be linked. */
	public List<WorkOrderLine> getAllWorkOrdersForMoveUniqueItems(long wearerEmploymentID, long productID, long sizeDefinitionID, long finishingMethodID)
			throws ServerArchipelException {
		List<WorkOrderLine> lines = new ArrayList<>();
		// A line is outstanding while filled plus cancelled is below ordered: ordered 5, filled 3,
		// cancelled 1 gives 4 < 5 and is kept; filled 4 gives 5 and is left out.
		for (Object[] row : DbUtils.queryRows("select WOL.WORKORDERLINE_ID, WO.WORKORDER_ID from WORKORDER WO, WORKORDERLINE WOL where WOL.WORKORDER_ID = WO.WORKORDER_ID"
				+ " and WO.WEAREREMPLOYMENT_LINK_ID = ? and WOL.PRODUCT_LINK_ID = ? and WOL.SIZEDEFINITION_LINK_ID = ? and WOL.FINISHINGMETHOD_ID = ?"
				+ " and coalesce(WOL.QUANTITYFILLED, 0) + coalesce(WOL.QUANTITYCANCELLED, 0) < coalesce(WOL.QUANTITYORDERED, 0)" + OPEN
				+ " order by WO.WORKORDERNUMBER", wearerEmploymentID, productID, sizeDefinitionID, finishingMethodID, statusID("30"), statusID("40"))) {
			// Only IDs are set on the line and its order; nothing else is loaded.
			WorkOrderLine line = new WorkOrderLine(DbUtils.asLong(row[0]));
			line.setWorkOrder(new WorkOrder(DbUtils.asLong(row[1])));
			lines.add(line);
		}
		return lines;
	}

	/** The IDs of the open work orders of the distribution point. */
	public List<Long> getOutstandingWorkOrdersForDistributionPoint(long distributionPointID) throws ServerArchipelException {
		// The results are sorted by work order number, and the two status IDs fill the OPEN
		// placeholders.
		return DbUtils.queryLongs("select WO.WORKORDER_ID from WORKORDER WO where WO.DISTRIBUTIONPOINT_ID = ?" + OPEN + " order by WO.WORKORDERNUMBER",
				distributionPointID, statusID("30"), statusID("40"));
	}

	/**
	 * Sets the status from the lines: completed ("30") when every line is filled or cancelled, in
	 * process ("20") when something has been filled; the new status ID.
	 */
	public long updateWorkOrderStatus(long workOrderID) throws ServerArchipelException {
		// For the order, this counts the lines, the lines whose filled plus cancelled reaches
		// ordered, and the total filled.
		List<Object[]> rows = DbUtils.queryRows("select count(*), sum(case when coalesce(QUANTITYFILLED, 0) + coalesce(QUANTITYCANCELLED, 0) >= coalesce(QUANTITYORDERED, 0)"
				+ " then 1 else 0 end), sum(coalesce(QUANTITYFILLED, 0)) from WORKORDERLINE where WORKORDER_ID = ?", workOrderID);
		// This value is returned unchanged when neither rule below applies; -1L is queryLong's
		// default.
		long statusID = DbUtils.queryLong(-1L, "select STATUS_ID from WORKORDER where WORKORDER_ID = ?", workOrderID);
		Object[] r = rows.isEmpty() ? new Object[] { 0L, 0L, 0L } : rows.get(0);
		// Completed is checked first and needs at least one line: 3 lines all done give "30" with
		// today's completion date; 3 lines with 1 done but 2 pieces filled give "20"; with nothing
		// filled the status stays as it was. Because of >=, an over-filled line counts as done.
		if (DbUtils.asLong(r[0]) > 0 && DbUtils.asLong(r[0]) == DbUtils.asLong(r[1])) {
			statusID = statusID("30");
			DbUtils.update("update WORKORDER set STATUS_ID = ?, COMPLETIONDATE = ?, TIMESTAMP = ? where WORKORDER_ID = ?", statusID,
					new Date(System.currentTimeMillis()), Timestamp.valueOf(LocalDateTime.now()), workOrderID);
		} else if (DbUtils.asLong(r[2]) > 0) {
			statusID = statusID("20");
			DbUtils.update("update WORKORDER set STATUS_ID = ?, TIMESTAMP = ? where WORKORDER_ID = ?", statusID, Timestamp.valueOf(LocalDateTime.now()), workOrderID);
		}
		return statusID;
	}

	/** The work order is cancelled ("40"), with what is still open on its lines. */
	public void updateWorkOrderStatusToCancel(long workOrderID) throws ServerArchipelException {
		DbUtils.update("update WORKORDER set STATUS_ID = ?, TIMESTAMP = ? where WORKORDER_ID = ?", statusID("40"), Timestamp.valueOf(LocalDateTime.now()), workOrderID);
		// Sets the rest of each line rather than adding to it: ordered 5 and filled 2 give
		// cancelled 3, whatever was cancelled before; greatest keeps an over-filled line at 0.
		DbUtils.update("update WORKORDERLINE set QUANTITYCANCELLED = greatest(coalesce(QUANTITYORDERED, 0) - coalesce(QUANTITYFILLED, 0), 0) where WORKORDER_ID = ?",
				workOrderID);
	}

	/** The stock reserved for the cancelled work order's lines is released (stock type 1 non-unique, 2 unique) and the reservations removed. */
	public void updateStockReservationsPerGradeForCancel(long workOrderID) throws ServerArchipelException {
		for (Object[] row : DbUtils.queryRows("select WOLR.STOCKRESERVATIONPERGRADE_ID, WOLR.STOCKTYPE, sum(coalesce(WOLR.QUANTITY, 0)) from WORKORDERLINERESERVATION WOLR,"
				+ " WORKORDERLINE WOL where WOL.WORKORDERLINE_ID = WOLR.WORKORDERLINE_ID and WOL.WORKORDER_ID = ? group by WOLR.STOCKRESERVATIONPERGRADE_ID, WOLR.STOCKTYPE",
				workOrderID)) {
			// Stock type 2 lowers the unique column and any other type lowers the non-unique one;
			// only these two fixed names go into the SQL.
			String column = DbUtils.asLong(row[1]) == 2 ? "QTYUNIQUERESERVED" : "QTYNONUNIQUERESERVED";
			// Quantities are summed per reservation and stock type first, so each
			// STOCKRESERVATIONPERGRADE row gets one update per type; greatest stops at 0, so 3
			// reserved minus 5 gives 0.
			DbUtils.update("update STOCKRESERVATIONPERGRADE set " + column + " = greatest(coalesce(" + column + ", 0) - ?, 0) where STOCKRESERVATIONPERGRADE_ID = ?",
					DbUtils.asLong(row[2]), DbUtils.asLong(row[0]));
		}
		// The rows are deleted only after the loop, because the loop reads its quantities from
		// them.
		DbUtils.update("delete from WORKORDERLINERESERVATION where WORKORDERLINE_ID in (select WORKORDERLINE_ID from WORKORDERLINE where WORKORDER_ID = ?)", workOrderID);
	}

	/** Marks the work order as being issued at the session's workstation (inProcess true) or frees it. */
	public void updateIssueAtWorkstation(WorkOrder wo, boolean inProcess) throws ServerArchipelException {
		// inProcess true marks and false frees, so the flag is passed inverted as release.
		updateWorkOrderListAtWorkstation(List.of(wo.getID()), !inProcess);
	}

	/** Marks the work orders as in process at the session's workstation, or frees them (release true). */
	public void updateWorkOrderListAtWorkstation(List<Long> workOrderIDs, boolean release) throws ServerArchipelException {
		// Without a session or a workstation the ID is null as well, so marking then clears the
		// mark.
		Long workstationID = release || getSession() == null || getSession().getWorkstation() == null ? null : getSession().getWorkstation().getID();
		for (Long id : workOrderIDs) {
			// One update per ID; an ID with no row changes nothing.
			DbUtils.update("update WORKORDER set INPROCESSATWORKSTATION_ID = ? where WORKORDER_ID = ?", workstationID, id);
		}
	}

	/** The workstation at which the work order is in process, or null. */
	public Workstation getWorkstationWhereWOIsInProcess(long workOrderID) throws ServerArchipelException {
		// The inner join gives no row when INPROCESSATWORKSTATION_ID is NULL, and then null is
		// returned.
		List<Object[]> rows = DbUtils.queryRows("select WS.WORKSTATION_ID, WS.CODE, WS.DESCRIPTION from WORKORDER WO, WORKSTATION WS"
				+ " where WS.WORKSTATION_ID = WO.INPROCESSATWORKSTATION_ID and WO.WORKORDER_ID = ?", workOrderID);
		if (rows.isEmpty()) {
			return null;
		}
		Workstation ws = new Workstation(DbUtils.asLong(rows.get(0)[0]));
		ws.setCode((String) rows.get(0)[1]);
		ws.setDescription((String) rows.get(0)[2]);
		return ws;
	}

	/** Whether one of the work orders is in process at a workstation other than the session's. */
	public boolean existWOProcessedByOtherWorkstation(List<Long> workOrderIDs) throws ServerArchipelException {
		// With no session workstation own is -1, so an order marked at any workstation counts as
		// another's.
		long own = getSession() == null || getSession().getWorkstation() == null ? -1L : getSession().getWorkstation().getID();
		for (Long id : workOrderIDs) {
			// Returns at the first order that matches.
			if (DbUtils.queryLong(0L, "select count(*) from WORKORDER where WORKORDER_ID = ? and INPROCESSATWORKSTATION_ID is not null and INPROCESSATWORKSTATION_ID <> ?",
					id, own) > 0) {
				return true;
			}
		}
		return false;
	}

	/** The status of the work order with the number and origin processed by the stock room, or null. */
	public Status getWOStatusPerNoOrigin(long workOrderNumber, int origin, long stockRoomID) throws ServerArchipelException {
		// If several orders match, the first row returned is used.
		List<Object[]> rows = DbUtils.queryRows("select S.STATUS_ID, S.CODE from WORKORDER WO, STATUS S where S.STATUS_ID = WO.STATUS_ID and WO.WORKORDERNUMBER = ?"
				+ " and WO.ORIGIN = ? and WO.PROCESSINGSTOCKROOM_ID = ?", workOrderNumber, origin, stockRoomID);
		if (rows.isEmpty()) {
			return null;
		}
		Status status = new Status(DbUtils.asLong(rows.get(0)[0]));
		status.setCode((String) rows.get(0)[1]);
		return status;
	}

	/** Whether the sales note (origin 6) was made from a truck load (its processing stock room is a truck's). */
	public boolean isSalesNoteFromTruckLoad(long workOrderID) throws ServerArchipelException {
		// The order must be origin 6, and its processing stock room must have a location that a
		// TRUCK row refers to.
		return DbUtils.queryLong(0L, "select count(*) from WORKORDER WO, STOCKROOMLOCATION SRL, TRUCK T where WO.WORKORDER_ID = ? and WO.ORIGIN = 6"
				+ " and SRL.STOCKROOM_ID = WO.PROCESSINGSTOCKROOM_ID and T.STOCKROOMLOCATION_ID = SRL.STOCKROOMLOCATION_ID", workOrderID) > 0;
	}

	/** The Y/N setting (a STOCKROOM column, named by the caller) of the work order's processing stock room. */
	public boolean isStockroomRegisterPickingFlag(long workOrderID, String stockRoomColumn) throws ServerArchipelException {
		// The column name is put into the SQL text, so only upper-case letters and underscores
		// pass; an empty or other name throws IllegalArgumentException, and null throws
		// NullPointerException.
		if (!stockRoomColumn.matches("[A-Z_]+")) {
			throw new IllegalArgumentException(stockRoomColumn);
		}
		return DbUtils.queryLong(0L, "select count(*) from WORKORDER WO, STOCKROOM SR where WO.WORKORDER_ID = ? and SR.STOCKROOM_ID = WO.PROCESSINGSTOCKROOM_ID"
				+ " and SR." + stockRoomColumn + " = 'Y'", workOrderID) > 0;
	}

	/** The stock room locations picked for the work order (pick list lines of its origin). */
	public List<Long> getPickedLocationsForWorkOrder(long workOrderID, int origin) throws ServerArchipelException {
		// Only locations with something picked count, each of them once.
		return DbUtils.queryLongs("select distinct PLL.STOCKROOMLOCATION_ID from PICKLISTLINEORIGIN PLO, PICKLISTLINELOCATION PLL where PLO.WORKORDER_ID = ?"
				+ " and PLO.ORIGIN = ? and PLL.PICKLISTLINE_ID = PLO.PICKLISTLINE_ID and coalesce(PLL.QTYPICKED, 0) > 0", workOrderID, origin);
	}

	/** The lines of the work orders that an advanced purchasing purchase order line was made for. */
	public List<WorkOrderLine> getWorkOrderLinesForAdvancedPurchasingPO(long purchaseOrderLineID) throws ServerArchipelException {
		List<WorkOrderLine> lines = new ArrayList<>();
		for (Object[] row : DbUtils.queryRows("select WORKORDERLINE_ID, WORKORDER_ID from WORKORDERLINE where PURCHASEORDERLINE_ID = ? order by WORKORDERLINE_ID",
				purchaseOrderLineID)) {
			WorkOrderLine line = new WorkOrderLine(DbUtils.asLong(row[0]));
			// Each line's order is loaded in full, once per line, even when lines share an order.
			line.setWorkOrder(loaded(DbUtils.asLong(row[1])));
			lines.add(line);
		}
		return lines;
	}

	/** The open mounting (10), dismounting (11) and sales (6) orders of the customer's delivery point (-1: any) due by the driving date and on no stop yet. */
	public List<WorkOrder> getAllOrdersToLinkToRouteStatusControl(long customerID, long deliveryPointID, long routeID, java.util.Date drivingDate)
			throws ServerArchipelException {
		List<WorkOrder> result = new ArrayList<>();
		// deliveryPointID is bound twice so that -1 turns off the delivery point filter; an order
		// without a needed date counts as due.
		for (long id : DbUtils.queryLongs("select WO.WORKORDER_ID from WORKORDER WO where WO.CUSTOMER_LINK_ID = ? and (? = -1 or WO.DELIVERYPOINT_ID = ?)"
				+ " and WO.ORIGIN in (6, 10, 11) and WO.STOP_ID is null and (WO.NEEDEDDATE is null or WO.NEEDEDDATE <= ?)" + OPEN + " order by WO.WORKORDERNUMBER",
				customerID, deliveryPointID, deliveryPointID, drivingDate, statusID("30"), statusID("40"))) {
			result.add(loaded(id));
		}
		return result;
	}

	/** Whether the stop has work orders or packing notes. */
	public boolean existWorkOrdersAndPackNotesForCancelStop(Stop stop) throws ServerArchipelException {
		// Runs the full number query and only checks whether it found anything.
		return !getWorkOrdersAndPackNotesForCancelStop(stop.getID()).isEmpty();
	}

	/** The numbers of the stop's work orders and packing notes. */
	public List<String> getWorkOrdersAndPackNotesForCancelStop(long stopID) throws ServerArchipelException {
		List<String> result = new ArrayList<>();
		// Work order numbers come first, then packing note numbers, both as text and each group
		// sorted; the list does not mark which is which.
		for (long nr : DbUtils.queryLongs("select WORKORDERNUMBER from WORKORDER where STOP_ID = ? order by WORKORDERNUMBER", stopID)) {
			result.add(String.valueOf(nr));
		}
		for (long nr : DbUtils.queryLongs("select NOTENUMBER from PACKINGNOTE where STOP_ID = ? order by NOTENUMBER", stopID)) {
			result.add(String.valueOf(nr));
		}
		return result;
	}

	/**
	 * Sets the stop number on every order of the stop, without touching TIMESTAMP or
	 * SYSTEMUSER_ID.
	 */
	public void updateWorkOrderForStopNumber(long stopID, int stopNumber) throws ServerArchipelException {
		DbUtils.update("update WORKORDER set STOPNUMBER = ? where STOP_ID = ?", stopNumber, stopID);
	}

	/** The open mounting and sales orders (origins 6 and 10) of each stop: ID and origin. */
	public Map<Long, List<DTONumber>> getMountingAndSalesOrdersPerStop(List<Stop> stops) throws ServerArchipelException {
		Map<Long, List<DTONumber>> result = new HashMap<>();
		for (Stop stop : stops) {
			List<DTONumber> orders = new ArrayList<>();
			// One query per stop, and stops without open mounting or sales orders get no map
			// entry; each DTONumber holds the order ID and its origin.
			for (Object[] row : DbUtils.queryRows("select WO.WORKORDER_ID, WO.ORIGIN from WORKORDER WO where WO.STOP_ID = ? and WO.ORIGIN in (6, 10)" + OPEN,
					stop.getID(), statusID("30"), statusID("40"))) {
				orders.add(new DTONumber(DbUtils.asLong(row[0]), DbUtils.asLong(row[1])));
			}
			if (!orders.isEmpty()) {
				result.put(stop.getID(), orders);
			}
		}
		return result;
	}

	/** The open mounting and sales orders of the stop go to the new stop of the destination route control. */
	public void updateMountingAndSalesOrdersForMovedStop(long routeControlID, long stopID, RouteControl destRouteControl, long newStopID)
			throws ServerArchipelException {
		// Delegates to updateMountingAndSalesOrdersToMove and drops its list of moved orders.
		updateMountingAndSalesOrdersToMove(routeControlID, stopID, destRouteControl, newStopID);
	}

	/** Moves the open mounting and sales orders of the stop to the other stop and route control; their IDs and origins. */
	public List<DTONumber> updateMountingAndSalesOrdersToMove(long routeControlID, long stopID, RouteControl destRouteControl, long destStopID)
			throws ServerArchipelException {
		List<DTONumber> moved = new ArrayList<>();
		// The matching orders are read into a list before the updates run, so the updates cannot
		// change which rows are selected.
		for (Object[] row : DbUtils.queryRows("select WO.WORKORDER_ID, WO.ORIGIN from WORKORDER WO where WO.STOP_ID = ? and WO.ORIGIN in (6, 10)" + OPEN,
				stopID, statusID("30"), statusID("40"))) {
			// coalesce keeps the old needed date when the destination has no driving date.
			DbUtils.update("update WORKORDER set STOP_ID = ?, ROUTECONTROL_ID = ?, NEEDEDDATE = coalesce(?, NEEDEDDATE) where WORKORDER_ID = ?", destStopID,
					destRouteControl.getID(), destRouteControl.getDrivingDate(), DbUtils.asLong(row[0]));
			moved.add(new DTONumber(DbUtils.asLong(row[0]), DbUtils.asLong(row[1])));
		}
		return moved;
	}

	/** The work orders of the cancelled stop go back to the stop they were moved from. */
	public void updateWorkOrdersForMoveStop(long stopID, long destStopID, RouteControl destRouteControl, int stopNumber, long routeStopID)
			throws ServerArchipelException {
		// Moves every order of the stop, whatever its status or origin; a routeStopID of 0 or less
		// is written as NULL.
		DbUtils.update("update WORKORDER set STOP_ID = ?, ROUTECONTROL_ID = ?, STOPNUMBER = ?, ROUTESTOP_ID = ? where STOP_ID = ?", destStopID,
				destRouteControl.getID(), stopNumber, routeStopID > 0 ? routeStopID : null, stopID);
	}

	/**
	 * An ID of 0 or less clears the invoice business unit; TIMESTAMP is refreshed either way.
	 */
	public void updateWorkOrderInvoiceBusinessUnit(long invoiceBusinessUnitID, long workOrderID) throws ServerArchipelException {
		DbUtils.update("update WORKORDER set INVOICEBUSINESSUNIT_ID = ?, TIMESTAMP = ? where WORKORDER_ID = ?", invoiceBusinessUnitID > 0 ? invoiceBusinessUnitID : null,
				Timestamp.valueOf(LocalDateTime.now()), workOrderID);
	}

	/** The invoiced sales and credit notes get the invoice header. */
	public void setLinesToInvoiced(ArrayList<WorkOrder> workOrders, InvoiceHeader invoiceHeader) throws ServerArchipelException {
		for (WorkOrder wo : workOrders) {
			// Two updates per order: first the header link, then every line of the order marked
			// 'Y'.
			DbUtils.update("update WORKORDER set INVOICEHEADER_ID = ? where WORKORDER_ID = ?", invoiceHeader.getID(), wo.getID());
			DbUtils.update("update WORKORDERLINE set INVOICED = 'Y' where WORKORDER_ID = ?", wo.getID());
		}
	}

	/** Whether the invoice header invoices sales notes (origin 6). */
	public boolean isInvoiceHeaderSalesType(long invoiceHeaderID) throws ServerArchipelException {
		// One origin-6 order on the header is enough for true.
		return DbUtils.queryLong(0L, "select count(*) from WORKORDER where INVOICEHEADER_ID = ? and ORIGIN = 6", invoiceHeaderID) > 0;
	}

	/** The IDs of the delivery notes (packing notes) of each sales note, found through the stop they share. */
	public Map<Long, List<Long>> getDeliveryNotesIDsPerSalesNote(Set<Long> salesNoteIDs) throws ServerArchipelException {
		Map<Long, List<Long>> result = new HashMap<>();
		for (Long id : salesNoteIDs) {
			// Packing notes and sales notes are matched by STOP_ID, so a sales note without a stop
			// finds none and gets no map entry.
			List<Long> notes = DbUtils.queryLongs("select PN.PACKINGNOTE_ID from PACKINGNOTE PN, WORKORDER WO where WO.WORKORDER_ID = ? and PN.STOP_ID = WO.STOP_ID", id);
			if (!notes.isEmpty()) {
				result.put(id, notes);
			}
		}
		return result;
	}

	/** The reference numbers of the work orders of the delivery notes (their stops), separated by ", ". */
	public String getReferenceNumberForInvoice(ArrayList<Long> deliveryNoteIDs) throws ServerArchipelException {
		// LinkedHashSet drops repeats and keeps first-seen order: notes giving "A", "B" and "A"
		// yield "A, B", and no notes give an empty string.
		java.util.LinkedHashSet<String> refs = new java.util.LinkedHashSet<>();
		for (Long id : deliveryNoteIDs) {
			for (Object[] row : DbUtils.queryRows("select distinct WO.REFERENCENUMBER from WORKORDER WO, PACKINGNOTE PN where PN.PACKINGNOTE_ID = ? and WO.STOP_ID = PN.STOP_ID"
					+ " and WO.REFERENCENUMBER is not null", id)) {
				refs.add((String) row[0]);
			}
		}
		return String.join(", ", refs);
	}
}
