/*
 * Persists delivery scans, the records of items scanned out for delivery, and runs the queries
 * that group them by packing note. A scan with a null PACKINGNOTE_ID is still waiting for a note,
 * and that condition is shared through NOT_ON_NOTE and the NOT_PROCESSED query. The inherited
 * create, store and loadInfo use the constructor's SQL, with setValues and loadInfo walking the
 * columns in the order of COLUMNS. Finder helpers either load each scan fully (scans), turn raw
 * rows into DTODeliveryScan objects (dtos), or reduce a count query to a boolean (exists).
 */
package obvatia.dal.scan;

import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.garment.WearerEmploymentLink;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.ProductLink;
import obvatia.bl.scan.DeliveryScan;
import obvatia.bl.scan.UniqueItemLink;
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
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/** Persistence for DELIVERYSCAN, the scans of items outscanned for delivery. */
@Repository
public class PDDeliveryScan extends PersistenceDelegate<DeliveryScan> {

	/**
	 * This order is shared by CREATE, LOAD, setValues and loadInfo. Reordering or adding a column
	 * means changing all four.
	 */
	private static final String COLUMNS = "BUSINESSUNIT_ID, PLANNEDDELIVERYDATE, ROUTECONTROL_ID, UNIQUEITEM_LINK_ID, PRODUCT_LINK_ID, WEAREREMPLOYMENT_LINK_ID, "
			+ "CUSTOMER_LINK_ID, DISTRIBUTIONPOINT_LINK_ID, DELIVERYPOINT_LINK_ID, PLANTDEPARTMENT_ID, INTERNALPROCESSINGBU_ID";

