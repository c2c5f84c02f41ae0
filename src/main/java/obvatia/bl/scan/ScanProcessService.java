/*
 * Records the plant scans of unique garment items: inscan, checkpoint, rewash, clean and repair
 * scans, plus the separate handling of order packs and their contents. Each public process method
 * pairs the caller's item (uniqueItem, which supplies the current values) with a new object of the
 * same pool or non-pool kind (uniqueItemToUpdate), filled by pdUniqueItem.loadInfo and then stored
 * with the changes. When a scan is accepted, side records are written: bundle history, route,
 * stop, delivery variation, on-site inventory, dispenser transaction, delivery scan or repair
 * history. Outside the order-pack path, the item's flags are then processed and a scan record is
 * created, with transaction type 0 when the scan was rejected. Status, stay and automatic-flag IDs
 * come from appServerCache by group, code and locale, and integer or boolean settings choose many
 * of the branches.
 */
package obvatia.bl.scan;

import obvatia.bl.ABSModules;
import obvatia.bl.HelperService;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.contract.ContractService;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DeliveryPointLink;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.delivery.DeliveryVariations;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.FlagOptions;
import obvatia.bl.garment.GDTransaction;
import obvatia.bl.garment.GarmentDispenser;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerEmploymentLink;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.ors.UniqueORPack;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.applicationaccess.PDApplicationServer;
import obvatia.dal.billing.PDRouteControl;
import obvatia.dal.billing.PDStop;
import obvatia.dal.customer.PDProductConversion;
import obvatia.dal.customer.PDProductConversionCPL;
import obvatia.dal.customer.PDTemporaryDeliveryStop;
import obvatia.dal.delivery.PDDeliveryVariations;
import obvatia.dal.delivery.PDOnSiteInventoryAdjustment;
import obvatia.dal.delivery.PDUnrelatedLoan;
import obvatia.dal.garment.PDCustomerGarmentDispenser;
import obvatia.dal.garment.PDGDTransaction;
import obvatia.dal.garment.PDGarmentDispenser;
import obvatia.dal.garment.PDWearerTempAssignment;
import obvatia.dal.garment.PDWorkOrder;
import obvatia.dal.ors.PDProductORPack;
import obvatia.dal.ors.PDUniqueORPack;
import obvatia.dal.product.PDProduct;
import obvatia.dal.scan.PDAutomaticFlag;
import obvatia.dal.scan.PDDeliveryScan;
import obvatia.dal.scan.PDIssueHistory;
import obvatia.dal.scan.PDRepairHistory;
import obvatia.dal.scan.PDRepairType;
import obvatia.dal.scan.PDUniqueBundle;
import obvatia.dal.scan.PDUniqueBundleHistory;
import obvatia.dal.scan.PDUniqueItemLoss;
import obvatia.dal.scan.PDUniqueItemNonPool;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.dtos.scan.UniqueItemAutoFlagResponseDTO;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.ABSDateUtils;

import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

/**
 * Spring service that builds on ScanningService, whose pdUniqueItem, pdScan, pdUniqueItemFlag,
 * pdUniqueItemRoute, pdUniqueItemFixedInfo, pdRoute and setting helpers are used here through
 * super or without a local declaration.
 */
@Service
public class ScanProcessService extends ScanningService {

	private PDProductORPack pdProductORPack;
	/**
	 * Resolves status IDs by group and code, stay IDs by two numbers, and automatic flags by
	 * number, all for the current locale; every stay and status comparison in this class goes
	 * through it.
	 */
	private AppServerCache appServerCache;
	private PDUnrelatedLoan pdUnrelatedLoan;
	private PDWearerTempAssignment pdWearerTempAssignment;
	private PDGarmentDispenser pdGarmentDispenser;
	private PDCustomerGarmentDispenser pdCustomerGarmentDispenser;
	private PDGDTransaction pdGDTransaction;
	private PDOnSiteInventoryAdjustment pdOnSiteInventoryAdjustment;
	private PDRouteControl pdRouteControl;
	private PDStop pdStop;
	private PDDeliveryScan pdDeliveryScan;
	private PDIssueHistory pdIssueHistory;
	private PDTemporaryDeliveryStop pdTemporaryDeliveryStop;
	private PDProductConversionCPL pdProductConversionCPL;
	private PDProductConversion pdProductConversion;
	private PDDeliveryVariations pdDeliveryVariations;
	private PDWorkOrder pdWorkOrder;
	private PDUniqueItemLoss pdUniqueItemLoss;
	private ContractService contractService;
	private PDAutomaticFlag pdAutomaticFlag;
	private PDUniqueORPack pdUniqueORPack;
	private HelperService helperService;
	private PDUniqueItemNonPool pdUniqueItemNonPool;
	private PDProduct pdProduct;
	private PDApplicationServer pdApplicationServer;
	private PDRepairHistory pdRepairHistory;
	private PDUniqueBundle pdUniqueBundle;
	private PDUniqueBundleHistory pdUniqueBundleHistory;
	private PDRepairType pdRepairType;

	/**
	 * Gives the day distance between today and the item's last in date, as
	 * ABSDateUtils.getDaysBetween measures it; with no last in date, the offset is 0.
	 */
	private static int getScanDateOffset(Date inDate) {
		if (inDate == null) {
			return 0;
		}

		return ABSDateUtils.getDaysBetween(Date.valueOf(LocalDate.now()), inDate);
	}

	/**
	 * Order of work: find any order pack, build and load uniqueItemToUpdate, load the delivery
	 * point and fixed info, send order packs off, set the inscan stay, register and store if
	 * accepted, and finally process flags and write the scan.
	 */
	public void processInscan(final UniqueItem uniqueItem, final boolean scanAccepted, final List<Long> acceptedFlags)
			throws ServerArchipelException {

		// The order-pack lookup runs before anything is loaded, because its result decides whether
		// the item leaves on the order-pack path below.
		final UniqueORPack uniqueORPack = pdProductORPack.getORPackForUniqueItem(uniqueItem.getID(), true);

		// The fresh object is filled from storage so that storeInfo writes the stored values plus
		// only the fields changed in this method; the wearer employment is copied from the
		// caller's item.
		final UniqueItem uniqueItemToUpdate = uniqueItem instanceof UniqueItemNonPool
				? new UniqueItemNonPool(uniqueItem.getID())
				: new UniqueItemPool(uniqueItem.getID());
		pdUniqueItem.loadInfo(uniqueItemToUpdate);
		if (uniqueItem instanceof final UniqueItemNonPool uniqueItemNonPool) {
			((UniqueItemNonPool) uniqueItemToUpdate).setWearerEmployment(uniqueItemNonPool.getWearerEmployment());
		}

		// The caller's item gets its delivery point and, when missing, its fixed info before that
		// fixed info is handed to uniqueItemToUpdate, which putAssignedInCirculation later edits
		// and stores.
		super.loadDeliveryPoint(uniqueItem);
		if (uniqueItem.getUniqueItemFixedInfo() == null) {
			super.loadUniqueItemFixedInfo(uniqueItem);
		}
		uniqueItemToUpdate.setUniqueItemFixedInfo(uniqueItem.getUniqueItemFixedInfo());

		// Order packs and order-pack contents go through registerInscanORPack with scan type 1 and
		// return here, so the stay, flag and scan handling below never runs for them.
		if (super.isORPack(uniqueItem) || super.isORPackContent(uniqueORPack)) {
			registerInscanORPack(uniqueItemToUpdate, uniqueItem, 1, uniqueORPack);
			return;
		}

		// One timestamp feeds the last inscan, last scan and stay change dates so they match
		// exactly; the new stay is the cache's stay for group 1, code 30.
		final Timestamp currentTimestamp = Timestamp.valueOf(LocalDateTime.now());
		uniqueItemToUpdate.setLastInScanDate(currentTimestamp);
		uniqueItemToUpdate.setLastScanDate(currentTimestamp);
		uniqueItemToUpdate.setPrevStay(uniqueItem.getStay());
		uniqueItemToUpdate.setStayChangeDate(currentTimestamp);
		final long inscanSoilReceivedStayID = appServerCache.getStayID(1, 30, super.getCurrentLocale());
		uniqueItemToUpdate.setStay(new Stay(inscanSoilReceivedStayID));

		// The stay and dates above reach storage only through storeInfo on an accepted scan. A
		// rejected scan still has its flags processed and gets a scan record with transaction type
		// 0.
		if (scanAccepted) {
			registerInscan(uniqueItem, uniqueItemToUpdate);
			pdUniqueItem.storeInfo(uniqueItemToUpdate);
		}

		// Flags are taken from the caller's item because processFlags marks deletions on, and
		// stores, the list held by uniqueItemToUpdate.
		uniqueItemToUpdate.setAllUniqueItemFlags(uniqueItem.getAllUniqueItemFlags());
		final List<ScanFlagVO> scanFlagList = processFlags(uniqueItemToUpdate, acceptedFlags);
		createScan(uniqueItemToUpdate, scanAccepted ? 1 : 0, scanFlagList, 1);
	}

