/*
 * Carries the garment rules that several jobs share. It approves a work order and reserves stock
 * for its lines, cancels the open work order lines of a wearer inventory and looks up quality
 * grades and wearer inventories by SQL. It also stores wearers and frees their lockers. The SQL
 * goes through DbUtils, and loading and storing objects goes through the PD* data classes held in
 * fields. System modules come from SystemSettingsAndModulesMgr.
 */
package obvatia.bl.garment;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericService;
import obvatia.bl.delivery.Status;
import obvatia.bl.session.Session;
import obvatia.dal.DbUtils;
import obvatia.dal.garment.PDFlag;
import obvatia.dal.garment.PDWearer;
import obvatia.dal.garment.PDWearerInventory;
import obvatia.dal.garment.PDWorkOrder;
import obvatia.dal.garment.PDWorkOrderLine;
import obvatia.dal.garment.ReserveProductSizeGradeOnStock;
import obvatia.dal.price.PricesPDHelper;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ProxyCallbackProgressListener;

import java.util.Date;
import java.util.List;

import org.springframework.stereotype.Service;

/** The garment rules that the work order, route transaction and import jobs share. */
@Service
public class GarmentService extends GenericService {

	private PDFlag pdFlag;
	private PDWearer pdWearer;
	private PDWearerInventory pdWearerInventory;
	private PDWorkOrder pdWorkOrder;
	private PDWorkOrderLine pdWorkOrderLine;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	@Override
	public Session getSession() {
		return super.getSession();
	}

	@Override
	public ABSResourceBundle getResourceBundle() {
		return super.getResourceBundle();
	}

	/**
	 * Approves the work order: it gets the status, delivery and start of rent (and the reason code,
	 * unless skipped), its lines the discount, and stock is reserved for each line. False when the
	 * work order has no lines, so nothing was approved.
	 */
	public boolean approveOneWorkOrder(ProxyCallbackProgressListener proxyPL, WorkOrder wo, long deliverFrom, int startRent, ReasonCode reasonCode,
			boolean salesPriceDefined, double discount, boolean generatePO, boolean skipReasonCode, Date startRentDate, Status status,
			ReserveProductSizeGradeOnStock reserve, int useAutomProcIntPO, PricesPDHelper pdPrices, boolean hasExtendedCustomerService)
			throws ServerArchipelException {
		// The line ids are read first and ordered by id, so reservations are made in a fixed
		// order. An empty list ends the call before the work order is locked or changed.
		List<Long> lineIDs = DbUtils.queryLongs("select WORKORDERLINE_ID from WORKORDERLINE where WORKORDER_ID = ? order by WORKORDERLINE_ID", wo.getID());
		if (lineIDs.isEmpty()) {
			return false;
		}
		// The row is locked before loadInfo, so the changes below start from the locked state of
		// the work order.
		pdWorkOrder.lockAndGetUpdateInfo(wo);
		pdWorkOrder.loadInfo(wo);
		wo.setStatus(status);
		wo.setDeliverFrom(deliverFrom);
		wo.setStartRentFrom(startRent);
		wo.setStartRentDate(startRentDate);
		// When skipReasonCode is true or reasonCode is null, the loaded reason code stays as it
		// is; a null never clears it.
		if (!skipReasonCode && reasonCode != null) {
			wo.setReasonCode(reasonCode);
		}
		// The header is stored before any line, and each line gets this updated work order set
		// before it is stored and reserved.
		pdWorkOrder.storeInfo(wo);
		for (long id : lineIDs) {
			WorkOrderLine wol = new WorkOrderLine(id);
			pdWorkOrderLine.loadInfo(wol);
			wol.setWorkOrder(wo);
			// With a defined sales price, each line keeps its loaded discount. Otherwise every
			// line gets the same value, for example 10.0 on all three lines of a three-line order.
			if (!salesPriceDefined) {
				wol.setDiscount(discount);
			}
			pdWorkOrderLine.storeInfo(wol);
			// Each line is reserved right after it is stored. An exception here ends the loop, and
			// the lines handled earlier in this call are already stored and reserved.
			reserve.makeWorkOrderLineReservation(wol, wo);
		}
		return true;
	}