	public PDDeliveryScan() {
		// Twelve placeholders: the ID first, then the eleven columns of COLUMNS.
		CREATE = "insert into DELIVERYSCAN (DELIVERYSCAN_ID, " + COLUMNS + ") values (" + getParams(12) + ")";
		// The set list must follow COLUMNS so that setValues can bind from index 1, leaving the ID
		// at 12 in the where clause.
		STORE = "update DELIVERYSCAN set BUSINESSUNIT_ID = ?, PLANNEDDELIVERYDATE = ?, ROUTECONTROL_ID = ?, UNIQUEITEM_LINK_ID = ?, "
				+ "PRODUCT_LINK_ID = ?, WEAREREMPLOYMENT_LINK_ID = ?, CUSTOMER_LINK_ID = ?, DISTRIBUTIONPOINT_LINK_ID = ?, DELIVERYPOINT_LINK_ID = ?, "
				+ "PLANTDEPARTMENT_ID = ?, INTERNALPROCESSINGBU_ID = ? where DELIVERYSCAN_ID = ?";
		// The ID is column 1, so loadInfo reads the eleven columns from index 2.
		LOAD = "select DELIVERYSCAN_ID, " + COLUMNS + " from DELIVERYSCAN where DELIVERYSCAN_ID = ?";
		REMOVE = "delete from DELIVERYSCAN where DELIVERYSCAN_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, DeliveryScan po, long sysUserID) throws Exception {
		// The ID is drawn before the insert and set on the object only after it succeeds.
		long id = getTableNextID(Transaction.getConnection(), "DELIVERYSCAN");
		stmt.setLong(1, id);
		setValues(stmt, po, 2);
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, DeliveryScan po, long sysUserID) throws Exception {
		// setValues returns 12 here, the index of the where-clause ID.
		stmt.setLong(setValues(stmt, po, 1), po.getID());
		if (stmt.executeUpdate() == 0) {
			// No updated row means no scan has this ID, and the caller gets the same SQLException
			// that loadInfo throws.
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * Binds the eleven columns in COLUMNS order and returns the index after the last one. Each
	 * absent reference is bound as SQL NULL through setObject, and the planned delivery date is
	 * converted to an SQL date.
	 */
	private int setValues(PreparedStatement stmt, DeliveryScan po, int idx) throws SQLException {
		stmt.setObject(idx++, po.getBusinessUnit() != null ? po.getBusinessUnit().getID() : null);
		stmt.setDate(idx++, po.getPlannedDeliveryDate() != null ? new Date(po.getPlannedDeliveryDate().getTime()) : null);
		stmt.setObject(idx++, po.getRouteControl() != null ? po.getRouteControl().getID() : null);
		stmt.setObject(idx++, po.getUniqueItemLink() != null ? po.getUniqueItemLink().getID() : null);
		stmt.setObject(idx++, po.getProductLink() != null ? po.getProductLink().getID() : null);
		stmt.setObject(idx++, po.getWearerEmploymentLink() != null ? po.getWearerEmploymentLink().getID() : null);
		stmt.setObject(idx++, DbUtils.idOf(po.getCustomerLink()));
		stmt.setObject(idx++, DbUtils.idOf(po.getDistributionPointLink()));
		stmt.setObject(idx++, DbUtils.idOf(po.getDeliveryPointLink()));
		stmt.setObject(idx++, DbUtils.idOf(po.getPlantDepartment()));
		stmt.setObject(idx++, DbUtils.idOf(po.getInternalProcessingBU()));
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, DeliveryScan po) throws Exception {
		stmt.setLong(1, po.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			// getObject is checked first because getLong returns 0 for SQL NULL, which would
			// otherwise create a reference with ID 0.
			po.setBusinessUnit(rs.getObject(2) != null ? new BusinessUnit(rs.getLong(2)) : null);
			po.setPlannedDeliveryDate(rs.getDate(3));
			po.setRouteControl(rs.getObject(4) != null ? new RouteControl(rs.getLong(4)) : null);
			po.setUniqueItemLink(rs.getObject(5) != null ? new UniqueItemLink(rs.getLong(5)) : null);
			po.setProductLink(rs.getObject(6) != null ? new ProductLink(rs.getLong(6)) : null);
			po.setWearerEmploymentLink(rs.getObject(7) != null ? new WearerEmploymentLink(rs.getLong(7)) : null);
			po.setCustomerLink(rs.getObject(8) != null ? new obvatia.bl.customer.CustomerLink(rs.getLong(8)) : null);
			po.setDistributionPointLink(rs.getObject(9) != null ? new obvatia.bl.customer.DistributionPointLink(rs.getLong(9)) : null);
			po.setDeliveryPointLink(rs.getObject(10) != null ? new obvatia.bl.customer.DeliveryPointLink(rs.getLong(10)) : null);
			po.setPlantDepartment(rs.getObject(11) != null ? new obvatia.bl.plant.PlantDepartment(rs.getLong(11)) : null);
			po.setInternalProcessingBU(rs.getObject(12) != null ? new BusinessUnit(rs.getLong(12)) : null);
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * Deletes the delivery scans of the plant's business units that are on a packing note and were
	 * planned for delivery more than the given number of days ago.
	 */
	public void cleanUpDeliveryScans(PlantProcess plantProcess, int days) throws ServerArchipelException {
		// PreparedStatement is used directly so the handler and close run even when the statement
		// fails.
		PreparedStatement stmt = null;
		try {
			// Only scans already on a packing note are removed, and only those of business units
			// belonging to the plant.
			stmt = Transaction.getConnection().prepareStatement("delete from DELIVERYSCAN where PACKINGNOTE_ID is not null "
					+ "and PLANNEDDELIVERYDATE < ? and BUSINESSUNIT_ID in (select BU.BUSINESSUNIT_ID from BUSINESSUNIT BU where BU.PLANT_ID = ?)");
			// The cutoff is strictly before today minus the given number of days. With 30 days, a
			// scan planned for exactly 30 days ago is kept.
			stmt.setDate(1, Date.valueOf(LocalDate.now().minusDays(days)));
			stmt.setLong(2, plantProcess.getPlant().getID());
			stmt.executeUpdate();
		} catch (Exception e) {
			// Errors go to the server exception handler, and the statement is closed in every
			// case.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/** The rows that meet the criteria, each loaded with loadInfo. */
	@Override
	public List<DeliveryScan> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// Delegates to the inherited loadWhere with the table, the ID column and the constructor
		// that wraps each ID.
		return loadWhere("DELIVERYSCAN", "DELIVERYSCAN_ID", sc, DeliveryScan::new);
	}

	/**
	 * A scan whose PACKINGNOTE_ID is null has not yet been put on a packing note.
	 */
	private static final String NOT_ON_NOTE = "PACKINGNOTE_ID is null";

	/**
	 * Runs one query for the IDs and then one loadInfo per scan, so each returned scan is fully
	 * filled.
	 */
	private List<DeliveryScan> scans(String sql, Object... params) throws ServerArchipelException {
		List<DeliveryScan> result = new ArrayList<>();
		for (Long id : DbUtils.queryLongs(sql, params)) {
			DeliveryScan ds = new DeliveryScan(id);
			loadInfo(ds);
			result.add(ds);
		}
		return result;
	}

	/**
	 * Expects a count query and turns any count above zero into true, treating no row as zero.
	 */
	private static boolean exists(String sql, Object... params) throws ServerArchipelException {
		return DbUtils.queryLong(0L, sql, params) > 0;
	}

	/** Of the business unit's scans not on a packing note, only the latest per item stays. */
	public void deleteDuplicateNotProcessedDeliveryScans(long businessUnitID) throws ServerArchipelException {
		// Deletes a note-less scan whenever a note-less scan of the same item and business unit
		// has a higher ID. Of IDs 5, 8 and 9 for one item, 5 and 8 go and 9 stays.
		DbUtils.update("delete from DELIVERYSCAN DS where DS.BUSINESSUNIT_ID = ? and DS." + NOT_ON_NOTE + " and exists (select 1 from DELIVERYSCAN L where L.UNIQUEITEM_LINK_ID = DS.UNIQUEITEM_LINK_ID"
				+ " and L.BUSINESSUNIT_ID = DS.BUSINESSUNIT_ID and L." + NOT_ON_NOTE + " and L.DELIVERYSCAN_ID > DS.DELIVERYSCAN_ID)", businessUnitID);
	}

	/** Removes the item's delivery scan of the enhanced cleanroom packing that is not on a packing note yet. */
	public void deleteEnhancedCleanroomBatchDeliveryScan(long uniqueItemID, String batchNumber) throws ServerArchipelException {
		// Matches on the item only, and removes every scan of that item that is not on a packing
		// note.
		DbUtils.update("delete from DELIVERYSCAN where UNIQUEITEM_LINK_ID = ? and " + NOT_ON_NOTE, uniqueItemID);
	}

	/** Removes the item's delivery scans that are not on a packing note. */
	public void removeDeliveryScanNoPackingNote(long uniqueItemID) throws ServerArchipelException {
		DbUtils.update("delete from DELIVERYSCAN where UNIQUEITEM_LINK_ID = ? and " + NOT_ON_NOTE, uniqueItemID);
	}

	public void removeAllForPackingNote(long packingNoteID) throws ServerArchipelException {
		// Removes every scan on the packing note, whatever its item.
		DbUtils.update("delete from DELIVERYSCAN where PACKINGNOTE_ID = ?", packingNoteID);
	}

	/** Whether scans are on the child packing notes of the customer packing note (scan level 0: any child; else the children of the level's notes too). */
	public boolean existsDeliveryScanForChildCustomerPackingNotes(long customerPackingNoteID, int scanLevel) throws ServerArchipelException {
		// The child notes of the customer packing note. The subquery takes the parent ID as its
		// one placeholder.
		String children = "select PACKINGNOTE_ID from PACKINGNOTE where PARENTPACKINGNOTE_ID = ?";
		// A level above 1 also looks at grandchild notes, which repeats the children subquery and
		// so binds the ID twice. Levels 0 and 1 bind it once and check only the direct children.
		return exists("select count(*) from DELIVERYSCAN where PACKINGNOTE_ID in (" + children + ")" + (scanLevel > 1 ? " or PACKINGNOTE_ID in (select PACKINGNOTE_ID from PACKINGNOTE"
				+ " where PARENTPACKINGNOTE_ID in (" + children + "))" : ""), scanLevel > 1 ? new Object[] { customerPackingNoteID, customerPackingNoteID } : new Object[] { customerPackingNoteID });
	}

	/**
	 * Finds the item by its primary ID or by a secondary ID. Both placeholders take the same code,
	 * so callers bind the code twice.
	 */
	private static final String ITEM_OF_CODE = "UNIQUEITEM_LINK_ID in (select UNIQUEITEM_ID from UNIQUEITEM where PRIMARYID = ? union select UNIQUEITEM_ID from SECONDARYUNIQUEITEM where SECONDARYID = ?)";

	/** Whether the item with the ID code was scanned out on the packing note. */
	public boolean existsDeliveryScanForPackingNoteAndUniqueItem(long packingNoteID, String idCode) throws ServerArchipelException {
		return exists("select count(*) from DELIVERYSCAN where PACKINGNOTE_ID = ? and " + ITEM_OF_CODE, packingNoteID, idCode, idCode);
	}

	/** Whether the item with the ID code was scanned out on the packing note, or has a delivery scan waiting for a note. */
	public boolean existsDeliveryScanOrScanForPackingNoteAndUniqueItem(long packingNoteID, String idCode) throws ServerArchipelException {
		// The parentheses keep the OR on the note alone, so both branches still require the item
		// match.
		return exists("select count(*) from DELIVERYSCAN where (PACKINGNOTE_ID = ? or " + NOT_ON_NOTE + ") and " + ITEM_OF_CODE, packingNoteID, idCode, idCode);
	}

	/** Whether items of the product, size and finishing method (-1: any) were scanned out on the packing note. */
	public boolean existsDeliveryScanforProduct(long productID, long sizeID, long finishingMethodID, long packingNoteID) throws ServerArchipelException {
		// The finishing method is bound twice for the "-1 means any" test.
		return exists("select count(*) from DELIVERYSCAN DS, UNIQUEITEM UI where DS.PACKINGNOTE_ID = ? and UI.UNIQUEITEM_ID = DS.UNIQUEITEM_LINK_ID and UI.PRODUCT_ID = ?"
				+ " and UI.SIZEDEFINITION_ID = ? and (? = -1 or UI.FINISHINGMETHOD_ID = ?)", packingNoteID, productID, sizeID, finishingMethodID, finishingMethodID);
	}

	/** Whether items of the product and size were scanned out on the packing note with the number. */
	public boolean existsScanRecordProduct(long noteNumber, long productLinkID, long sizeDefinitionLinkID) throws ServerArchipelException {
		// The note is found by its NOTENUMBER, not by its ID. The product is matched on the scan's
		// link and the size on the item.
		return exists("select count(*) from DELIVERYSCAN DS, PACKINGNOTE PN, UNIQUEITEM UI where PN.NOTENUMBER = ? and DS.PACKINGNOTE_ID = PN.PACKINGNOTE_ID"
				+ " and UI.UNIQUEITEM_ID = DS.UNIQUEITEM_LINK_ID and DS.PRODUCT_LINK_ID = ? and UI.SIZEDEFINITION_ID = ?", noteNumber, productLinkID, sizeDefinitionLinkID);
	}

	/**
	 * The constant 1 fills the quantity column, so each scan comes out as a row of quantity 1 in
	 * the same shape as the grouped query. dtos reads both queries with one mapping.
	 */
	private static final String NOT_PROCESSED = "select DS.DELIVERYSCAN_ID, DS.CUSTOMER_LINK_ID, DS.DISTRIBUTIONPOINT_LINK_ID, DS.DELIVERYPOINT_LINK_ID, DS.ROUTECONTROL_ID,"
			+ " DS.PLANNEDDELIVERYDATE, 1 from DELIVERYSCAN DS where DS.PACKINGNOTE_ID is null";

	/**
	 * Column order is ID, customer, distribution point, delivery point, route control, date and
	 * quantity. A null reference column becomes a null field.
	 */
	private static List<obvatia.dto.delivery.DTODeliveryScan> dtos(String sql, Object... params) throws ServerArchipelException {
		List<obvatia.dto.delivery.DTODeliveryScan> result = new ArrayList<>();
		for (Object[] r : DbUtils.queryRows(sql, params)) {
			obvatia.dto.delivery.DTODeliveryScan dto = new obvatia.dto.delivery.DTODeliveryScan();
			dto.setDeliveryScanID(DbUtils.asLong(r[0]));
			dto.setCustomer(r[1] == null ? null : new obvatia.bl.customer.CustomerLink(DbUtils.asLong(r[1])));
			dto.setDistributionPoint(r[2] == null ? null : new obvatia.bl.customer.DistributionPoint(DbUtils.asLong(r[2])));
			dto.setDeliveryPoint(r[3] == null ? null : new obvatia.bl.customer.DeliveryPoint(DbUtils.asLong(r[3])));
			dto.setRouteControl(r[4] == null ? null : new RouteControl(DbUtils.asLong(r[4])));
			dto.setDeliveryDate((java.util.Date) r[5]);
			dto.setQuantity((int) DbUtils.asLong(r[6]));
			result.add(dto);
		}
		return result;
	}

	/** The delivery scans not on a packing note yet (of the criteria's business unit when given), a row per scan. */
	public List<obvatia.dto.delivery.DTODeliveryScan> getAllNotProcessedDeliveryScans(int tableType, SelectionCriteria sc) throws ServerArchipelException {
		// Without a business unit condition the value is -1, which the "? = -1" test in the query
		// turns into no filter.
		long buID = DbUtils.conditionLong(sc, "businessUnitID", -1);
		return dtos(NOT_PROCESSED + " and (? = -1 or DS.BUSINESSUNIT_ID = ?) order by DS.PLANNEDDELIVERYDATE, DS.DELIVERYSCAN_ID", buID, buID);
	}

	/** The delivery scans not on a packing note yet, counted per customer, distribution point, delivery point, route control and date. */
	public List<obvatia.dto.delivery.DTODeliveryScan> getAllNotProcessedProducts(int tableType, SelectionCriteria sc) throws ServerArchipelException {
		long buID = DbUtils.conditionLong(sc, "businessUnitID", -1);
		// One row per group, with the lowest scan ID as its representative and count(*) as the
		// quantity, ordered by date.
		return dtos("select min(DS.DELIVERYSCAN_ID), DS.CUSTOMER_LINK_ID, DS.DISTRIBUTIONPOINT_LINK_ID, DS.DELIVERYPOINT_LINK_ID, DS.ROUTECONTROL_ID, DS.PLANNEDDELIVERYDATE, count(*)"
				+ " from DELIVERYSCAN DS where DS.PACKINGNOTE_ID is null and (? = -1 or DS.BUSINESSUNIT_ID = ?) group by DS.CUSTOMER_LINK_ID, DS.DISTRIBUTIONPOINT_LINK_ID,"
				+ " DS.DELIVERYPOINT_LINK_ID, DS.ROUTECONTROL_ID, DS.PLANNEDDELIVERYDATE order by DS.PLANNEDDELIVERYDATE", buID, buID);
	}

	/** The planned delivery date of the latest delivery scan of the item with the ID code, with its route's driver; null when there is none. */
	public obvatia.dto.customer.DTORouteDeliveryDateInfo getDeliveryScanForUniqueItem(String idCode) throws ServerArchipelException {
		// The left join keeps scans without a route control. Ordering by descending ID puts the
		// latest scan first, and only that row is used.
		List<Object[]> rows = DbUtils.queryRows("select DS.PLANNEDDELIVERYDATE, RC.DRIVERNUMBER from DELIVERYSCAN DS left join ROUTECONTROL RC on RC.ROUTECONTROL_ID = DS.ROUTECONTROL_ID"
				+ " where DS." + ITEM_OF_CODE + " order by DS.DELIVERYSCAN_ID desc", idCode, idCode);
		if (rows.isEmpty()) {
			return null;
		}
		obvatia.dto.customer.DTORouteDeliveryDateInfo info = new obvatia.dto.customer.DTORouteDeliveryDateInfo();
		info.setDeliveryDate(DbUtils.asDate(rows.get(0)[0]));
		info.setDriverNumber(DbUtils.asLong(rows.get(0)[1]));
		return info;
	}

	/** The delivery scans of the items scanned on the delivery load. */
	public List<DeliveryScan> getDeliveryScansForUniqueItemDeliveryLoad(long deliveryLoadID) throws ServerArchipelException {
		// Selects the scans of every item that was scanned onto any line of the load, whether or
		// not each scan is on a packing note.
		return scans("select DS.DELIVERYSCAN_ID from DELIVERYSCAN DS where DS.UNIQUEITEM_LINK_ID in (select S.UNIQUEITEM_ID from DELIVERYLOADDETAILSCAN S, DELIVERYLOADDETAIL DLD"
				+ " where DLD.DELIVERYLOADDETAIL_ID = S.DELIVERYLOADDETAIL_ID and DLD.DELIVERYLOAD_ID = ?) order by DS.DELIVERYSCAN_ID", deliveryLoadID);
	}

	/** The business unit's delivery scans of the items of the work order (issued by it or replaced through it); onlyNotOnNote: only those not on a packing note. */
	public List<DeliveryScan> getDeliveryScansForWorkOrder(long businessUnitID, long workOrderID, boolean onlyNotOnNote) throws ServerArchipelException {
		// An item belongs to the work order when the order issued it (UNIQUEITEMFIXEDINFO) or is
		// its replacement order (UNIQUEITEM), and the work order ID is bound once for each branch.
		return scans("select DS.DELIVERYSCAN_ID from DELIVERYSCAN DS where DS.BUSINESSUNIT_ID = ?" + (onlyNotOnNote ? " and DS." + NOT_ON_NOTE : "")
				+ " and DS.UNIQUEITEM_LINK_ID in (select UNIQUEITEM_ID from UNIQUEITEMFIXEDINFO where ISSUEDBYWORKORDER_ID = ? union select UNIQUEITEM_ID from UNIQUEITEM"
				+ " where REPLACEMENTWORKORDER_ID = ?) order by DS.DELIVERYSCAN_ID", businessUnitID, workOrderID, workOrderID);
	}

	/** The customer's wearer garments delivered on the packing notes, counted per wearer employment and product: rows of employment id, product id and quantity. */
	public List<Object[]> getDeliveryScansPerWearerToInvoice(ArrayList<obvatia.bl.delivery.PackingNote> packingNotes, long languageID, obvatia.bl.customer.Customer customer)
			throws ServerArchipelException {
		List<Object[]> result = new ArrayList<>();
		// One query per packing note, with the rows appended in note order. A wearer employment
		// and product found on two notes gives two rows that are not added together.
		for (obvatia.bl.delivery.PackingNote pn : packingNotes) {
			result.addAll(DbUtils.queryRows("select DS.WEAREREMPLOYMENT_LINK_ID, DS.PRODUCT_LINK_ID, count(*) from DELIVERYSCAN DS where DS.PACKINGNOTE_ID = ?"
					+ " and DS.WEAREREMPLOYMENT_LINK_ID is not null group by DS.WEAREREMPLOYMENT_LINK_ID, DS.PRODUCT_LINK_ID order by 1, 2", pn.getID()));
		}
		return result;
	}

	/** The number of garments on the packing note that go into a wearer's locker. */
	public int getNoOfGarmentsInLocker(long packingNoteID) throws ServerArchipelException {
		// Counts the note's scans whose wearer employment has a locker. Scans without a wearer
		// employment drop out in the join.
		return (int) DbUtils.queryLong(0L, "select count(*) from DELIVERYSCAN DS, WEAREREMPLOYMENT WE where DS.PACKINGNOTE_ID = ? and WE.WEAREREMPLOYMENT_ID = DS.WEAREREMPLOYMENT_LINK_ID"
				+ " and WE.LOCKER_ID is not null", packingNoteID);
	}

	/** The number of lockers the packing note's garments go into. */
	public int getNoOfLockers(long packingNoteID) throws ServerArchipelException {
		// count(distinct) skips null LOCKER_IDs, so employments without a locker do not add to the
		// count.
		return (int) DbUtils.queryLong(0L, "select count(distinct WE.LOCKER_ID) from DELIVERYSCAN DS, WEAREREMPLOYMENT WE where DS.PACKINGNOTE_ID = ?"
				+ " and WE.WEAREREMPLOYMENT_ID = DS.WEAREREMPLOYMENT_LINK_ID", packingNoteID);
	}

	/** The oldest delivery scan of the business unit not on a packing note (of the delivery date when given), null when there is none. */
	public DeliveryScan getOldestDSnotOnDN(String workstationCode, long businessUnitID, java.util.Date deliveryDate) throws ServerArchipelException {
		// The lowest note-less scan ID counts as the oldest.
		String sql = "select DELIVERYSCAN_ID from DELIVERYSCAN where BUSINESSUNIT_ID = ? and " + NOT_ON_NOTE;
		// With a date, only scans planned for that exact day are searched.
		List<DeliveryScan> found = deliveryDate == null ? scans(sql + " order by DELIVERYSCAN_ID", businessUnitID)
				: scans(sql + " and PLANNEDDELIVERYDATE = ? order by DELIVERYSCAN_ID", businessUnitID, new Date(deliveryDate.getTime()));
		return found.isEmpty() ? null : found.get(0);
	}

	/** Whether the item goes out from stock: it was issued by a work order and has not come back (no inscan) since. */
	public boolean isFromStock(long uniqueItemID) throws ServerArchipelException {
		// An item issued by a work order and never scanned in since counts as coming from stock.
		return exists("select count(*) from UNIQUEITEM UI, UNIQUEITEMFIXEDINFO FI where UI.UNIQUEITEM_ID = ? and FI.UNIQUEITEM_ID = UI.UNIQUEITEM_ID"
				+ " and FI.ISSUEDBYWORKORDER_ID is not null and UI.LASTINSCANDATE is null", uniqueItemID);
	}

	/** Whether the item was delivered (is on a packing note) to the wearer employment. */
	public boolean isUniqueItemDelivered(long uniqueItemID, long wearerEmploymentID) throws ServerArchipelException {
		// Only scans already on a packing note count, so a scan waiting for a note does not mark
		// the item as delivered.
		return exists("select count(*) from DELIVERYSCAN where UNIQUEITEM_LINK_ID = ? and WEAREREMPLOYMENT_LINK_ID = ? and PACKINGNOTE_ID is not null", uniqueItemID, wearerEmploymentID);
	}

	/** The stop's delivery scans (its delivery point on its route control) move to the route control (-1: none) when the stop is cancelled or moved. */
	public void updateDeliveryScansForCancelOrMoveStop(long stopID, long routeControlID) throws ServerArchipelException {
		// Moves every scan whose route control and delivery point match the stop's. A route
		// control of zero or less is bound as NULL, which clears it.
		DbUtils.update("update DELIVERYSCAN DS set ROUTECONTROL_ID = ? where exists (select 1 from STOP S where S.STOP_ID = ? and S.ROUTECONTROL_ID = DS.ROUTECONTROL_ID"
				+ " and S.DELIVERYPOINT_ID = DS.DELIVERYPOINT_LINK_ID)", routeControlID > 0 ? routeControlID : null, stopID);
	}

	/**
	 * Applies the single-stop update to each stop in turn, with the int route control widened to
	 * long.
	 */
	public void updateDeliveryScansForCancelOrMoveStop(List<obvatia.bl.billing.Stop> stops, int routeControlID) throws ServerArchipelException {
		for (obvatia.bl.billing.Stop stop : stops) {
			updateDeliveryScansForCancelOrMoveStop(stop.getID(), routeControlID);
		}
	}
}