	/**
	 * Runs the side effects of an accepted inscan. Changes to uniqueItemToUpdate made here
	 * (bundle, washes, status, loan, route, distribution point) are stored by the caller after
	 * this returns, so they must stay in memory only.
	 */
	private void registerInscan(final UniqueItem uniqueItem, final UniqueItem uniqueItemToUpdate)
			throws ServerArchipelException {

		// Clears the bundle link on uniqueItemToUpdate; the item's stored bundle reference changes
		// only when the caller stores it.
		markBundleAsUsedAndCreateBundleHistory(uniqueItemToUpdate);

		// Washes are counted only when the inherited rule allows it for scan type 1. Non-pool
		// items also add 1 to their this-issue counter in storage.
		if (super.shouldIncreaseWashes(uniqueItem, 1)) {
			uniqueItemToUpdate.setWashesTotal(uniqueItemToUpdate.getWashesTotal() + 1);
			if (uniqueItem instanceof UniqueItemNonPool) {
				pdUniqueItemNonPool.updateByAddingToWashesThisIssue(uniqueItem.getID(), 1);
			}
			// The max-washes check reads the caller's item, whose washes total this increment does
			// not change.
			addAutomaticFlagForMaxWashes(uniqueItem);

		}

		// Non-pool items have their deposit stock location column emptied directly in storage.
		if (uniqueItem instanceof UniqueItemNonPool) {
			super.pdUniqueItem.updateColumn("UNIQUEITEMNONPOOL", "UNIQUEITEM_ID", uniqueItem.getID(),
					"DEPOSITSTOCKLOCATION", "", 12);
		}

		// May switch an assigned item into circulation, depending on the BRINGINCIRCATINSCAN
		// setting.
		putUniqueItemInCirculation(uniqueItem, uniqueItemToUpdate);

		// A garment on an unrelated loan counts as returned: the loan's returned quantity goes up
		// by one and the link on the item is dropped.
		if (uniqueItem.getUnrelatedLoan() != null) {
			pdUnrelatedLoan.increaseReturnedQty(uniqueItem.getUnrelatedLoan().getID());
			uniqueItemToUpdate.setUnrelatedLoan(null);
		}

		disconnectPoolGarmentFromTemporaryAssignment(uniqueItem);

		// Passing null as the order pack makes updateOnSiteInventory use the item's own product,
		// size and finishing method.
		updateOnSiteInventory(uniqueItem, null);

		updateUniqueItemRouteInfoForInscan(uniqueItem, uniqueItemToUpdate);

		// Pool-only steps. The product list per customer is looked up again when it is missing or
		// has no customer ID above 0, because createDeliveryVariation reads it.
		if (uniqueItem instanceof UniqueItemPool) {
			final UniqueItemPool uniqueItemPool = (UniqueItemPool) uniqueItem;
			if (uniqueItemPool.getPlpc() == null || uniqueItemPool.getPlpc().getCustomerID() <= 0) {
				uniqueItemPool.setPlpc(super.getProductListPerCustomer(null, uniqueItemPool));
			}
			createDeliveryVariation(uniqueItemPool, false);

			// The distribution point moves into the last-distribution-point link and is cleared
			// only on uniqueItemToUpdate. The caller's uniqueItemPool keeps it, and
			// createGDTransactionForGeneralPoolItem below needs it.
			if (uniqueItemPool.getDistributionPoint() != null) {
				((UniqueItemPool) uniqueItemToUpdate)
						.setLastDistributionPointLink(new DistributionPointLink(uniqueItemPool.getDistributionPoint().getID()));
				((UniqueItemPool) uniqueItemToUpdate).setDistributionPoint(null);
			}

			pdUniqueItemLoss.updateReturnedDateForInscan(uniqueItemPool.getID(), Date.valueOf(LocalDate.now()));

			createGDTransactionForGeneralPoolItem(uniqueItemPool, Timestamp.valueOf(LocalDateTime.now()));

		}

		// Runs last so that the rent stop end date sees the item after all the inscan changes; it
		// only acts on non-pool items.
		updateTemporaryRentStopEndDate(uniqueItemToUpdate);

	}

	/**
	 * With no bundle, nothing changes. With a bundle, the link on the item is always cleared. Only
	 * a bundle in the cache's BN/20 status whose contents type is "U" moves to the BN/24 status,
	 * with a history row.
	 */
	private void markBundleAsUsedAndCreateBundleHistory(UniqueItem uniqueItemToUpdate) throws ServerArchipelException {

		UniqueBundle uniqueBundle = uniqueItemToUpdate.getUniqueBundle();
		if (uniqueBundle == null) {
			return;
		}
		pdUniqueBundle.loadInfo(uniqueBundle);
		long bundleScannedOutStatusID = appServerCache.getStatusID("BN", "20", super.getCurrentLocale());
		if (uniqueBundle.getStatus().getID() == bundleScannedOutStatusID) {
			if ("U".equals(uniqueBundle.getContentsType())) {
				long usedStatusID = appServerCache.getStatusID("BN", "24", super.getCurrentLocale());

				// The history row is written before the STATUS_ID column changes, so it can take
				// the bundle's current status as the previous status.
				createUniqueBundleHistory(uniqueBundle, usedStatusID);

				pdUniqueBundle.updateColumn("UNIQUEBUNDLE", "STATUS_ID", uniqueBundle.getID(), usedStatusID);
			}
		}

		uniqueItemToUpdate.setUniqueBundle(null);
	}

	/**
	 * Logs the bundle status change with transaction type 1040. The stay and previous stay are
	 * both the bundle's current stay, because only the status changes.
	 */
	private void createUniqueBundleHistory(UniqueBundle uniqueBundle, long usedStatusID) throws ServerArchipelException {
		UniqueBundleHistory uniqueBundleHistory = new UniqueBundleHistory();
		uniqueBundleHistory.setUniqueBundle(uniqueBundle);
		uniqueBundleHistory.setBusinessUnit(super.getCurrentBusinessUnit());
		uniqueBundleHistory.setScanTimestamp(Timestamp.valueOf(LocalDateTime.now()));
		uniqueBundleHistory.setTransactionType(new TransactionType(1040));
		uniqueBundleHistory.setDistributionPoint(uniqueBundle.getDistributionPoint());
		uniqueBundleHistory.setStatusId(usedStatusID);
		uniqueBundleHistory.setPrevStatusId(uniqueBundle.getStatus().getID());
		uniqueBundleHistory.setStayId(uniqueBundle.getStay().getID());
		uniqueBundleHistory.setPrevStayId(uniqueBundle.getStay().getID());
		uniqueBundleHistory.setScanStation(super.getCurrentWorkstation().getCode());
		pdUniqueBundleHistory.create(uniqueBundleHistory);
	}

	/**
	 * Setting BRINGINCIRCATINSCAN decides this step for an item in the UI/30 status. A value of 0
	 * always moves it to UI/20. A value of 1 moves it only for a first, delivered, non-pool issue
	 * (see isPutInCircForAssignedDelivered). Any other value, for example 2, leaves the status
	 * alone.
	 */
	private void putUniqueItemInCirculation(final UniqueItem uniqueItem, final UniqueItem uniqueItemToUpdate)
			throws ServerArchipelException {

		final int bringInCircAtInscan = super.getIntSettingValue("BRINGINCIRCATINSCAN");
		final long assignStatusID = appServerCache.getStatusID("UI", "30", super.getCurrentLocale());
		if (uniqueItem.getStatus().getID() == assignStatusID
				&& (bringInCircAtInscan == 0 || isPutInCircForAssignedDelivered(uniqueItem, bringInCircAtInscan))) {

			uniqueItemToUpdate.setPrevStatus(uniqueItem.getStatus());
			final long inCirculationStatusID = appServerCache.getStatusID("UI", "20", super.getCurrentLocale());
			uniqueItemToUpdate.setStatus(new Status(inCirculationStatusID));
			uniqueItemToUpdate.setStatusChangeDate(Timestamp.valueOf(LocalDateTime.now()));
			// Writes a scan with transaction type 26 and updates the issue dates, counts and
			// history; startRentFrom is then set to 1 on the updated item.
			putAssignedInCirculation(uniqueItem, uniqueItemToUpdate, 26, inCirculationStatusID);
			uniqueItemToUpdate.setStartRentFrom(1);

			// The replacement update runs before the removal below. Any issuing work order
			// triggers the removal, but only a replacement work order triggers the update.
			if (uniqueItem.getUniqueItemFixedInfo().getIssuedByWorkOrder() != null
					&& isReplacementWorkOrder(uniqueItem.getUniqueItemFixedInfo().getIssuedByWorkOrder().getID())) {
				super.pdUniqueItemFlag.updateUniqueItemFlagWhenReplaced(-1,
						uniqueItem.getUniqueItemFixedInfo().getIssuedByWorkOrder().getID(), -1, true);
			}
			if (uniqueItem.getUniqueItemFixedInfo().getIssuedByWorkOrder() != null) {
				super.pdUniqueItemFlag.removeUniqueItemFlagWhenReplaced(
						uniqueItem.getUniqueItemFixedInfo().getIssuedByWorkOrder().getID(), -1, -1, false);
			}
		}
	}

	private void disconnectPoolGarmentFromTemporaryAssignment(final UniqueItem uniqueItem)
			throws ServerArchipelException {
		// Applies to pool items (poolItem equal to 1) and to items that have a dummy record for a
		// pool wearer.
		if (uniqueItem.getPoolItem() == 1 || super.pdUniqueItem.existsDummyForPoolWearer(uniqueItem.getID())) {
			pdWearerTempAssignment.disconnectPoolGarmentFromTemporaryAssignment(uniqueItem.getID());
		}
	}

	/**
	 * True only when the work order exists, has a reason code whose inventory trigger is 6, has
	 * replacement flag 3 and starts rent from 3; a missing order or reason code gives false.
	 */
	protected boolean isReplacementWorkOrder(final long workOrderID) throws ServerArchipelException {

		final WorkOrder wo = this.pdWorkOrder.getMinimumInfoForReplacement(workOrderID);
		return wo != null && wo.getReasonCode() != null && wo.getReasonCode().getInventoryTrigger() == 6
				&& wo.getActivateReplacementFlag() == 3 && wo.getStartRentFrom() == 3;
	}

	/**
	 * Returns one ScanFlagVO per flag that has options. Flags without options are not reported but
	 * are still stored by storeAll. With no flags at all, nothing is stored and an empty list is
	 * returned. acceptedFlags must not be null once any flag has options, because contains is
	 * called on it.
	 */
	private List<ScanFlagVO> processFlags(final UniqueItem uniqueItem, final List<Long> acceptedFlags)
			throws ServerArchipelException {
		if (ABSCollectionsUtils.isEmpty(uniqueItem.getAllUniqueItemFlags())) {
			return new ArrayList<>();
		}

		final List<ScanFlagVO> scanFlagList = new ArrayList<>();
		for (final UniqueItemFlag uif : uniqueItem.getAllUniqueItemFlags()) {
			if (ABSCollectionsUtils.isNotEmpty(uif.getAllFlagOptions())) {
				final boolean flagAccepted = acceptedFlags.contains(uif.getID());

				// A flag with a remove option is marked 'D' when it has no confirm option, or when
				// it has one and the user accepted it. Example: remove plus confirm, not accepted,
				// keeps the flag; remove alone deletes it whatever the answer.
				if (uif.getAllFlagOptions().stream().anyMatch(FlagOptions::isRemove)
						&& (flagAccepted && uif.getAllFlagOptions().stream().anyMatch(FlagOptions::isConfirm)
								|| uif.getAllFlagOptions().stream().noneMatch(FlagOptions::isConfirm))) {
					uif.setDbFlag('D');
				}

				ScanFlagVO scanFlagVO = new ScanFlagVO();
				scanFlagVO.setID(uif.getID());
				// The Y/N answer is filled only for flags that ask for confirmation; for other
				// flags the response is left unset.
				if (uif.getAllFlagOptions().stream().anyMatch(FlagOptions::isConfirm)) {
					scanFlagVO.setFlagResponse(flagAccepted ? "Y" : "N");
				}
				scanFlagList.add(scanFlagVO);

			}
		}
		pdUniqueItemFlag.storeAll(uniqueItem.getID(), uniqueItem.getAllUniqueItemFlags());
		return scanFlagList;
	}