	/**
	 * Cancels what is still open on the work order lines of the wearer inventory's employment, product and size; the numbers of
	 * their work orders go to the wearer inventory (canceled work order numbers).
	 */
	public void cancelOpenWorkOrders(WearerInventory wInv) throws ServerArchipelException {
		// A line is open when ordered is more than filled plus cancelled, with null counted as 0:
		// ordered 10, filled 6 and cancelled 0 is open. The numbers are read before the update,
		// because afterwards the same lines no longer pass this test.
		wInv.setCanceledWorkOrderNumbers(DbUtils.queryLongs("select distinct wo.WORKORDERNUMBER from WORKORDERLINE wol, WORKORDER wo where wol.PRODUCT_LINK_ID = ? "
				+ "and wol.SIZEDEFINITION_LINK_ID = ? and nvl(wol.QUANTITYORDERED, 0) > nvl(wol.QUANTITYFILLED, 0) + nvl(wol.QUANTITYCANCELLED, 0) "
				+ "and wo.WORKORDER_ID = wol.WORKORDER_ID and wo.WEAREREMPLOYMENT_LINK_ID = ? order by wo.WORKORDERNUMBER", DbUtils.idOf(wInv.getProduct()),
				DbUtils.idOf(wInv.getSizeDefinition()), DbUtils.idOf(wInv.getWearerEmployment())));
		// Cancelled is set to ordered minus filled, which replaces any earlier cancelled amount:
		// with 10 ordered, 6 filled and 1 cancelled it becomes 4, so nothing stays open.
		DbUtils.update("update WORKORDERLINE wol set QUANTITYCANCELLED = nvl(QUANTITYORDERED, 0) - nvl(QUANTITYFILLED, 0) where PRODUCT_LINK_ID = ? "
				+ "and SIZEDEFINITION_LINK_ID = ? and nvl(QUANTITYORDERED, 0) > nvl(QUANTITYFILLED, 0) + nvl(QUANTITYCANCELLED, 0) and exists (select 1 "
				+ "from WORKORDER wo where wo.WORKORDER_ID = wol.WORKORDER_ID and wo.WEAREREMPLOYMENT_LINK_ID = ?)", DbUtils.idOf(wInv.getProduct()),
				DbUtils.idOf(wInv.getSizeDefinition()), DbUtils.idOf(wInv.getWearerEmployment()));
	}

	public Flag getFlagForAutomaticFlagID(long autoFlagID) throws ServerArchipelException {
		return pdFlag.getFlagForAutomaticFlagID(autoFlagID);
	}

	/** The grade of new garments with the highest priority, or null. */
	public QualityGrade getQualityGradeForNewGarment() throws ServerArchipelException {
		// The lowest PRIORITY wins, and ties go to the lowest id. When no grade matches, the
		// fallback -1 makes id <= 0 and null is returned.
		long id = DbUtils.queryLong(-1, "select QUALITYGRADE_ID from QUALITYGRADE where NEWGARMENT = 'Y' order by PRIORITY, QUALITYGRADE_ID");
		return id <= 0 ? null : genericLoadInfo(id, QualityGrade.class);
	}

	/** The wearer employment's active inventory of the product size (to issue to), or null. */
	public WearerInventory getWearerInvMinInfoToIssue(long wearerEmploymentID, long productID, long sizeID) throws ServerArchipelException {
		// Takes the lowest id among the rows still active, and a DATEINACTIVE later than now
		// counts as active. When no row matches, the id is not positive and null is returned
		// without loading anything.
		long id = DbUtils.queryLong(-1, "select min(WEARERINVENTORY_ID) from WEARERINVENTORY where WEAREREMPLOYMENT_ID = ? and PRODUCT_ID = ? "
				+ "and SIZEDEFINITION_ID = ? and (DATEINACTIVE is null or DATEINACTIVE > ?)", wearerEmploymentID, productID, sizeID, new Date());
		if (id <= 0) {
			return null;
		}
		WearerInventory wi = new WearerInventory(id);
		pdWearerInventory.loadInfo(wi);
		return wi;
	}

	public boolean hasAdvancedPurchasing() {
		return systemSettingsAndModulesMgr.hasModule(ABSModules.ADVANCEDPURCHASING);
	}

	/**
	 * Stores the wearer from a route transaction (when storeWearer) and, when updateLocker without smart barcodes (quit wearer),
	 * frees (status 1) the lockers that its employments had and that no employment uses any more.
	 */
	public void updateWearerAndLockerOnTrans(Wearer w, boolean storeWearer, boolean updateLocker, boolean withoutSmartBarcodes, boolean commit)
			throws ServerArchipelException {
		// The locker ids are collected before the wearer is stored, so the lockers checked are the
		// ones the employments held before this call.
		List<Long> lockerIDs = DbUtils.queryLongs("select LOCKER_ID from WEAREREMPLOYMENT where WEARER_ID = ? and LOCKER_ID is not null", w.getID());
		if (storeWearer) {
			pdWearer.store(w);
		}
		// When both flags are not true, no locker is touched, even though the ids were read.
		if (updateLocker && withoutSmartBarcodes) {
			for (long lockerID : lockerIDs) {
				// The not exists test leaves a locker as it is while any employment of any wearer
				// still points at it; only unused lockers get status 1.
				DbUtils.update("update LOCKER set LOCKERSTATUS = 1 where LOCKER_ID = ? and not exists (select 1 from WEAREREMPLOYMENT where LOCKER_ID = ?)", lockerID, lockerID);
			}
		}
	}
}
