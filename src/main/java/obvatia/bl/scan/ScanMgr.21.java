package obvatia.bl.scan;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.UniqueIdConfiguration;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.WorkOrderForDeliveryNoteGeneration;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReceiveItemsInStockProcessing;
import obvatia.bl.garment.ShipmentProcedures;
import obvatia.bl.garment.StockTransferHeader;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.ors.CleanroomBatch;
import obvatia.bl.ors.UniqueORPack;
import obvatia.bl.product.Modification;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.applicationaccess.PDUniqueIdConfiguration;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.customer.PDProductListPerDistributionPoint;
import obvatia.dal.garment.PDQualityGrade;
import obvatia.dal.garment.PDStockTransferHeader;
import obvatia.dal.garment.PDStockroomShippingScan;
import obvatia.dal.garment.PDWorkOrderLinePreparation;
import obvatia.dal.ors.PDCleanroomBatchContent;
import obvatia.dal.scan.PDAutomaticFlag;
import obvatia.dal.scan.PDDeliveryScan;
import obvatia.dal.scan.PDMultiReadScanBatchContents;
import obvatia.dal.scan.PDRaggedItem;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.dto.TwoNumbersDTO;
import obvatia.dto.customer.DTORouteDeliveryDateInfo;
import obvatia.dto.delivery.DTODeliveryScan;
import obvatia.dto.scan.DTOMissingUniqueItem;
import obvatia.dto.scan.DTOUniqueItemReturnToStock;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class ScanMgr extends GenericManager implements IScanMgr {

	private PDUniqueItem pdUniqueItem;
	private PDRaggedItem pdRaggedItem;
	private PDCustomer pdCustomer;
	private PDUniqueIdConfiguration pdUniqueIdConfiguration;
	private PDDeliveryScan pdDeliveryScan;
	private PDAutomaticFlag pdAutomaticFlag;
	private PDProductListPerCustomer pdProductListPerCustomer;
	private PDQualityGrade pdQualityGrade;
	private PDStockTransferHeader pdStockTransferHeader;
	private PDMultiReadScanBatchContents pdMultiReadScanBatchContents;
	private PDCleanroomBatchContent pdCleanroombatchContent;
	private PDStockroomShippingScan pdStockroomShippingScan;
	private PDWorkOrderLinePreparation pdWorkOrderLinePreparation;
	private PDProductListPerDistributionPoint pdProductListPerDistributionPoint;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	@Override
	public List<DTOMissingUniqueItem> calculateUniqueItemsForReportMissingItems(DTOMissingItemsParameters parameters,
			CallbackObject progressBar) throws ServerArchipelException {
		return scanService.calculateUniqueItemsForReportMissingItems(parameters, progressBar);
	}

	/**
	 * Commits the clone, and returns the long value produced by the scan service.
	 */
	@AbsTransactional(doCommit = true)
	@Override
	public long cloneCleanroomBatchFromRejected(CleanroomBatch rejectedCleanroomBatch,
			CleanroomBatch clonedCleanroomBatch) throws ServerArchipelException {
		return scanService.cloneCleanroomBatchFromRejected(rejectedCleanroomBatch, clonedCleanroomBatch);
	}

	@Override
	public List<UniqueItem> getAllUniqueItemsForReceiveInStock(String idCode) throws ServerArchipelException {

		return pdUniqueItem.getAllUniqueItemsForReceiveInStock(idCode);
	}

	@Override
	public boolean existsOverallPrimaryOrSecondary(String IDCode) throws ServerArchipelException {
		return pdUniqueItem.existsOverallPrimaryOrSecondary(IDCode);
	}

	@Override
	public StockTransferHeader getStockTransferHeader(long stockTransferHeaderId) throws ServerArchipelException {
		return pdStockTransferHeader.getStockTransferHeader(stockTransferHeaderId);
	}

	@Override
	public DistributionPoint getDistributionPointForPrimaryOrSecondaryID(String idCode) throws ServerArchipelException {
		return scanService.getDistributionPointForPrimaryOrSecondaryID(idCode);
	}


	@Override
	public List<MultiReadOutscanPoolScanAndCountBatchContents> getBatchContentsForOutscanPoolScanAndCount(long multiScanBatchID)
			throws ServerArchipelException {

		return pdMultiReadScanBatchContents.getBatchContentsForOutscanPoolScanAndCount(multiScanBatchID);

	}

	@Override
	public UniqueItem getUniqueItemByIDCode(long buID, String IDCode, boolean checkRag, boolean checkForOrBU) throws ServerArchipelException {
		return getScanProcedures().getUniqueItemByIDCode(buID, IDCode, checkRag, checkForOrBU);
	}

	@Override
	public UniqueItem getUniqueItemByIDCode(long buID, String idCode) throws ServerArchipelException {
		// Same lookup as the four-argument overload, but with the rag check switched off.
		return getScanProcedures().getUniqueItemByIDCode(buID, idCode, false);
	}

	@AbsTransactional(doCommit = true)
	@Override
	public long processStockroomShippingScan(UniqueItem uniqueItem, Workstation workstation, long workOrderID)
			throws ServerArchipelException {

		return scanService.processStockroomShippingScan(uniqueItem, workstation, workOrderID);
	}

	@AbsTransactional(doCommit = true)
	@Override
	public List<PackingNote> processWOForStockroomShipping(WorkOrder workOrder, long businessUnitID, long employeeID)
			throws ServerArchipelException {
		// The order matters. The outscan is registered first, then the delivery date is found,
		// then packing notes are generated from the work order. Only after the notes exist are the
		// workstation's stockroom shipping scans removed. If an earlier step fails, the scans are
		// kept.
		try {
			scanService.registerOutscanForStockroomShippingScan(workOrder.getID(), businessUnitID);
			Date deliveryDate = contractService.getNextDeliveryDateWithinTrans(new Date(System.currentTimeMillis()),
					workOrder.getCustomer().getID(), -1L, 2, true, false, 0L, -2L);
			WorkOrderForDeliveryNoteGeneration wopo = new WorkOrderForDeliveryNoteGeneration();
			wopo.setEmployeeID(employeeID).setDeliveryDate(deliveryDate).setWorkOrder(workOrder)
					.setParcelTracking(workOrder.getAxaptaVKONr());
			wopo.setForTSShippimgScan(true);

			List<PackingNote> packingNotes = deliveryService.generateDeliveryNotesFromWorkOrder(null, wopo, true);
			// The scans removed are those of the session's workstation, not a workstation passed
			// in by the caller.
			pdStockroomShippingScan.removeStockroomShippingScansForWS(getSession().getWorkstation().getID());
			// Returns a new list built from the generated packing notes rather than the list
			// returned by the delivery service.
			return packingNotes.stream().collect(Collectors.toList());
		} catch (ScanException e) {
			ExceptionHandlerServer.handle(e);
		}

		return Collections.emptyList();
	}

	@AbsTransactional(doCommit = true)
	@Override
	public void marryChipCodeToUniqueItem(UniqueItem uniqueItem, String newChipCode) throws ServerArchipelException {
		scanService.marryChipCodeToUniqueItem(uniqueItem, newChipCode);
	}

	@Override
	public int getStockroomShippingQtyExpectedForWO(long workOrderID) throws ServerArchipelException {
		// The expected quantity is the number of unique items listed for stockroom-shipping
		// outscan on this work order. This is 0 when none are found.
		return pdUniqueItem.getAllUniqueItemsForOutscanStockroomShipping(workOrderID).size();
	}

	@Override
	public List<WorkOrderLine> getAllWorkOrderLineForIssueSDO(SelectionCriteria sc) throws ServerArchipelException {
		return scanService.getAllWorkOrderLineForIssueSDO(sc);
	}

	/**
	 * ScanException is passed through to the caller so it can tell validation failures apart from
	 * server errors. The same pattern is used by the other throwToCaller methods in this class.
	 */
	@AbsTransactional(throwToCaller = ScanException.class)
	@Override
	public UniqueItemNonPool getUniqueItemFromUniqueStock(String idCode, long customerID, long billToCustomerID,
			long masterAccountID, long commonCustomerID, long otherCustomerID, boolean checkRag, boolean isSales,
			int workOrderOrigin, boolean issueForBackOrder) throws ServerArchipelException, ScanException {
		return getScanProcedures().getUniqueItemFromUniqueStock(idCode, customerID, billToCustomerID, masterAccountID,
				commonCustomerID, otherCustomerID, checkRag, isSales, workOrderOrigin, issueForBackOrder);
	}

	@Override
	public List<MultiReadExchangeCartCleanReturn> getMultiReadExchangeCartCleanReturnCollection(long multiReadBatchId)
			throws ServerArchipelException {
		return pdMultiReadScanBatchContents.getMultiReadExchangeCartCleanReturnCollection(multiReadBatchId);
	}

	@Override
	public List<MultiReadExchangeCartSoilInscans> getMultiReadExchangeCartSoilInscansCollection(long multiReadBatchId)
			throws ServerArchipelException {
		return pdMultiReadScanBatchContents.getMultiReadExchangeSoilWeighingCollection(multiReadBatchId);
	}

	@Override
	public int getQuantityPreparedNotIssued(boolean forWOL, long id) throws ServerArchipelException {
		return pdWorkOrderLinePreparation.getQuantityPreparedNotIssued(forWOL, id);
	}

	@Override
	public boolean isAllowedToRepair(long uniqueItemID, long custId) throws ServerArchipelException {
		// Which customer setting applies depends on whether the item is COG. For a COG item,
		// Number2 of the customer's repair settings must be non-zero. Otherwise Number must be
		// non-zero.
		boolean isCOG = pdUniqueItem.isUniqueItemCOG(uniqueItemID);
		TwoNumbersDTO customerChargeRepairs = pdCustomer.getChargeRepairsAndRepairsCOG(custId);
		boolean allowToRepair = false;
		// With no repair settings for the customer, repair is not allowed.
		if (customerChargeRepairs != null) {
			allowToRepair = isCOG ? customerChargeRepairs.getNumber2() != 0L : customerChargeRepairs.getNumber() != 0L;
		}

		return allowToRepair;
	}

	/**
	 * Runs in its own committed transaction, so the items received here stay committed even if the
	 * caller's transaction rolls back.
	 */
	@AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	@Override
	public List<MultiReadDirectIssuePoolBatchContents> receiveItemIntoStockMultiRead(List<String> primaryIDList, long stockRoomID,
			long productID, long sizeDefinitionID, long qualityGradeID, int ageInWeeks, int noOfWashes, long reasonCodeID,
			boolean customerOwned, long customerRelatedID, List<Long> stockRoomLocations, boolean isTemporaryID,
			Modification modification1, Modification modification2, Modification modification3, LabelLayout labelLayout,
			long stockTransferHeaderID, boolean isUpdatingTransferStock, String lotNumber, boolean undoPickAndReturnToStock,
			boolean isOverAllUniqueID, boolean validate, long businessUnitID) throws ServerArchipelException {

		QualityGrade quality = new QualityGrade(qualityGradeID);
		pdQualityGrade.loadInfo(quality);
		// The transaction type depends on the loaded quality grade. The grade must be loaded
		// first, because findTransactionType reads it.
		long transType = stockRoomService.findTransactionType(undoPickAndReturnToStock, quality);
		List<MultiReadDirectIssuePoolBatchContents> result = new ArrayList<MultiReadDirectIssuePoolBatchContents>();
		Map<Long, Integer> stockRoomLocationQuantityMap = new HashMap<Long, Integer>();
		// Only the first stock room location is used, and each received item is booked there with
		// quantity 1. The same map is reused for every ID in the loop. An empty stockRoomLocations
		// list throws here, before any item is handled, and this is outside the per-item try
		// block.
		stockRoomLocationQuantityMap.put(stockRoomLocations.get(0), 1);

		// Every ID gets a result row, added before validation, so the caller always gets one entry
		// per input ID in input order. A duplicate ID in the list is validated and received once
		// per occurrence.
		for (String primaryID : primaryIDList) {
			MultiReadDirectIssuePoolBatchContents batchContents = new MultiReadDirectIssuePoolBatchContents();
			batchContents.setIDCode(primaryID);
			batchContents.setValidatedOK(true);
			result.add(batchContents);
			// Any exception for one ID only marks that row as failed and is logged. The loop then
			// moves on, so one bad ID does not stop the rest of the batch.
			try {
				// With overall-unique IDs the only check is that no unique item with this code
				// exists yet. Otherwise the stock-room-specific validation fills in batchContents
				// itself, using the unique items already recorded for this ID.
				if (isOverAllUniqueID) {
					if (existsUniqueItem(-1, primaryID, false)) {
						batchContents.setValidatedOK(false);
						batchContents.setErrorMessage("msgIDCodeAlreadyExists");
					}
				} else {
					scanService.validateIDCodeForReceiveItemsInStock(stockRoomID, businessUnitID, primaryID, batchContents,
							getAllUniqueItemsForReceiveInStock(primaryID));
				}

				// With validate set, this is a dry run: IDs are checked and reported but nothing
				// is received. Items are received only when they passed validation.
				if (batchContents.isValidatedOK() && !validate) {
					Main.getBean(ReceiveItemsInStockProcessing.class).receiveItemIntoStockUniqueWhenNoPO(false, primaryID,
							-1, stockRoomID, productID, sizeDefinitionID, qualityGradeID, ageInWeeks, noOfWashes, reasonCodeID,
							customerOwned, customerRelatedID, stockRoomLocationQuantityMap, isTemporaryID, modification1,
							modification2, modification3, labelLayout, stockTransferHeaderID, transType, lotNumber, -1, null);
				}
			} catch (Exception e) {
				batchContents.setValidatedOK(false);
				batchContents.setErrorMessage("msgCannot_receive_item_s_");
				ExceptionHandlerServer.handleWithLogOnly(e, "");
			}
		}

		return result;
	}

	@AbsTransactional(throwToCaller = ScanException.class)
	@Override
	public UniqueORPack getUniqueORPackForDepositQuickScan(String idCode) throws ServerArchipelException, ScanException {
		ShipmentProcedures shipmentProcedures = Main.getBean(ShipmentProcedures.class);
		return shipmentProcedures.getUniqueORPackForDepositQuickScan(idCode);
	}

	@Override
	public boolean existsOutscanRecordForCurrentBatch(long cleanroomBatchID, long uniqueItemID)
			throws ServerArchipelException {
		return pdCleanroombatchContent.existsOutscanRecordForCurrentBatch(cleanroomBatchID, uniqueItemID);
	}

	@Override
	public int getIDCodeConfigurationTypeForProduct(String IDCode, long businessUnitID) throws ServerArchipelException {
		UniqueIdConfiguration uniqueIdConfiguration = pdUniqueIdConfiguration
				.getMatchedConfigurationForIDCode(businessUnitID, 1, IDCode);
		// Returns -1 when no unique ID configuration matches the code. Callers must treat -1 as
		// "no configuration", not as a type.
		return uniqueIdConfiguration != null ? uniqueIdConfiguration.getType() : -1;
	}

	@Override
	public boolean existsDeliveryScanForChildCustomerPackingNotes(long customerPackingNoteID, int scanLevel)
			throws ServerArchipelException {
		return pdDeliveryScan.existsDeliveryScanForChildCustomerPackingNotes(customerPackingNoteID, scanLevel);
	}

	@Override
	public boolean existsDeliveryScanForLinkedCustomerPackingNoteAndUniqueItem(long packingNoteID, String idCode)
			throws ServerArchipelException {
		return pdDeliveryScan.existsDeliveryScanForPackingNoteAndUniqueItem(packingNoteID, idCode);
	}

	@Override
	public List<UniqueItemPool> getUniqueItemsPerFabricCharge(long fabricChargeID) throws ServerArchipelException {
		return pdUniqueItem.getUniqueItemsPerFabricCharge(fabricChargeID);
	}

	@Override
	public List<RaggedItem> getRaggedItemsPerFabricCharge(long fabricChargeID) throws ServerArchipelException {
		return pdRaggedItem.getRaggedItemsPerFabricCharge(fabricChargeID);

	}

	@Override
	public long[] checkFabricChargesForIssue(long productID, long stockroomID) throws ServerArchipelException {
		ScanProcedures scanProcedures = Main.getBean(ScanProcedures.class);
		return scanProcedures.checkFabricChargesForIssue(productID, stockroomID);
	}

	@AbsTransactional(doCommit = true)
	@Override
	public void putOrRemoveFlagForUniqueItemsPerFabricCharge(List<UniqueItemPool> uniqueItems, long flagID,
			String freeText, boolean putFlag) throws ServerArchipelException {
		scanService.putOrRemoveFlagForUniqueItemsPerFabricCharge(uniqueItems, flagID, freeText, putFlag);
	}

	@Override
	public boolean hasAutoFlagForRepairWEB(long unqiueID) throws ServerArchipelException {
		return pdAutomaticFlag.hasAutoFlagForRepairWEB(unqiueID);
	}

	@Override
	public boolean existsAutoFlagForRepairWEB() throws ServerArchipelException {
		return pdAutomaticFlag.existsAutoFlagForRepairWEB();
	}

	@AbsTransactional(doCommit = true)
	@Override
	public void storeAutoFlagForRepairWEB(long uniqueID, String remark) throws ServerArchipelException {
		pdAutomaticFlag.storeAutoFlagForRepairWEB(uniqueID, remark);
	}

	@Override
	public List<DTODeliveryScan> getAllNotProcessedDeliveryScans(int tableType, SelectionCriteria sc)
			throws ServerArchipelException {
		return pdDeliveryScan.getAllNotProcessedDeliveryScans(tableType, sc);
	}

	@Override
	public List<DTODeliveryScan> getAllNotProcessedProducts(int tabNumber, SelectionCriteria sc)
			throws ServerArchipelException {
		return pdDeliveryScan.getAllNotProcessedProducts(tabNumber, sc);
	}

	@AbsTransactional(doCommit = true)
	@Override
	public void processAssignFlag(Flag flag, String freeText, List<UniqueItem> uniqueItemsToBeFlagged,
			CleanroomBatch cleanroomBatch) throws ServerArchipelException {
		scanService.processAssignFlag(flag, freeText, uniqueItemsToBeFlagged, cleanroomBatch);
	}

	@AbsTransactional(doCommit = true)
	@Override
	public void deleteDuplicateNotProcessedDeliveryScans(long businessUnitId) throws ServerArchipelException {
		pdDeliveryScan.deleteDuplicateNotProcessedDeliveryScans(businessUnitId);
	}

	@Override
	public ProductListPerCustomer getProductListPerCustomer(long dateL, long customerID, long productID,
			long sizeDefinitionID, long finishingMethodID, int billingMethod, boolean bLoadInfo, boolean useSizeStar,
			boolean exactMatchOnStartDate, boolean checkFutureActive, boolean loadDeliveryDays)
			throws ServerArchipelException {
		// The date arrives as a long and is converted with ABSDateUtils before the lookup. The
		// route-returns methods below convert their route date the same way.
		ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(ABSDateUtils.fromLongToDate(dateL),
				customerID, productID, sizeDefinitionID, finishingMethodID, billingMethod, bLoadInfo, useSizeStar,
				exactMatchOnStartDate, checkFutureActive, loadDeliveryDays);

		// Extra info is loaded only when a product list entry was found and the wearer inventory
		// control module is active. Otherwise the entry is returned without it.
		if (plpc != null && systemSettingsAndModulesMgr.hasModule(ABSModules.WEARERINVENTORYCONTROL)) {
			pdProductListPerCustomer.loadPLPCExtraInfo(plpc);
		}
		return plpc;
	}

	@AbsTransactional(throwToCaller = ScanException.class)
	@Override
	public DTOUniqueItemReturnToStock getUniqueItemForReturnToStockInBatch(long stockroomID, String idCodeStr,
			long uniqueItemId, boolean returnToStock) throws ServerArchipelException, ScanException {

		return Main.getBean(ReturnToStockOrRagProcess.class).getUniqueItemForReturnToStockInBatch(stockroomID,
				idCodeStr, uniqueItemId, returnToStock);
	}

	@AbsTransactional(throwToCaller = ScanException.class)
	@Override
	public boolean checkIfExistsDuplicateUniqueItemInStock(String primaryId)
			throws ServerArchipelException, ScanException {
		return Main.getBean(ReturnToStockOrRagProcess.class).existsDuplicateUniqueItemInStock(primaryId);
	}

	@AbsTransactional(throwToCaller = ScanException.class)
	@Override
	public void validateUIForReturnToStockOrRag(UniqueItem uniqueitem, int action, boolean returnToStock)
			throws ServerArchipelException, ScanException {
		Main.getBean(ReturnToStockOrRagProcess.class).validateUIForReturnToStockOrRag(uniqueitem, action, returnToStock);
	}

	@Override
	public int getNoScannedBundles(long multiScanBatchID) throws ServerArchipelException {
		return pdMultiReadScanBatchContents.getNoScannedBundles(multiScanBatchID);
	}

	@Override
	public DTORouteDeliveryDateInfo getDeliveryScanForUniqueItem(String idCode) throws ServerArchipelException {
		return pdDeliveryScan.getDeliveryScanForUniqueItem(idCode);
	}

	@Override
	public ProductListPerDistributionPoint getPLPD(long distributionPointID, long productID, long sizeDefinitionID,
			long fmID) throws ServerArchipelException {
		return pdProductListPerDistributionPoint.getPLPD(distributionPointID, productID, sizeDefinitionID, fmID);
	}

	/**
	 * Commits, because creating a new stack label writes data.
	 */
	@AbsTransactional(doCommit = true)
	@Override
	public String getNewStackLabel() throws ServerArchipelException {
		return Main.getBean(StackCheckProcesses.class).getNewStackLabel();
	}

	@Override
	public RouteReturnsPO getAndValidateUniqueItemForRouteReturnsScan(String idCode, long routeControlId, long routeDate)
			throws ServerArchipelException {
		return Main.getBean(RouteReturnsProcedures.class).getAndValidateUniqueItemForScan(idCode, routeControlId,
				ABSDateUtils.fromLongToDate(routeDate));
	}

	@Override
	public RouteReturnsPO getAndValidateSmartBarcodeForRouteReturnsScan(String idCode, long routeControlId,
			long routeDate) throws ServerArchipelException {
		return Main.getBean(RouteReturnsProcedures.class).getAndValidateSmartBarcodeForScan(idCode, routeControlId,
				ABSDateUtils.fromLongToDate(routeDate));
	}

	@Override
	public RouteReturnsPO getAndValidateSmartBarcodeForReplaceScan(String idCode) throws ServerArchipelException {
		return Main.getBean(ReplaceSmartBarcodeProcedures.class).getAndValidateSmartBarcodeForScan(idCode);
	}

}