	/**
	 * Scan types used by the callers: 1 inscan, 2 clean, 3 repair, 4 rewash, 6 checkpoint.
	 * transactionTypeID is 0 for rejected scans, and scanFlagList is null on the order-pack paths.
	 */
	private void createScan(final UniqueItem uniqueItem, final long transactionTypeID,
			final List<ScanFlagVO> scanFlagList, int scanType) throws ServerArchipelException {

		final Scan scan = uniqueItem.makeScan(ServerSessionMgr.getCurrentSession().toUserSession(), transactionTypeID);
		scan.setReasonCode(null);
		scan.setDaysLate(0);
		if (uniqueItem.getUniqueItemRoute() != null) {
			// Only inscans record the day offset from the last in date. Clean scans (type 2) take
			// the last out route; every other type takes the last in route.
			if (scanType == 1) {
				int daysDiff = getScanDateOffset(uniqueItem.getUniqueItemRoute().getLastInDate());
				scan.setScanDateOffset(daysDiff);
			}
			scan.setRoute(scanType == 2 ? uniqueItem.getUniqueItemRoute().getLastOutRoute()
					: uniqueItem.getUniqueItemRoute().getLastInRoute());
		}

		if (scanType == 4) {
			scan.setWashingProcess(uniqueItem.getWashingProcess());
		}

		scan.setAllFlags(scanFlagList);

		super.pdScan.create(scan);
	}

	/**
	 * Also called from outside this class. It writes an in-circulation scan with issue date today,
	 * then updates the first issue date (only if empty), the last issue date and the issue count.
	 * Example: 3 issues become 4. It stores the fixed info and updates the issue history's
	 * in-circulation date.
	 */
	public void putAssignedInCirculation(final UniqueItem uniqueItem, final UniqueItem uniqueItemToUpdate,
			final long transactionTypeID, final long inCirculationStatusID) throws ServerArchipelException {

		final Scan scan = uniqueItemToUpdate.makeScan(ServerSessionMgr.getCurrentSession().toUserSession(),
				transactionTypeID);
		scan.setBusinessUnit(uniqueItem.getBusinessUnit());
		scan.setStatus(new Status(inCirculationStatusID));

		final Date today = Date.valueOf(LocalDate.now());
		scan.setIssueDate(today);
		scan.setDaysLate(0);
		scan.setReasonCode(uniqueItem.getUniqueItemFixedInfo().getReasonCode());
		scan.setQualityGrade(uniqueItem.getUniqueItemFixedInfo().getQualityGrade());
		super.pdScan.create(scan);

		// update first issue date, last issue date and number of issues in
		// uniqueItemFixedInfo
		if (uniqueItemToUpdate.getUniqueItemFixedInfo().getFirstIssueDate() == null) {
			uniqueItemToUpdate.getUniqueItemFixedInfo().setFirstIssueDate(today);
		}
		uniqueItemToUpdate.getUniqueItemFixedInfo().setLastIssueDate(today);
		uniqueItemToUpdate.getUniqueItemFixedInfo()
				.setNumberOfIssues(uniqueItem.getUniqueItemFixedInfo().getNumberOfIssues() + 1);

		// update end date of full rent
		if (uniqueItem.getStartRentFrom() != 4 && uniqueItem.getStartRentFrom() != 5) {
			uniqueItemToUpdate.getUniqueItemFixedInfo()
					.setEndDateFullRent(pdProductListPerCustomer.getEndDateFullRent(uniqueItem.getCustomer().getID(),
							uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(),
							uniqueItem.getFinishingMethod().getID(),
							uniqueItem.getUniqueItemFixedInfo().getDaysInCircPrevIssue()));
		}

		// update number of days in stock
		if (uniqueItem.getUniqueItemFixedInfo().getLastOnStockDate() != null) {
			uniqueItemToUpdate.getUniqueItemFixedInfo()
					.setDaysInStockPrevious(uniqueItem.getUniqueItemFixedInfo().getDaysInStockPrevious()
							+ ABSDateUtils.getDaysBetween(today, uniqueItem.getUniqueItemFixedInfo().getLastOnStockDate()));
		}

		super.pdUniqueItemFixedInfo.storeInfo(uniqueItemToUpdate.getUniqueItemFixedInfo());

		pdIssueHistory.updateInCirculationDate(uniqueItem.getID(), today);
	}

	/**
	 * Only setting value 1 gets here with a chance of true. The item must be non-pool, never
	 * issued before, start rent from 3 and have a wearer employment, and a delivery scan for that
	 * employment must exist.
	 */
	private boolean isPutInCircForAssignedDelivered(final UniqueItem uniqueItem, final int bringInCircAtInscan)
			throws ServerArchipelException {
		if (bringInCircAtInscan == 1) {
			if (uniqueItem.getUniqueItemFixedInfo().getFirstIssueDate() == null && uniqueItem.getStartRentFrom() == 3
					&& uniqueItem instanceof UniqueItemNonPool) {
				final UniqueItemNonPool uniqueItemNonPool = (UniqueItemNonPool) uniqueItem;
				if (uniqueItemNonPool.getWearerEmployment() != null) {
					return pdDeliveryScan.isUniqueItemDelivered(uniqueItem.getID(),
							uniqueItemNonPool.getWearerEmployment().getID());
				}
			}
		}
		return false;
	}

	/**
	 * Does nothing without both a customer and a distribution point, or when RECORDONSITEINVENTORY
	 * is off. For order-pack content, the pack's product, size and finishing method are used
	 * instead of the item's.
	 */
	private void updateOnSiteInventory(final UniqueItem uniqueItem, final UniqueItem uniqueORPack)
			throws ServerArchipelException {
		final Customer customer = super.getCustomer(uniqueItem);
		final DistributionPoint distributionPoint = super.getUniqueItemDistributionPoint(uniqueItem);
		if (customer == null || distributionPoint == null) {
			return;
		}

		if (super.getBooleanSettingValue("RECORDONSITEINVENTORY")) {
			boolean isOrPackContent = super.isORPackContent(uniqueORPack);
			long productID = isOrPackContent ? uniqueORPack.getProduct().getID() : uniqueItem.getProduct().getID();
			long sizeID = isOrPackContent ? uniqueORPack.getSizeDefinition().getID() : uniqueItem.getSizeDefinition().getID();
			long finishingMethodID = isOrPackContent ? uniqueORPack.getFinishingMethod().getID()
					: uniqueItem.getFinishingMethod().getID();
			pdOnSiteInventoryAdjustment.updateOnSiteInventoryAdjustment(Date.valueOf(LocalDate.now()), customer.getID(),
					distributionPoint.getID(), productID, sizeID, finishingMethodID, 5, null, -1, true, null);
		}
	}

	/**
	 * Only general pool items count: no related customer and a distribution point set. The
	 * dispenser is found by the point's customer and delivery point. It must not use interface 6
	 * and must belong to a general-pool customer dispenser.
	 */
	private void createGDTransactionForGeneralPoolItem(final UniqueItemPool uniqueItemPool, final Timestamp timestamp)
			throws ServerArchipelException {

		final DistributionPoint dp = uniqueItemPool.getDistributionPoint();
		if (uniqueItemPool.getRelatedCustomer() != null || dp == null) {
			return;
		}

		final GarmentDispenser gd = pdGarmentDispenser.getGarmentDispenserForDeliveryPoint(
				dp.getDepartment().getCustomer().getID(), dp.getDeliveryPoint().getID());
		if (gd != null && gd.getInterfaceI() != 6
				&& pdCustomerGarmentDispenser.isGeneralPoolCustomerGarmentDispenser(
						dp.getDepartment().getCustomer().getID(), gd.getInterfaceI(), gd.getSequenceNumber())) {
			final long gdTransactionStatusID = appServerCache.getStatusID("GD", "10", super.getCurrentLocale());
			final GDTransaction gdTransaction = new GDTransaction();
			gdTransaction.setCustomer(dp.getDepartment().getCustomer());
			gdTransaction.setGdTransactionType(21);
			gdTransaction.setCreationDate(timestamp);
			gdTransaction.setStatus(new Status(gdTransactionStatusID));
			gdTransaction.setGarmentDispenserCode(gd.getCode());
			gdTransaction.setPrimaryID(uniqueItemPool.getPrimaryID());
			// The last issue date comes from the last outscan, falling back to the given
			// timestamp; counters are 0, with no personalization, credit or customer ownership.
			gdTransaction
					.setLastIssueDate(uniqueItemPool.getLastOutScanDate() == null ? ABSDateUtils.fromTimestampToDate(timestamp)
							: ABSDateUtils.fromTimestampToDate(uniqueItemPool.getLastOutScanDate()));
			gdTransaction.setProductCode(uniqueItemPool.getProduct().getCode());
			gdTransaction.setSizeCode(uniqueItemPool.getSizeDefinition().getCode());
			gdTransaction.setNumberOfWashings(0);
			gdTransaction.setBusinessUnit(uniqueItemPool.getBusinessUnit());
			gdTransaction.setChangesPerWeek(0);
			gdTransaction.setPersonalizedItem(false);
			gdTransaction.setCredit(0);
			gdTransaction.setCustomerOwned(false);
			pdGDTransaction.create(gdTransaction);
		}
	}

	/**
	 * Non-pool items with a route only. The route copy from makeCopy is what gets edited and
	 * stored. When a route control exists for the planned out route and date, the stop is updated,
	 * and a missing planned out stop is filled if a planned out date exists.
	 */
	protected void updateUniqueItemRouteInfoForInscan(final UniqueItem uniqueItem, final UniqueItem uniqueItemToUpdate)
			throws ServerArchipelException {

		if (!(uniqueItem instanceof UniqueItemNonPool)) {
			return;
		}

		final UniqueItemNonPool uniqueItemNonPool = (UniqueItemNonPool) uniqueItem;

		if (uniqueItem.getUniqueItemRoute() == null) {
			return;
		}
		uniqueItemToUpdate.setUniqueItemRoute((UniqueItemRoute) uniqueItem.getUniqueItemRoute().makeCopy());

		final RouteControl rc = getRouteControl(uniqueItem.getUniqueItemRoute().getPlannedOutRoute(),
				uniqueItem.getUniqueItemRoute().getPlannedOutDate());
		if (rc != null) {
			final long delPointID = super.getDeliveryPointIDForUniqueItemNonPool(uniqueItemNonPool);
			this.pdStop.updateStopForInscan(uniqueItem.getCustomer().getID(), rc.getID(), delPointID);

			if (uniqueItem.getUniqueItemRoute().getPlannedOutStop() == null
					&& uniqueItem.getUniqueItemRoute().getPlannedOutDate() != null) {
				final Stop plannedOutStop = pdStop
						.getStopForCustomerAndRouteControl(uniqueItem.getCustomer().getID(), rc.getID(), delPointID);

				uniqueItemToUpdate.getUniqueItemRoute().setPlannedOutStop(plannedOutStop);
			}
		}
		// The item's planned delivery date follows the stored route's planned out date, which may
		// be null.
		pdUniqueItemRoute.createOrStoreInscan(uniqueItemToUpdate.getUniqueItemRoute());
		uniqueItemToUpdate.setPlannedDeliveryDate(uniqueItemToUpdate.getUniqueItemRoute().getPlannedOutDate());
	}

	/**
	 * Clean-scan counterpart of the inscan route update. It works from the last out route and
	 * date, fills a missing last out stop and records the route control as the planned out route
	 * control, which createDeliveryScan reads later.
	 */
	protected void updateUniqueItemRouteInfoForCleanScan(final UniqueItem uniqueItem,
			final UniqueItem uniqueItemToUpdate) throws ServerArchipelException {

		if (!(uniqueItem instanceof UniqueItemNonPool)) {
			return;
		}

		final UniqueItemNonPool uniqueItemNonPool = (UniqueItemNonPool) uniqueItem;

		if (uniqueItem.getUniqueItemRoute() == null) {
			return;
		}
		uniqueItemToUpdate.setUniqueItemRoute((UniqueItemRoute) uniqueItem.getUniqueItemRoute().makeCopy());

		final RouteControl rc = getRouteControl(uniqueItem.getUniqueItemRoute().getLastOutRoute(),
				uniqueItem.getUniqueItemRoute().getLastOutDate());
		if (rc != null) {
			final long delPointID = super.getDeliveryPointIDForUniqueItemNonPool(uniqueItemNonPool);
			if (uniqueItem.getUniqueItemRoute().getLastOutStop() == null
					&& uniqueItem.getUniqueItemRoute().getLastOutDate() != null) {
				final Stop lastOutStop = this.pdStop.getStopForCustomerAndRouteControl(
						uniqueItem.getCustomer().getID(), rc.getID(), delPointID);

				uniqueItemToUpdate.getUniqueItemRoute().setLastOutStop(lastOutStop);
			}
			uniqueItemToUpdate.getUniqueItemRoute().setPlannedOutRouteControl(rc);
		}

		createOrUpdateUniqueItemRouteForOutscan(uniqueItemToUpdate);
	}

	/**
	 * Chooses between store and create depending on whether a route row already exists for the
	 * item.
	 */
	private void createOrUpdateUniqueItemRouteForOutscan(final UniqueItem uniqueItemToUpdate)
			throws ServerArchipelException {

		if (pdUniqueItemRoute.existsUniqueItemRouteForUI(uniqueItemToUpdate.getID())) {
			pdUniqueItemRoute.store(uniqueItemToUpdate.getUniqueItemRoute());
		} else {
			pdUniqueItemRoute.create(uniqueItemToUpdate.getUniqueItemRoute());
		}
	}

	/**
	 * Looks up the route control only for a route with ID above 0 and a delivery date. Settings 3
	 * and 4 of ROUTECONTROLCREATION also create one when none is found. With any other value, for
	 * example 1, a missing control returns null.
	 */
	public RouteControl getRouteControl(final Route route, final Date deliveryDate) throws ServerArchipelException {

		RouteControl routeControl = null;
		if (route != null && route.getID() > 0 && deliveryDate != null) {
			routeControl = pdRouteControl.getRouteControlForRouteAndDate(route.getID(), deliveryDate);
		}

		final int routeControlCreation = super.getIntSettingValue("ROUTECONTROLCREATION");
		if (!(routeControlCreation == 3 || routeControlCreation == 4)) {
			return routeControl;
		}

		if (route != null && route.getID() > 0 && deliveryDate != null && routeControl == null) {
			routeControl = createRouteControl(route, deliveryDate);
		}

		return routeControl;
	}

	/**
	 * The route is loaded first so that plant, driver, packing day, deadline, loading dock and
	 * truck are filled. The control starts with ID -1, all four statuses at 1, printing flags
	 * false and every money total at 0 before it is created.
	 */
	private RouteControl createRouteControl(final Route route, final Date deliveryDate) throws ServerArchipelException {
		pdRoute.loadInfoForCreateRouteControl(route);
		final RouteControl routeControl = new RouteControl(-1);
		routeControl.setPlant(route.getPlant());
		routeControl.setDrivingDate(deliveryDate);
		routeControl.setRoute(route);
		routeControl.setOriginalDrivingDate(deliveryDate);
		routeControl.setPackingstatus(1);
		routeControl.setSettlementstatus(1);
		routeControl.setSoilcountstatus(1);
		routeControl.setInvoicesGenStatus(1);
		routeControl.setSoilTicketPrinted(false);
		routeControl.setRouteListPrinted(false);
		routeControl.setDriver(route.getDriver());
		routeControl.setPackingDay(route.getPackingDay());
		routeControl.setPackingDeadline(route.getPackingDeadLine());
		routeControl.setLoadingDock(route.getLoadingDock());
		routeControl.setStartTime(null);
		routeControl.setReturnDate(null);
		routeControl.setReturnTime(null);
		routeControl.setTotalChargePreBilled(0.);
		routeControl.setTotalChargeMinusAdj(0.);
		routeControl.setTotalChargePlusAdj(0.);
		routeControl.setTotalChargeUndelivered(0.);
		routeControl.setTotalChargePayThisAmnt(0.);
		routeControl.setTotalCodPreBilled(0.);
		routeControl.setTotalCodMinusAdj(0.);
		routeControl.setTotalCodPlusAdj(0.);
		routeControl.setTotalCodUndelivered(0.);
		routeControl.setTotalCodPayThisAmnt(0.);
		routeControl.setTotalCodDelayed(0.);
		routeControl.setTotalCashCollected(0.);
		routeControl.setVoucherAmount(0.);
		routeControl.setOverageAmount(0.);
		routeControl.setTotalChargeCollections(0.);
		routeControl.setTruck(route.getTruck());

		pdRouteControl.create(routeControl);
		return routeControl;
	}

	/**
	 * Assumes the pool item has a distribution point. It returns true only when a dispenser exists
	 * for that point, its customer dispenser is a general pool with order upon issue, and the item
	 * already has an issue scan.
	 */
	public boolean skipDVCreation(final UniqueItemPool uniqueItemPool) throws ServerArchipelException {
		final DistributionPoint dp = uniqueItemPool.getDistributionPoint();
		final GarmentDispenser gd = pdGarmentDispenser.getGarmentDispenserForDeliveryPoint(
				dp.getDepartment().getCustomer().getID(), dp.getDeliveryPoint().getID());

		return gd != null
				&& pdCustomerGarmentDispenser.existsGeneralPoolWithOrderUponIssueCGD(
						dp.getDepartment().getCustomer().getID(), gd.getInterfaceI(), gd.getSequenceNumber())
				&& pdScan.existsIssueScanPool(uniqueItemPool.getID());
	}

	/**
	 * No variation is created without a distribution point, a product list per customer, or a
	 * delayed even exchange above 0. For non-order-pack items, it is also skipped when
	 * skipDVCreation is true. The item's route must be set, because its planned out date is read.
	 */
	public void createDeliveryVariation(final UniqueItemPool uniqueItemPool, final boolean isORPack)
			throws ServerArchipelException {
		if (uniqueItemPool.getDistributionPoint() == null || uniqueItemPool.getPlpc() == null
				|| uniqueItemPool.getPlpc().getDelayedEvenExchange() <= 0
				|| !isORPack && skipDVCreation(uniqueItemPool)) {
			return;
		}

		final Date deliveryDate = uniqueItemPool.getUniqueItemRoute().getPlannedOutDate() != null
				? uniqueItemPool.getUniqueItemRoute().getPlannedOutDate()
				: Date.valueOf(LocalDate.now());
		// For order packs, a product list entry whose inactive date is on or before today is
		// skipped when no phase-out conversion product exists (a negative result).
		if (isORPack && ABSDateUtils.compareSQLDates(uniqueItemPool.getPlpc().getDateInactive(),
				Date.valueOf(LocalDate.now())) <= 0 && pdProductConversionCPL.getPhaseOutConversionProduct(
						uniqueItemPool.getPlpc().getProduct().getID(), uniqueItemPool.getPlpc().getSizeDefinition().getID(),
						uniqueItemPool.getPlpc().getFinishingMethod().getID(), uniqueItemPool.getDistributionPoint().getID(),
						deliveryDate) < 0) {
			return;
		}
		final DeliveryVariations delVars = new DeliveryVariations();
		delVars.setDistributionPoint(uniqueItemPool.getDistributionPoint());
		// Order packs take product, size and finishing method from the product list entry; other
		// items take their own. Each variation has amount 1.
		delVars.setProduct(isORPack ? uniqueItemPool.getPlpc().getProduct() : uniqueItemPool.getProduct());
		delVars.setSizeDefinition(
				isORPack ? uniqueItemPool.getPlpc().getSizeDefinition() : uniqueItemPool.getSizeDefinition());
		delVars.setFinishingMethod(
				isORPack ? uniqueItemPool.getPlpc().getFinishingMethod() : uniqueItemPool.getFinishingMethod());
		delVars.setAddToExistingPN(isORPack && super.getBooleanSettingValue("ADDORSTOEXISTINGPN"));
		delVars.setDeliveryDate(deliveryDate);
		delVars.setAmount(1);
		delVars.setFixedAmount(false);
		// The variation is marked processed only when ALWAYSCONSIDERDELSTOPCPL is 2 and a
		// temporary delivery stop covers its product, size, finishing method, point and date.
		final boolean processed = super.getIntSettingValue("ALWAYSCONSIDERDELSTOPCPL") == 2
				&& pdTemporaryDeliveryStop.hasTemporaryDeliveryStop(delVars.getProduct().getID(),
						delVars.getSizeDefinition().getID(), delVars.getFinishingMethod().getID(),
						delVars.getDistributionPoint().getID(), delVars.getDeliveryDate());
		delVars.setProcessed(processed);
		delVars.setOrigin(1);
		delVars.setSoilCountSubType(7);
		delVars.setUpdateRentQty(false);
		final long phaseOutProdID = pdProductConversionCPL.getPhaseOutConversionProduct(delVars.getProduct().getID(),
				delVars.getSizeDefinition().getID(), delVars.getFinishingMethod().getID(),
				delVars.getDistributionPoint().getID(), delVars.getDeliveryDate());
		// With a phase-out product, the variation is moved to the destination product, size and
		// finishing method, but only when all three IDs come back.
		if (phaseOutProdID > 0) {
			final List<Long> prodSizeFM = pdProductConversion.getPhaseOutDestinationProdSizeFM(delVars.getProduct().getID(),
					delVars.getSizeDefinition().getID(), delVars.getFinishingMethod().getID(), phaseOutProdID);
			if (prodSizeFM.size() == 3) {
				delVars.setProduct(new Product(prodSizeFM.get(0)));
				delVars.setSizeDefinition(new SizeDefinition(prodSizeFM.get(1)));
				delVars.setFinishingMethod(new FinishingMethod(prodSizeFM.get(2)));
			}
		}

		pdDeliveryVariations.createOrStoreDV(delVars, true);
	}

	/**
	 * Reverts outscan traces after a later plant scan. The item is flagged as delivered from stock
	 * again if its delivery scan was from stock, and with RETURNDELIVERYSCAN set to 1 the delivery
	 * scan without a packing note is removed.
	 */
	private void undoOutscan(final long uniqueItemID) throws ServerArchipelException {

		if (pdDeliveryScan.isFromStock(uniqueItemID)) {
			super.pdUniqueItem.updateColumn("UNIQUEITEM", "DELIVERYFROMSTOCK", uniqueItemID, true);
		}

		if (super.getIntSettingValue("RETURNDELIVERYSCAN") == 1) {
			pdDeliveryScan.removeDeliveryScanNoPackingNote(uniqueItemID);
		}

	}

	/**
	 * Same structure as processInscan, with scan type 6 and the stay for group 1, code 33. Its
	 * order-pack lookup passes false where the other scans pass true, and it does not set the last
	 * inscan date.
	 */
	public void processCheckPointScan(final UniqueItem uniqueItem, final boolean scanAccepted,
			final List<Long> acceptedFlags) throws ServerArchipelException {

		final UniqueItem uniqueItemToUpdate = uniqueItem instanceof UniqueItemNonPool
				? new UniqueItemNonPool(uniqueItem.getID())
				: new UniqueItemPool(uniqueItem.getID());
		final UniqueORPack uniqueORPack = pdProductORPack.getORPackForUniqueItem(uniqueItem.getID(), false);
		pdUniqueItem.loadInfo(uniqueItemToUpdate);
		if (uniqueItem instanceof UniqueItemNonPool) {
			((UniqueItemNonPool) uniqueItemToUpdate)
					.setWearerEmployment(((UniqueItemNonPool) uniqueItem).getWearerEmployment());
		}

		super.loadDeliveryPoint(uniqueItem);
		if (uniqueItem.getUniqueItemFixedInfo() == null) {
			super.loadUniqueItemFixedInfo(uniqueItem);
		}
		uniqueItemToUpdate.setUniqueItemFixedInfo(uniqueItem.getUniqueItemFixedInfo());

		if (super.isORPack(uniqueItem) || super.isORPackContent(uniqueORPack)) {
			registerInscanORPack(uniqueItemToUpdate, uniqueItem, 6, uniqueORPack);
			return;
		}

		final Timestamp currentTimestamp = Timestamp.valueOf(LocalDateTime.now());
		uniqueItemToUpdate.setLastScanDate(currentTimestamp);
		uniqueItemToUpdate.setPrevStay(uniqueItem.getStay());
		uniqueItemToUpdate.setStayChangeDate(currentTimestamp);
		final long checkPointInspectionStayID = appServerCache.getStayID(1, 33, super.getCurrentLocale());
		uniqueItemToUpdate.setStay(new Stay(checkPointInspectionStayID));
		// Only an item whose current stay is the cache's stay for group 1, code 20 gets the full
		// inscan registration; any other item only has its route info refreshed. Both then get
		// storeInfo and undoOutscan.
		if (scanAccepted) {
			final long stayOutScanID = appServerCache.getStayID(1, 20, super.getCurrentLocale());
			if (stayOutScanID == uniqueItem.getStay().getID()) {
				registerInscan(uniqueItem, uniqueItemToUpdate);
			} else {
				updateUniqueItemRouteInfoForInscan(uniqueItem, uniqueItemToUpdate);
			}
			pdUniqueItem.storeInfo(uniqueItemToUpdate);
			undoOutscan(uniqueItem.getID());
		}

		uniqueItemToUpdate.setAllUniqueItemFlags(uniqueItem.getAllUniqueItemFlags());
		final List<ScanFlagVO> scanFlagList = processFlags(uniqueItemToUpdate, acceptedFlags);
		createScan(uniqueItemToUpdate, scanAccepted ? 6 : 0, scanFlagList, 6);
	}

	/**
	 * Rewash counterpart of processInscan with scan type 4 and the stay for group 1, code 31.
	 * Washes and rewashes are incremented in memory but only stored when the scan is accepted.
	 */
	public void processRewashScan(final UniqueItem uniqueItem, final boolean scanAccepted,
			final List<Long> acceptedFlags) throws ServerArchipelException {

		final UniqueORPack uniqueORPack = pdProductORPack.getORPackForUniqueItem(uniqueItem.getID(), true);

		final UniqueItem uniqueItemToUpdate = uniqueItem instanceof UniqueItemNonPool
				? new UniqueItemNonPool(uniqueItem.getID())
				: new UniqueItemPool(uniqueItem.getID());
		pdUniqueItem.loadInfo(uniqueItemToUpdate);
		if (uniqueItem instanceof UniqueItemNonPool) {
			((UniqueItemNonPool) uniqueItemToUpdate)
					.setWearerEmployment(((UniqueItemNonPool) uniqueItem).getWearerEmployment());
		}

		super.loadDeliveryPoint(uniqueItem);
		if (uniqueItem.getUniqueItemFixedInfo() == null) {
			super.loadUniqueItemFixedInfo(uniqueItem);
		}
		uniqueItemToUpdate.setUniqueItemFixedInfo(uniqueItem.getUniqueItemFixedInfo());

		if (super.isORPack(uniqueItem) || super.isORPackContent(uniqueORPack)) {
			registerInscanORPack(uniqueItemToUpdate, uniqueItem, 4, uniqueORPack);
			return;
		}

		uniqueItemToUpdate.setWashingProcess(uniqueItem.getWashingProcess());

		final Timestamp currentTimestamp = Timestamp.valueOf(LocalDateTime.now());
		uniqueItemToUpdate.setLastScanDate(currentTimestamp);
		uniqueItemToUpdate.setPrevStay(uniqueItem.getStay());
		uniqueItemToUpdate.setStayChangeDate(currentTimestamp);
		final long rewashStayID = appServerCache.getStayID(1, 31, super.getCurrentLocale());
		uniqueItemToUpdate.setStay(new Stay(rewashStayID));
		uniqueItemToUpdate.setWashesTotal(uniqueItemToUpdate.getWashesTotal() + 1);

		uniqueItemToUpdate.setRewashTotal(uniqueItemToUpdate.getRewashTotal() + 1);
		if (scanAccepted) {
			addAutomaticFlagForMaxWashes(uniqueItem);

			if (uniqueItem instanceof UniqueItemNonPool) {
				pdUniqueItemNonPool.increaseWashesAndRewashesThisIssue(uniqueItem.getID());
			}
			// Route info is refreshed before the planned delivery date is cleared. When any flag
			// is excluded from the completeness check, that cleared date is what storeInfo writes.
			updateUniqueItemRouteInfoForInscan(uniqueItem, uniqueItemToUpdate);

			if (hasFlagWithoutCompletenessCheck(uniqueItem)) {
				uniqueItemToUpdate.setPlannedDeliveryDate(null);
			}

			pdUniqueItem.storeInfo(uniqueItemToUpdate);

			// Removes from storage any flag tied to the automatic flag of event type 19.
			pdUniqueItemFlag.removeUniqueItemFlagForFlag(uniqueItem.getID(), pdAutomaticFlag.getFlagIDForEventType(19));

			undoOutscan(uniqueItem.getID());

			updateTemporaryRentStopEndDate(uniqueItemToUpdate);

			// Records the rewash employee only for an order-servicing business unit, a system user
			// linked to an employee and a product that allows order-pack contents.
			if (super.getCurrentBusinessUnit().isOrServicingBU() && super.getCurrentSystemUser().getEmployee() != null
					&& pdProduct.getORPackContentsAllowed(uniqueItem.getProduct().getID()) != 0) {
				pdUniqueItemFixedInfo.updateRewashEmployeeID(uniqueItem.getID(),
						super.getCurrentSystemUser().getEmployee().getID());
			}

		}

		uniqueItemToUpdate.setAllUniqueItemFlags(uniqueItem.getAllUniqueItemFlags());
		final List<ScanFlagVO> scanFlagList = processFlags(uniqueItemToUpdate, acceptedFlags);
		createScan(uniqueItemToUpdate, scanAccepted ? 4 : 0, scanFlagList, 4);
	}

	/**
	 * Non-pool only. The wearer inventory ID is looked up from the item's row when the object has
	 * none, before the contract service sets the end date to today.
	 */
	private void updateTemporaryRentStopEndDate(UniqueItem uniqueItemToUpdate) throws ServerArchipelException {
		if (uniqueItemToUpdate instanceof UniqueItemNonPool) {
			UniqueItemNonPool uniqueItemNonPool = (UniqueItemNonPool) uniqueItemToUpdate;
			if (uniqueItemNonPool.getWearerInventory() == null) {
				long wearerInventoryID = this.pdApplicationServer.getIdByCode("UNIQUEITEMNONPOOL", "WEARERINVENTORY_ID", 1,
						new String[] { "UNIQUEITEM_ID" }, new Object[] { uniqueItemNonPool.getID() });
				uniqueItemNonPool.setWearerInventory(new WearerInventory(wearerInventoryID));
			}
			contractService.setTemporaryRentStopEndDate(uniqueItemToUpdate, Date.valueOf(LocalDate.now()));
		}
	}

	/**
	 * Only non-pool items are handled; others return without flags or a scan record. An accepted
	 * scan counts washes for scan type 2, resets the delivery fields, moves the item to the stay
	 * for group 1, code 15, updates the route, stores the item and writes a delivery scan.
	 */
	public void processCleanScan(final UniqueItem uniqueItem, final boolean scanAccepted, final List<Long> acceptedFlags)
			throws ServerArchipelException {
		if (!(uniqueItem instanceof UniqueItemNonPool)) {
			return;
		}
		final UniqueItemNonPool uinp = (UniqueItemNonPool) uniqueItem;

		final UniqueItemNonPool uniqueItemToUpdate = new UniqueItemNonPool(uniqueItem.getID());

		pdUniqueItem.loadInfo(uniqueItemToUpdate);
		uniqueItemToUpdate.setWearerEmployment(uinp.getWearerEmployment());

		super.loadDeliveryPoint(uinp);
		if (uniqueItem.getUniqueItemFixedInfo() == null) {
			super.loadUniqueItemFixedInfo(uniqueItem);
		}
		uniqueItemToUpdate.setUniqueItemFixedInfo(uniqueItem.getUniqueItemFixedInfo());

		if (scanAccepted) {
			if (super.shouldIncreaseWashes(uniqueItem, 2)) {
				uniqueItemToUpdate.setWashesTotal(uniqueItemToUpdate.getWashesTotal() + 1);
				pdUniqueItemNonPool.updateByAddingToWashesThisIssue(uniqueItem.getID(), 1);
				addAutomaticFlagForMaxWashes(uniqueItem);
			}

			pdUniqueItem.updateColumn("UNIQUEITEMNONPOOL", "UNIQUEITEM_ID", uniqueItem.getID(), "DEPOSITSTOCKLOCATION", "",
					12);

			final Timestamp timestamp = Timestamp.valueOf(LocalDateTime.now());
			uniqueItemToUpdate.setLastOutScanDate(timestamp);
			uniqueItemToUpdate.setLastScanDate(timestamp);
			uniqueItemToUpdate.setTimestamp(timestamp);
			uniqueItemToUpdate.setPlannedDeliveryDate(null);
			uniqueItemToUpdate.setBatchNumber(null);
			uniqueItemToUpdate.setDeliveryFromStock(false);
			uniqueItemToUpdate.setExpirationDate(null);
			uniqueItemToUpdate.setActiveStockLocation(null);
			uniqueItemToUpdate.setPrevStay(uniqueItem.getStay());
			uniqueItemToUpdate.setStayChangeDate(timestamp);
			final long stayID = appServerCache.getStayID(1, 15, super.getCurrentLocale());
			uniqueItemToUpdate.setStay(new Stay(stayID));
			uniqueItemToUpdate.setLastCleanScanDate(Date.valueOf(LocalDate.now()));

			updateUniqueItemRouteInfoForCleanScan(uniqueItem, uniqueItemToUpdate);
			pdUniqueItem.storeInfo(uniqueItemToUpdate);

			// Runs after storeInfo and receives the caller's item, whose stay and
			// delivery-from-stock values are still the ones from before this scan.
			createDeliveryScan(uniqueItemToUpdate, uinp);
			updateTemporaryRentStopEndDate(uniqueItemToUpdate);
		}

		uniqueItemToUpdate.setAllUniqueItemFlags(uniqueItem.getAllUniqueItemFlags());
		final List<ScanFlagVO> scanFlagList = processFlags(uniqueItemToUpdate, acceptedFlags);
		// Accepted clean scans use transaction type 115 and scan type 2, so createScan records no
		// date offset and takes the last out route.
		createScan(uniqueItemToUpdate, scanAccepted ? 115 : 0, scanFlagList, 2);
	}

	/**
	 * Adds the automatic flag 1 only when a maximum is configured (not 0), the item's washes total
	 * equals it exactly and the flag is not yet attached. Example: maximum 50 with total 50 flags;
	 * with total 51 it does not.
	 */
	private void addAutomaticFlagForMaxWashes(UniqueItem uniqueItem) throws ServerArchipelException {
		final int maxWashes = super.getMaxWashes(uniqueItem);
		final Flag flagMaxWashes = appServerCache.getAutoFlag(1);
		if (maxWashes != 0 && maxWashes == uniqueItem.getWashesTotal() && flagMaxWashes != null
				&& !pdUniqueItemFlag.existsFlagForUniqueItem(flagMaxWashes.getID(), uniqueItem.getID())) {
			final UniqueItemFlag uif = new UniqueItemFlag(flagMaxWashes.getID());
			uif.setUniqueItemID(uniqueItem.getID());
			uif.setFlagType((short) 1);
			uif.setStartDate(Date.valueOf(LocalDate.now()));
			pdUniqueItemFlag.create(uif);
		}
	}

	/**
	 * Needs the wearer employment with its wearer's customer and distribution point, and a route
	 * on uniqueItemToUpdate. The planned delivery date prefers the route's last out date over its
	 * planned out date.
	 */
	private void createDeliveryScan(final UniqueItem uniqueItemToUpdate, final UniqueItemNonPool uinp)
			throws ServerArchipelException {
		final DeliveryScan deliveryScan = new DeliveryScan();
		deliveryScan.setBusinessUnit(super.getCurrentBusinessUnit());
		deliveryScan.setUniqueItemLink(new UniqueItemLink(uniqueItemToUpdate.getID()));
		deliveryScan.setScanTimeStamp(Timestamp.valueOf(LocalDateTime.now()));
		deliveryScan.setCustomerLink(new CustomerLink(uinp.getWearerEmployment().getWearer().getCustomer().getID()));
		deliveryScan.setWearerEmploymentLink(new WearerEmploymentLink(uinp.getWearerEmployment().getID()));
		deliveryScan.setDistributionPointLink(
				new DistributionPointLink(uinp.getWearerEmployment().getDistributionPoint().getID()));
		deliveryScan
				.setDeliveryPointLink(new DeliveryPointLink(super.getDeliveryPointIDForUniqueItemNonPool(uinp)));
		deliveryScan.setPlannedDeliveryDate(uniqueItemToUpdate.getUniqueItemRoute().getLastOutDate() != null
				? uniqueItemToUpdate.getUniqueItemRoute().getLastOutDate()
				: uniqueItemToUpdate.getUniqueItemRoute().getPlannedOutDate());
		deliveryScan.setProductLink(new ProductLink(uinp.getProduct().getID()));
		deliveryScan.setSizeDefinitionLink(new SizeDefinitionLink(uinp.getSizeDefinition().getID()));
		deliveryScan.setFinishingMethod(uinp.getFinishingMethod());
		if (hasModule(ABSModules.INTERNALCALC)) {
			deliveryScan.setInternalProcessingBU(super.getCurrentBusinessUnit());
		}
		// The route control is copied only when a last out route exists;
		// updateUniqueItemRouteInfoForCleanScan set it from that route.
		if (uniqueItemToUpdate.getUniqueItemRoute() != null
				&& uniqueItemToUpdate.getUniqueItemRoute().getLastOutRoute() != null) {
			deliveryScan.setRouteControl(uniqueItemToUpdate.getUniqueItemRoute().getPlannedOutRouteControl());
		}
		// Deliveries from stock have no previous stay and carry the fixed info's reason code;
		// other deliveries keep the item's current stay and no reason code.
		if (uinp.isDeliveryFromStock()) {
			deliveryScan.setFromStock(true);
			deliveryScan.setPreviousStay(null);
		} else {
			deliveryScan.setPreviousStay(uinp.getStay());
		}
		deliveryScan.setReasonCode(uinp.isDeliveryFromStock() ? uinp.getUniqueItemFixedInfo().getReasonCode() : null);
		deliveryScan.setPlantDepartment(new PlantDepartment(getPlantDepartmentID()));
		// Washing is charged when the item is not from stock, or the customer charges washing on a
		// first issue, and only if the employment is not marked as having no regular outscan.
		deliveryScan.setChargeWashing(
				(!deliveryScan.isFromStock() || uinp.getCustomer().isChargeWashFirstIssue())
						&& !pdCustomerGarmentDispenser
								.isNoRegularOutscan(uinp.getWearerEmployment().getID()));
		deliveryScan.setLocker(uinp.getWearerEmployment().getLocker());
		deliveryScan.setScanStation(super.getCurrentWorkstation().getCode());
		pdDeliveryScan.create(deliveryScan);
	}

	/**
	 * Falls back step by step: the workstation's plant department, then the first department of
	 * the business unit's plant, then -1 when neither is known.
	 */
	private long getPlantDepartmentID() throws ServerArchipelException {

		if (getCurrentWorkstation() == null) {
			return -1l;
		}

		if (getCurrentWorkstation().getPlantDepartment() != null) {
			return getCurrentWorkstation().getPlantDepartment().getID();
		}

		if (getCurrentBusinessUnit() != null && getCurrentBusinessUnit().getPlant() != null) {
			return helperService.getFirstID("PLANTDEPARTMENT", "PLANTDEPARTMENT_ID", "PLANT_ID",
					getCurrentBusinessUnit().getPlant().getID());
		}

		return -1l;
	}

	/**
	 * Transaction type for the order-pack scans: scan types 1, 4 and 6 map to themselves; any
	 * other type gives -1.
	 */
	private long getTransactionTypeID(int scanType) {
		return switch (scanType) {
			case 1 -> 1;
			case 4 -> 4;
			case 6 -> 6;
			default -> -1;
		};

	}

	/**
	 * Stay for a scan type: 1, 3, 4 and 6 map to the cache's group-1 stays 30, 32, 31 and 33. Any
	 * other type, such as clean scan type 2, gives null.
	 */
	private Stay getStay(int scanType) throws ServerArchipelException {
		return switch (scanType) {
			case 1 -> new Stay(appServerCache.getStayID(1, 30, super.getCurrentLocale()));
			case 3 -> new Stay(appServerCache.getStayID(1, 32, super.getCurrentLocale()));
			case 4 -> new Stay(appServerCache.getStayID(1, 31, super.getCurrentLocale()));
			case 6 -> new Stay(appServerCache.getStayID(1, 33, super.getCurrentLocale()));
			default -> null;
		};

	}

	/**
	 * Order-pack items and order-pack contents share the caller's timestamp for every date set on
	 * them. This path does not look at scanAccepted.
	 */
	private void registerInscanORPack(final UniqueItem uniqueItemToUpdate, final UniqueItem uniqueItem, final int scanType,
			final UniqueORPack uniqueORPack) throws ServerArchipelException {

		final Timestamp timestamp = Timestamp.valueOf(LocalDateTime.now());
		if (super.isORPack(uniqueItem)) { // order pack
			processInscanORPack(uniqueItemToUpdate, uniqueItem, scanType, timestamp);
		} else { // order pack content
			processInscanORPackContent(uniqueItemToUpdate, uniqueItem, scanType, uniqueORPack, timestamp);
		}
	}

	/**
	 * Content items get their wash counted when the inherited rule allows it for this scan type.
	 * The count is added before updateORPackOrPackContentUniqueItem stores the item, so it is
	 * saved with the in-circulation status and the scan-type stay.
	 */
	private void processInscanORPackContent(final UniqueItem uniqueItemToUpdate, final UniqueItem uniqueItem,
			final int scanType, final UniqueORPack uniqueORPack, final Timestamp timestamp) throws ServerArchipelException {
		if (super.shouldIncreaseWashes(uniqueItem, scanType)) {
			uniqueItemToUpdate.setWashesTotal(uniqueItemToUpdate.getWashesTotal() + 1);
		}
		updateORPackOrPackContentUniqueItem(uniqueItemToUpdate, uniqueItem, getStatusInCirculation(),
				getStay(scanType), timestamp);

		pdUniqueORPack.load(uniqueORPack);

		loadPLPC(uniqueItem, uniqueORPack);

		// Only when the pack's status code is "40" does the delivery follow-up run. It covers the
		// variation from the product list entry, on-site inventory by the pack's product, the
		// pack's pool items' distribution point and status, the pack's inscan timestamp, and a
		// scan for the pack itself. This path casts to UniqueItemPool.
		if (uniqueORPack.getStatus().getCode().equals("40")) { // in case the status is Deliver
			createDeliveryVariation((UniqueItemPool) uniqueItem, true);
			updateOnSiteInventory(uniqueItem, uniqueORPack);
			pdUniqueItem.updateDistributionPointForPoolItems(uniqueORPack.getID());
			pdUniqueItem.updateStatusTo(uniqueORPack.getID(), getStatusORUsed().getID());
			pdUniqueItem.updateColumn("UNIQUEORPACK", "UNIQUEITEM_ID", uniqueORPack.getID(), "INSCANTIMESTAMP",
					Date.valueOf(LocalDate.now()), 91);
			createScanForORPack(scanType, uniqueORPack);

		}

		createScan(uniqueItemToUpdate, getTransactionTypeID(scanType), null, scanType);
	}

	/**
	 * The pack itself gets the OR/50 status and the stay for group 3, code 50. The delivered check
	 * compares the caller's status, which is the status from before this update.
	 */
	private void processInscanORPack(final UniqueItem uniqueItemToUpdate, final UniqueItem uniqueItem, final int scanType,
			final Timestamp timestamp) throws ServerArchipelException {

		updateORPackOrPackContentUniqueItem(uniqueItemToUpdate, uniqueItem, getStatusORUsed(), getStayInscanOR(), timestamp);
		loadPLPC(uniqueItem, null);

		final long statusDeliveredID = appServerCache.getStatusID("OR", "40", super.getCurrentLocale());
		if (uniqueItem.getStatus().getID() == statusDeliveredID) {
			createDeliveryVariation((UniqueItemPool) uniqueItem, true);
			updateOnSiteInventory(uniqueItem, null);
			pdUniqueItem.updateColumn("UNIQUEORPACK", "UNIQUEITEM_ID", uniqueItem.getID(), "INSCANTIMESTAMP",
					Date.valueOf(LocalDate.now()), 91);
		}
		createScan(uniqueItemToUpdate, getTransactionTypeID(scanType), null, scanType);
	}

	/**
	 * Fills the product list per customer only when the item has none; order-pack content passes
	 * its pack so the lookup can use it.
	 */
	private void loadPLPC(final UniqueItem uniqueItem, final UniqueORPack uniqueORPack) throws ServerArchipelException {
		if (uniqueItem.getPlpc() == null) {
			uniqueItem.setPlpc(super.getProductListPerCustomer(uniqueORPack, uniqueItem));
		}

	}

	private Stay getStayInscanOR() throws ServerArchipelException {
		return new Stay(appServerCache.getStayID(3, 50, super.getCurrentLocale()));
	}

	private Status getStatusInCirculation() throws ServerArchipelException {
		return new Status(appServerCache.getStatusID("UI", "20", super.getCurrentLocale()));
	}

	/**
	 * Sets status, stay, change dates and scan dates from one timestamp, moves a pool item's
	 * distribution point into its last-distribution-point link, and stores the item.
	 */
	private void updateORPackOrPackContentUniqueItem(UniqueItem uniqueItemToUpdate, UniqueItem uniqueItem, Status statusORUsed, Stay stay,
			Timestamp timestamp) throws ServerArchipelException {
		uniqueItemToUpdate.setPrevStatus(uniqueItem.getStatus());
		uniqueItemToUpdate.setStatus(statusORUsed);
		uniqueItemToUpdate.setStay(stay);
		uniqueItemToUpdate.setStatusChangeDate(timestamp);
		uniqueItemToUpdate.setPrevStay(uniqueItem.getStay());
		uniqueItemToUpdate.setStayChangeDate(timestamp);
		uniqueItemToUpdate.setLastInScanDate(timestamp);
		uniqueItemToUpdate.setLastScanDate(timestamp);

		if (uniqueItemToUpdate instanceof UniqueItemPool && ((UniqueItemPool) uniqueItemToUpdate).getDistributionPoint() != null) {
			((UniqueItemPool) uniqueItemToUpdate)
					.setLastDistributionPointLink(new DistributionPointLink(((UniqueItemPool) uniqueItemToUpdate).getDistributionPoint().getID()));
			((UniqueItemPool) uniqueItemToUpdate).setDistributionPoint(null);
		}
		pdUniqueItem.storeInfo(uniqueItemToUpdate);
	}

	private Status getStatusORUsed() throws ServerArchipelException {
		return new Status(appServerCache.getStatusID("OR", "50", super.getCurrentLocale()));
	}

	/**
	 * Loads the pack's own unique item so the scan carries its data, and writes it with
	 * transaction type 1040 and no flags.
	 */
	private void createScanForORPack(final int scanType, final UniqueORPack uniqueORPack) throws ServerArchipelException {
		final UniqueItem orPackUniqueItem = new UniqueItemPool(uniqueORPack.getID());
		pdUniqueItem.load(orPackUniqueItem);
		createScan(orPackUniqueItem, 1040, null, scanType);
	}

	/**
	 * Reports whether the automatic flag was already attached and attaches it if not. For an
	 * unknown automatic flag number, nothing is attached and the response keeps its defaults.
	 */
	public UniqueItemAutoFlagResponseDTO attachAutomaticFlag(final long uniqueItemID, final int automaticFlag)
			throws ServerArchipelException {

		final UniqueItemAutoFlagResponseDTO response = new UniqueItemAutoFlagResponseDTO();

		final Flag flag = appServerCache.getAutoFlag(automaticFlag);
		if (flag != null) {
			final boolean existsUniqueItemFlag = pdUniqueItemFlag.existsFlagForUniqueItem(flag.getID(), uniqueItemID);
			response.setFlagAlreadyAttached(existsUniqueItemFlag);
			response.setFlagID(flag.getID());
			if (!existsUniqueItemFlag) {
				final UniqueItemFlag uif = new UniqueItemFlag(flag.getID());
				uif.setUniqueItemID(uniqueItemID);
				uif.setStartDate(Date.valueOf(LocalDate.now()));
				pdUniqueItemFlag.create(uif);
			}
		}

		return response;
	}

	/**
	 * Repair scans have no order-pack path, and the stay is set from scan type 3. On acceptance,
	 * repair histories are built, route info is refreshed, new repairs are counted into the
	 * totals, the max-repairs flag is checked, and the item is stored.
	 */
	public void processRepairScan(final UniqueItem uniqueItem, final boolean scanAccepted, final List<Long> acceptedFlags)
			throws ServerArchipelException {
		final UniqueItem uniqueItemToUpdate = uniqueItem instanceof UniqueItemNonPool
				? new UniqueItemNonPool(uniqueItem.getID())
				: new UniqueItemPool(uniqueItem.getID());

		pdUniqueItem.loadInfo(uniqueItemToUpdate);
		if (uniqueItem instanceof UniqueItemNonPool) {
			((UniqueItemNonPool) uniqueItemToUpdate).setWearerEmployment(((UniqueItemNonPool) uniqueItem).getWearerEmployment());
		}

		super.loadDeliveryPoint(uniqueItem);
		if (uniqueItem.getUniqueItemFixedInfo() == null) {
			super.loadUniqueItemFixedInfo(uniqueItem);
		}
		uniqueItemToUpdate.setUniqueItemFixedInfo(uniqueItem.getUniqueItemFixedInfo());

		final Timestamp currentTimestamp = Timestamp.valueOf(LocalDateTime.now());
		uniqueItemToUpdate.setLastScanDate(currentTimestamp);
		uniqueItemToUpdate.setPrevStay(uniqueItem.getStay());
		uniqueItemToUpdate.setStayChangeDate(currentTimestamp);
		uniqueItemToUpdate.setStay(getStay(3));

		if (scanAccepted) {

			final List<RepairHistory> repairHistories = createRepairHistoryList(uniqueItemToUpdate);

			updateUniqueItemRouteInfoForInscan(uniqueItem, uniqueItemToUpdate);

			if (hasFlagWithoutCompletenessCheck(uniqueItem)) {
				uniqueItemToUpdate.setPlannedDeliveryDate(null);
			}

			// Only newly created histories count as repairs; quantities added to existing
			// histories do not raise the totals.
			int noRepairs = storeRepairsAndCountCreations(repairHistories);

			uniqueItemToUpdate.setRepairsTotal(uniqueItem.getRepairsTotal() + noRepairs);

			// The this-issue count is raised on the caller's object and written to its column
			// directly, because uniqueItemToUpdate is not where that count is stored.
			if (uniqueItem instanceof UniqueItemNonPool) {
				((UniqueItemNonPool) uniqueItem)
						.setRepairsThisIssue(((UniqueItemNonPool) uniqueItem).getRepairsThisIssue() + noRepairs);
				super.pdUniqueItem.updateColumn("UNIQUEITEMNONPOOL", "UNIQUEITEM_ID", uniqueItem.getID(),
						"REPAIRSTHISISSUE", ((UniqueItemNonPool) uniqueItem).getRepairsThisIssue(), 2);
			}

			// Checked on uniqueItemToUpdate so the comparison uses the repairs total that includes
			// this scan.
			addAutomaticFlagWhenMaxRepairsReached(uniqueItemToUpdate);

			pdUniqueItem.storeInfo(uniqueItemToUpdate);

			// The repair-pointer flag is removed from storage and from the caller's list.
			// processFlags, which stores that list afterwards, then cannot write it back.
			// Automatic flag 3 must be configured, because its ID is read without a null check.
			long automaticFlagRepairPointerID = appServerCache.getAutoFlag(3).getID();
			pdUniqueItemFlag.removeUniqueItemFlagForFlag(uniqueItem.getID(), automaticFlagRepairPointerID);
			uniqueItem.getAllUniqueItemFlags().removeIf(uif -> uif.getID() == automaticFlagRepairPointerID);

			undoOutscan(uniqueItem.getID());

			updateTemporaryRentStopEndDate(uniqueItemToUpdate);
		}
		uniqueItemToUpdate.setAllUniqueItemFlags(uniqueItem.getAllUniqueItemFlags());
		final List<ScanFlagVO> scanFlagList = processFlags(uniqueItemToUpdate, acceptedFlags);
		createScan(uniqueItemToUpdate, scanAccepted ? 3 : 0, scanFlagList, 3);
	}

	/**
	 * Pool items never carry a wearer employment; the distribution point comes from the inherited
	 * lookup for the item.
	 */
	private void setWearerEmploymentAndDistributionPointForUniqueItemPool(UniqueItemPool uniqueItemPool, RepairHistory rh) {
		rh.setWearerEmployment(null);
		rh.setDistributionPoint(super.getUniqueItemDistributionPoint(uniqueItemPool));
	}

	/**
	 * Uses the current employment and its point when it exists and is not a dummy for pool.
	 * Otherwise it uses the last wearer employment link, with that link's point or none. With no
	 * link, it falls back to the current employment, which is then a dummy or absent.
	 */
	private static void setWearerEmploymentAndDistributionPointForUniqueItemNonPool(UniqueItemNonPool uniqueItemNonPool, RepairHistory rh,
			boolean isDummyForPool) {
		if (uniqueItemNonPool.getWearerEmployment() != null && !isDummyForPool) {
			rh.setWearerEmployment(new WearerEmployment(uniqueItemNonPool.getWearerEmployment().getID()));
			rh.setDistributionPoint(
					new DistributionPoint(uniqueItemNonPool.getWearerEmployment().getDistributionPoint().getID()));
		} else {
			if (uniqueItemNonPool.getLastWearerEmpLink() != null) {
				rh.setWearerEmployment(new WearerEmployment(uniqueItemNonPool.getLastWearerEmpLink().getID()));
				if (uniqueItemNonPool.getLastWearerEmpLink().getDistributionPoint() != null) {
					rh.setDistributionPoint(
							new DistributionPoint(uniqueItemNonPool.getLastWearerEmpLink().getDistributionPoint().getID()));
				} else {
					rh.setDistributionPoint(null);
				}
			} else {
				rh.setWearerEmployment(uniqueItemNonPool.getWearerEmployment() != null
						? new WearerEmployment(uniqueItemNonPool.getWearerEmployment().getID())
						: null);
				rh.setDistributionPoint(
						uniqueItemNonPool.getWearerEmployment() != null ? new DistributionPoint(uniqueItemNonPool
								.getWearerEmployment().getDistributionPoint().getID()) : null);
			}
		}
	}

	/**
	 * Existing histories marked 'U' are stored and new ones marked 'I' are created and counted;
	 * any other mark is skipped. Example: two 'I' and one 'U' give 2.
	 */
	private int storeRepairsAndCountCreations(List<RepairHistory> repairHistories) throws ServerArchipelException {
		int noRepairs = 0;
		if (repairHistories.isEmpty()) {
			return noRepairs;
		}

		for (RepairHistory rh : repairHistories) {
			char flag = rh.getDbFlag();
			if (flag == 'U') {
				pdRepairHistory.store(rh);
			} else if (flag == 'I') {
				pdRepairHistory.create(rh);
				noRepairs++;
			}
		}
		return noRepairs;
	}

	/**
	 * With no repair pointers for automatic flag 3, every auto-add repair type for the item and
	 * current business unit gets quantity 1. Otherwise pointers are grouped by repair type, so
	 * pointers A, A, B give A with 2 and B with 1.
	 */
	private List<RepairHistory> createRepairHistoryList(final UniqueItem uniqueItem) throws ServerArchipelException {
		Flag flagRepair = appServerCache.getAutoFlag(3);
		List<RepairPointerInfo> repairPointers = pdUniqueItem.getRepairPointers(uniqueItem.getID(), flagRepair.getID());
		List<RepairHistory> repairHistories = new ArrayList<>();

		if (repairPointers == null || repairPointers.isEmpty()) {
			List<RepairType> autoAddRepairTypes = pdRepairType.getAllAutoAddRepairTypes(uniqueItem.getID(),
					ServerSessionMgr.getCurrentSession().getCurrentBusinessUnit().getID());

			if (!autoAddRepairTypes.isEmpty()) {
				for (RepairType repairType : autoAddRepairTypes) {
					repairHistories.add(createOrUpdateRepairHistory(uniqueItem, repairType, 1));
				}
			}
		} else {
			// Grouping relies on RepairType equality, and the resulting map does not keep the
			// order of the pointers.
			Map<RepairType, Long> repairTypeCounts = repairPointers.stream()
					.collect(Collectors.groupingBy(RepairPointerInfo::getRepairType, Collectors.counting()));

			for (Map.Entry<RepairType, Long> entry : repairTypeCounts.entrySet()) {
				RepairType repairType = entry.getKey();
				int repairQuantity = entry.getValue().intValue();
				repairHistories.add(createOrUpdateRepairHistory(uniqueItem, repairType, repairQuantity));
			}
		}

		return repairHistories;
	}

	private RepairHistory createOrUpdateRepairHistory(UniqueItem uniqueItem, RepairType repairType, int repairQuantity)
			throws ServerArchipelException {

		// With the VARIABLESERVICES module, an existing history for the same repair type, item and
		// business unit absorbs the quantity and is marked 'U' instead of creating a new row.
		RepairHistory existingRepairHistory = pdRepairHistory.getExistingRepairHistory(repairType.getID(), uniqueItem.getID(), uniqueItem.getBusinessUnit().getID());

		if (hasModule(ABSModules.VARIABLESERVICES) && existingRepairHistory != null) {
			existingRepairHistory.setQuantity(existingRepairHistory.getQuantity() + repairQuantity);
			existingRepairHistory.setDbFlag('U');
			return existingRepairHistory;
		}

		RepairHistory rh = new RepairHistory(-1);
		rh.setRepairType(repairType);
		rh.setDbFlag('I');
		// Minutes scale with quantity: a default time of 15 and quantity 2 give 30.
		rh.setMinutes(repairType.getDefaultTime() * repairQuantity);
		rh.setRepairDate(Timestamp.valueOf(LocalDateTime.now()));
		Date currentDate = Date.valueOf(LocalDate.now());
		rh.setWeek(ABSDateUtils.getWeekNumber(currentDate));
		rh.setYear(ABSDateUtils.getYearNumberOfWeek(currentDate));
		rh.setDay(ABSDateUtils.getABSDayOfWeek(currentDate));
		rh.setQuantity(repairQuantity);
		rh.setBusinessUnit(uniqueItem.getBusinessUnit());
		rh.setUniqueItem(uniqueItem instanceof UniqueItemPool ? new UniqueItemPool(uniqueItem.getID()) : new UniqueItemNonPool(uniqueItem.getID()));
		rh.setCustomer(
				uniqueItem.getCustomer() != null ? new Customer(super.getCustomerId(uniqueItem)) : null);
		boolean isDummyForPool = false;
		if (uniqueItem instanceof UniqueItemNonPool uniqueItemNonPool) {
			isDummyForPool = uniqueItemNonPool.getWearerEmployment() != null
					&& uniqueItemNonPool.getWearerEmployment().getWearer().isDummyForPool();
			setWearerEmploymentAndDistributionPointForUniqueItemNonPool(uniqueItemNonPool, rh, isDummyForPool);
		} else if (uniqueItem instanceof UniqueItemPool uniqueItemPool) {
			setWearerEmploymentAndDistributionPointForUniqueItemPool(uniqueItemPool, rh);
		}
		// The repair counts as pool work for a dummy pool wearer or when no wearer employment was
		// set.
		rh.setPool(isDummyForPool || rh.getWearerEmployment() == null);
		rh.setProduct(new Product(uniqueItem.getProduct().getID()));
		rh.setSupplier(uniqueItem.getProduct().getSupplier());
		// Status 1 when the customer's charge setting is 1, or when there is no customer; any
		// other charge value becomes 0.
		rh.setStatus(getRepairHistoryStatus(uniqueItem) == 1 ? 1 : 0);
		rh.setCustomerOwned(uniqueItem.isCustomerOwned());

		return rh;
	}

	/**
	 * No customer means 1. Customer-owned items use the customer's charge setting for owned
	 * garments; all others use its general repair charge setting.
	 */
	private static int getRepairHistoryStatus(final UniqueItem uniqueItem) {
		Customer customer = getCustomer(uniqueItem);
		if (customer == null) {
			return 1;
		}
		if (uniqueItem.isCustomerOwned()) {
			return customer.getChargeRepairCog();
		}
		return customer.getChargeRepairs();
	}

	/**
	 * Unlike the washes check, this uses at-or-above: maximum 3 with a total of 4 still attaches
	 * automatic flag 27 if it is not already present. A maximum of 0 disables the check.
	 */
	private void addAutomaticFlagWhenMaxRepairsReached(final UniqueItem uniqueItem) throws ServerArchipelException {
		final int maxRepairs = super.getMaxRepairs(uniqueItem);
		final Flag flagMaxRepairs = appServerCache.getAutoFlag(27);
		if (maxRepairs != 0 && maxRepairs <= uniqueItem.getRepairsTotal() && flagMaxRepairs != null
				&& !pdUniqueItemFlag.existsFlagForUniqueItem(flagMaxRepairs.getID(), uniqueItem.getID())) {
			final UniqueItemFlag uif = new UniqueItemFlag(flagMaxRepairs.getID());
			uif.setUniqueItemID(uniqueItem.getID());
			uif.setFlagType((short) 1);
			uif.setStartDate(Date.valueOf(LocalDate.now()));
			pdUniqueItemFlag.create(uif);
		}
	}

	/**
	 * True when any flag is excluded from the completeness check; rewash and repair scans then
	 * clear the planned delivery date. An item without flags gives false.
	 */
	private static boolean hasFlagWithoutCompletenessCheck(UniqueItem uniqueItem) {
		if (ABSCollectionsUtils.isEmpty(uniqueItem.getAllUniqueItemFlags())) {
			return false;
		}
		return uniqueItem.getAllUniqueItemFlags().stream().anyMatch(uif -> !uif.isIncludeInCompletnessCheck());
	}

}
