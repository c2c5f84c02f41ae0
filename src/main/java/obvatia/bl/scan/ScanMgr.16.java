package obvatia.bl.scan;

import obvatia.bl.GenericManager;
import obvatia.bl.HelperService;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.Route;
import obvatia.bl.garment.GarmentBatch;
import obvatia.bl.garment.GarmentBatchCustDep;
import obvatia.bl.garment.PurchaseOrderLine;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReceiveInStockHistory;
import obvatia.bl.garment.StockQuantity;
import obvatia.bl.session.AppServerCache;
import obvatia.dal.AbsTransactional;
import obvatia.dal.billing.PDStop;
import obvatia.dal.delivery.PDBagTag;
import obvatia.dal.delivery.PDDeliveryVariations;
import obvatia.dal.delivery.PDPackingNoteContainer;
import obvatia.dal.delivery.PDRoute;
import obvatia.dal.garment.PDGarmentBatch;
import obvatia.dal.garment.PDGarmentBatchSort;
import obvatia.dal.garment.PDQualityGrade;
import obvatia.dal.garment.PDReceiveInStockHistory;
import obvatia.dal.garment.PDStockQuantity;
import obvatia.dal.scan.PDMultiReadExceptionReason;
import obvatia.dal.scan.PDMultiReadScanBatchContKnt;
import obvatia.dal.scan.PDMultiReadScanBatchContents;
import obvatia.dal.scan.PDNonUniqueItem;
import obvatia.dal.scan.PDRaggedItem;
import obvatia.dal.scan.PDScan;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.dal.scan.PDUniqueItemFlag;
import obvatia.dal.scan.PDWorkstationSpecialScans;
import obvatia.dal.uhf.PDUHFTagFilter;
import obvatia.dto.DTONumber;
import obvatia.dto.multiread.VariableServiceShortcutDetails;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class ScanMgr extends GenericManager implements IScanMgr {

	private static final Logger loggerScanMgr = LogManager.getLogger();
	
	private PDUniqueItem pdUniqueItem;
	private PDRaggedItem pdRaggedItem;
	private PDScan pdScan;
	private PDNonUniqueItem pdNonUniqueItem;
	private PDUniqueItemFlag pdUniqueItemFlag;
	private PDDeliveryVariations pdDeliveryVariations;
	private PDQualityGrade pdQualityGrade;
	private PDReceiveInStockHistory pdReceiveInStockHistory;
	private PDStop pdStop;
	private PDPackingNoteContainer pdPackingNoteContainer;
	private PDWorkstationSpecialScans pdWorkstationSpecialScans;
	private PDRoute pdRoute;
	private PDMultiReadExceptionReason pdMultiReadExceptionReason;
	private PDStockQuantity pdStockQuantity;
	private PDBagTag pdBagTag;
	private PDMultiReadScanBatchContents pdMultiReadScanBatchContents;
	private PDUHFTagFilter pdUHFTagFilter;
	private PDMultiReadScanBatchContKnt pdMultiReadScanBatchContKnt;
	private PDGarmentBatch pdGarmentBatch;
	private PDGarmentBatchSort pdGarmentBatchSort;
	private UniqueItemLoadService uniqueItemLoadService;
	
	private AppServerCache appServerCache;
	private DatabaseSettingsCache databaseSettingsCache;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	
	/**
	 * Checks that a unique item identified by IDCode can have its stock reception undone for the
	 * given purchase order, and returns it. Throws if the code is unknown, the item is ragged, the
	 * item does not have the status looked up as ("UI","10"), or no reception history matches. The
	 * receiveInStockHistoryIDArgument parameter is not read here; the history row is looked up
	 * again from the criteria.
	 */
	public UniqueItem getUniqueItemForUndoStockReception(String IDCode, String purchaseOrderNumber, long receiveInStockHistoryIDArgument) throws ServerArchipelException {
		long itemID = -1;
		// The two lookups differ only in the second and last flags passed to getUniqueItemID,
		// chosen by the database-wide unique garment ID setting.
		if (databaseSettingsCache.isDatabaseSettingsOverAllUniqueGarmentID()) {
			itemID = pdUniqueItem.getUniqueItemID(IDCode, false, false, true, true, getSession().getCurrentBusinessUnit().getID(), false, true);					
		}
		else {
			itemID = pdUniqueItem.getUniqueItemID(IDCode, true, false, true, true, getSession().getCurrentBusinessUnit().getID(), false, false);
		}
		// -1 means no unique item was found. The ragged table is checked next only to give a more
		// specific message; both branches end in an exception.
		if (itemID == -1) {
			itemID = pdRaggedItem.getUniqueItemID(IDCode);
			if (itemID != -1) 
				throw new ServerArchipelException(getResourceBundle().getString("msgUniqueItem1") + " " + IDCode + " " + getResourceBundle().getString("msgUniqueItemRagged"), getResourceBundle().getString("msgUniqueItemRagged"));
			throw new ServerArchipelException(getResourceBundle().getString("msgIDCodeNotFound") + " (" + IDCode  + ")",getResourceBundle().getString("msgIDCodeNotFound") + " (" + IDCode  + ")");	
		}
		// The expected status ID is resolved per session locale and compared against the item's
		// status ID, so only items in that status pass.
		long statusStockID = appServerCache.getStatusID("UI","10",getSession().getLocale());
		boolean correctStatus = false;
		UniqueItem ui = uniqueItemLoadService.getUniqueItem(itemID);
		if (ui.getStatus().getID() == statusStockID)
			correctStatus = true;
		if (correctStatus) {
			SelectionCriteria sc = new SelectionCriteria();
			// The reception history is filtered by stock room, so the item's stock room location
			// is first mapped to its stock room ID.
			long stockRoomID = HelperService.getIDByCode("StockRoomLocation", "StockRoomLocation_ID", "StockRoom_ID", ui.getUniqueItemFixedInfo().getStockRoomLocation().getID());
			sc.addCondition("stockRoom", 1, stockRoomID, 9);
			sc.addCondition("purchaseordernumber", 1, purchaseOrderNumber, 9);
			sc.addCondition("product", 1, ui.getProduct().getID(), 9);
			sc.addCondition("sizeDefinition", 1, ui.getSizeDefinition().getID(), 9);
			sc.addCondition("primaryId", 1, IDCode, 9);
							
			List<ReceiveInStockHistory> list = pdReceiveInStockHistory.getCollection(sc);
			if (list != null && !list.isEmpty()) {
				// Only the first matching history row is used; if several receptions match the
				// same item and order, the rest are ignored.
				long receiveInStockHistoryID = list.get(0).getID();
				// The row-location check is skipped when the item has no fixed info or no stock
				// room location, in which case the item is returned without it.
				if (receiveInStockHistoryID != -1 && ui.getUniqueItemFixedInfo() != null && ui.getUniqueItemFixedInfo().getStockRoomLocation() != null) {
					boolean checkRowLoc = pdReceiveInStockHistory.checkRowLocation(ui.getUniqueItemFixedInfo().getStockRoomLocation().getID(), receiveInStockHistoryID);
					if (!checkRowLoc)
						throw new ServerArchipelException(getResourceBundle().getString("msgRowLocation1"),getResourceBundle().getString("msgNotReceivedWithPO"));
				}
				return ui;
			}
			else
				throw new ServerArchipelException(getResourceBundle().getString("msgUniqueItem1") + " " + IDCode + " " + getResourceBundle().getString("msgNotReceivedWithPO"),getResourceBundle().getString("msgNotReceivedWithPO"));
		}
		else {
			// The current status description is included in the message so the user sees why the
			// item was rejected.
			throw new ServerArchipelException(getResourceBundle().getString("msgUniqueItem1") + " " + IDCode + " " + getResourceBundle().getString("msgNotOnStock") + " " + getResourceBundle().getString("msgStatusIs") + " " + ui.getStatus().getFactoryDescription(),getResourceBundle().getString("msgUniqueItem1") + " " + IDCode + " " + getResourceBundle().getString("msgNotOnStock") + " " + getResourceBundle().getString("msgStatusIs") + " " + ui.getStatus().getFactoryDescription());
		}
	}

	/**
	 * Undoes each reception history entry in one committed transaction. An entry with a primary ID
	 * is undone as a unique item, after re-validating it through
	 * getUniqueItemForUndoStockReception; any other entry is undone as a non-unique quantity. An
	 * exception on any entry stops the loop.
	 */
	@AbsTransactional(doCommit = true)
	public void undoStockReception(long stockRoomID, List<ReceiveInStockHistory> receiveInStockHistoryList, PurchaseOrderLine purchaseOrderLine, long stockTransferHeaderID, long stockTransferLineID) throws ServerArchipelException {	
		ScanProcedures scanProcedures = getScanProcedures();
		for (ReceiveInStockHistory receiveInStockHistory : receiveInStockHistoryList) {
			boolean forUnique = receiveInStockHistory.getPrimaryId() != null; 
			loggerScanMgr.debug("---undoStockReception CMU, receiveInStockHistoryID = " + receiveInStockHistory.getID() + ", forUnique = " + forUnique + ", scanProcedures=" + scanProcedures);
			if (forUnique) {
				// The purchase order number is turned into a string by concatenation with an empty
				// string; -1 is passed because that method does not use the history ID.
				UniqueItem uniqueitem = getUniqueItemForUndoStockReception(receiveInStockHistory.getPrimaryId(), "" + receiveInStockHistory.getPurchaseOrderNumber(), -1);
				scanProcedures.undoStockReceptionUnique(uniqueitem, receiveInStockHistory, purchaseOrderLine);
			} else {
				// The history quantity is cast to int, so any fractional part is dropped before
				// the non-unique undo.
				int quantity = (int)(receiveInStockHistory.getQuantity());
				scanProcedures.undoStockReceptionNonUnique(receiveInStockHistory, purchaseOrderLine, stockTransferHeaderID, stockTransferLineID, quantity);
			}
		}
	}

	/**
	 * ScanException is passed through to the caller unchanged so the client can react to
	 * scan-specific failures.
	 */
	@AbsTransactional(throwToCaller = ScanException.class)
	public BagTagScanInfo getBagTagInfoForReceiveScan(String IDCode, long pickUpDateL, Route pickUpRoute) throws ServerArchipelException, ScanException {
		// Dates travel as long values and are converted to java.sql.Date before reaching the scan
		// procedures; the same pattern is used by the other date-taking methods below.
		Date pickUpDate = ABSDateUtils.fromLongToDate(pickUpDateL);
		return getScanProcedures().getBagTagInfoForScan(IDCode, pickUpDate, pickUpRoute);
	}

	@AbsTransactional(doCommit = true)
	public void processBagTagReceiveScan(BagTagScanInfo bagTag) throws ServerArchipelException {
		getScanProcedures().processReceiveScanBagTag(bagTag);
	}

	@AbsTransactional(throwToCaller = ScanException.class)
	public UniqueItem getUniqueItemForStockInventory(long businessUnitID, String idCode, long stockRoomLocationID) throws ServerArchipelException, ScanException {
		return getScanProcedures().getUniqueItemForStockInventory(businessUnitID, idCode, stockRoomLocationID);
	}

	/**
	 * Any exception from processing is handed to ExceptionHandlerServer.handle instead of
	 * propagating directly.
	 */
	@AbsTransactional(doCommit = true)
	public void processUniqueItemForStockInventory(UniqueItem ui, long srlID) throws ServerArchipelException {
		try {
			getScanProcedures().processUniqueItemForStockInventory(ui, srlID);
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
	}

	public boolean isStockInventoryAlreadyScanned(String IDCode) throws ServerArchipelException {
		return pdScan.isStockInventoryAlreadyScanned(IDCode);
	}

	/**
	 * Sets the replacement flag on all old unique and non-unique items of a work order in one
	 * committed transaction.
	 */
	@AbsTransactional(doCommit = true)
	public void activateReplacementFlagForAllOldItems(long workOrderID, int startRentFrom, long startRentDate) throws ServerArchipelException {
		// Stays -1 if the DETERMINESTARTRENT setting cannot be read; the failure is only logged,
		// and -1 is treated the same as any value other than 1.
		int detStartRentNotAtMomentOfGenWO = -1;
		try {
			detStartRentNotAtMomentOfGenWO = systemSettingsAndModulesMgr.getIntSettingValue("DETERMINESTARTRENT");
		}
		catch(Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}
		// The boolean passed here is true unless DETERMINESTARTRENT equals 1.
		pdUniqueItemFlag.updateUniqueItemFlagWhenReplaced(-1, workOrderID, -1, false, startRentFrom, ABSDateUtils.fromLongToDate(startRentDate), detStartRentNotAtMomentOfGenWO != 1, true);
		pdNonUniqueItem.updateNonUniqueItemFlagWhenReplaced(-1, workOrderID, -1);
	}
	
	public BagTagScanInfo getBagTagScanInfo(String IDCode) throws ServerArchipelException {
		BagTagScanInfo bagTagScanInfo = pdBagTag.getBagTagScanInfo(IDCode);
		// Keeps everything after the first 10 characters of the date-time string as the scan time;
		// for a "yyyy-MM-dd HH:mm:ss" value this gives " HH:mm:ss" with its leading space.
		String time = ABSDateUtils.getDateTime().substring(10);
		bagTagScanInfo.setScanTime(time);
		return bagTagScanInfo;
	}

	@AbsTransactional(doCommit = true)
	public BagTagScanInfo processScanBagTag(BagTagScanInfo bagTagScanInfo) throws ServerArchipelException {
		pdBagTag.processScanBagTag(bagTagScanInfo);
		return pdBagTag.getBagTagScanInfo(bagTagScanInfo.getBagTagIDCode());
	}

	@AbsTransactional(doCommit = true)
	public void quitScanBagTag(long pickUpDateL, long workstationID) throws ServerArchipelException {
		Date pickUpDate = ABSDateUtils.fromLongToDate(pickUpDateL);
		pdStop.quitScanBagTag(pickUpDate, workstationID);
	}

	public int getNumberOfScannedBags(long workstationID, long lastScanDateL) throws ServerArchipelException {
		Date lastScanDate = ABSDateUtils.fromLongToDate(lastScanDateL);
		return pdBagTag.getNumberOfScannedBags(workstationID, lastScanDate);
	}

	public List<MultiReadExceptionReason> getAllMultiReadExceptionReasons(SelectionCriteria sc) throws ServerArchipelException {
		return pdMultiReadExceptionReason.getCollection(sc);
	}
	
	public List<MultiReadInscanBatchContents> getAllContentsForBatch(long multiScanBatchID, boolean groupBySize) throws ServerArchipelException {
		return pdMultiReadScanBatchContents.getBatchContentsForInscan(multiScanBatchID, groupBySize);
	}

	public List<MultiReadFlagScanBatchContents> getBatchContentsForFlagScan(long multiScanBatchID) throws ServerArchipelException {
		return pdMultiReadScanBatchContents.getBatchContentsForFlagScan(multiScanBatchID);
	}

	public List<MultiReadOutscanPoolBatchContents> getBatchContentsForOutscanPool(long multiScanBatchID) throws ServerArchipelException {
		return pdMultiReadScanBatchContents.getBatchContentsForOutscanPool(multiScanBatchID);
	}

	@Override
	public List<MultiReadOutscanPoolBatchContents> getPNLForOutscanPool(long packingNoteId) throws ServerArchipelException {
		return pdMultiReadScanBatchContents.getPNLForOutscanPool(packingNoteId);
	}

	public List<MultiReadOutscanPoolBatchContents> getContainerBatchContentsForOutscanPool(long multiScanBatchID) throws ServerArchipelException {
		return pdMultiReadScanBatchContents.getContainerBatchContentsForOutscanPool(multiScanBatchID);
	}
	
	public DTONumber getNoOfContainersScannedInOutscanPool(long multiScanBatchID) throws ServerArchipelException {
		return pdMultiReadScanBatchContKnt.getNoOfContainersScannedInOutscanPool(multiScanBatchID);
	}

	public MultiReadStackCheckStackGroupedContents getBatchContentsForStackCheck(long multiScanBatchID, int subBatchNumber, boolean grouped) throws ServerArchipelException {
		return scanService.getBatchContentsForStackCheck(multiScanBatchID, subBatchNumber, grouped);
	}

	public List<MultiReadInscanContinuousBatchContents> getBatchContentsForInscanContinuous(long multiScanBatchID) throws ServerArchipelException {
		return pdMultiReadScanBatchContents.getBatchContentsForInscanContinuous(multiScanBatchID);
	}
	
	public List<VariableServiceShortcutDetails> getBatchContentsForVariableCharges(long multiScanBatchID) throws ServerArchipelException {
		return pdMultiReadScanBatchContents.getBatchContentsForVariableCharges(multiScanBatchID);
	}

	public boolean existsUHFTagForContainers() throws ServerArchipelException {
		return pdUHFTagFilter.existsUHFTagForContainers();
	}

	public List<MultiReadInscanContinuousBatchContents> getBatchContentsForRewashContinuous(long multiScanBatchID) throws ServerArchipelException {
		return pdMultiReadScanBatchContents.getBatchContentsForRewashContinuous(multiScanBatchID);
	}
	
	public List<MultiReadOutscanBatchContentsLine> getBatchContentsForOutscan(long multiScanBatchID, boolean scanByRoute) throws ServerArchipelException{
		return pdMultiReadScanBatchContents.getBatchContentsForOutscan(multiScanBatchID, scanByRoute);
	}

	public List<MultiReadExceptionReasonInfo> getAllRejectReasonsForBatch(long multiReadScanBatchID) throws ServerArchipelException {
		return pdMultiReadExceptionReason.getAllRejectReasonsForBatch(multiReadScanBatchID);
	}

	public List<MultiReadExceptionReasonInfo> getAllRejectReasonsForBatchWithBundle(long multiReadScanBatchID) throws ServerArchipelException {
		return pdMultiReadExceptionReason.getAllRejectReasonsForBatchWithBundle(multiReadScanBatchID);
	}

	public List<SpecialScan> getAllAvailableTransaction() throws ServerArchipelException{
		return pdWorkstationSpecialScans.getAllAvailableTransaction();
	}

	public List<SpecialScan> getAllTransactionsForWorkstation(long workstationId) throws ServerArchipelException{
		return pdWorkstationSpecialScans.getAllTransactionsForWorkstation(workstationId);
	}

	public List<RepairPointerInfo> getAllRepairPointers(SelectionCriteria selections) throws ServerArchipelException {
		return pdUniqueItemFlag.getAllRepairPointers(selections);
	}

	/**
	 * Returns the non-unique quantity on a stock room location for the quality grade with priority
	 * 1, or 0 when no stock quantity exists or it is not positive.
	 */
	public long getNoOfAvailableEmblemsOnStockroomLocation(long productID, long sizeDefinitionID, long stockroomID, long stockRoomLocationID) throws ServerArchipelException{
		long qty = 0;
		SelectionCriteria sc = new SelectionCriteria();
		// If several grades have priority 1, the first one returned is used.
		sc.addCondition("priority", 1, (long)1, 9);
		List<QualityGrade> qualityGrades = pdQualityGrade.getCollection(sc);
		
		long qualityGradeID = -1;
		if(qualityGrades != null && !qualityGrades.isEmpty()){
			qualityGradeID = qualityGrades.get(0).getID();
		}
		else{
			// A missing priority-1 grade is a configuration error and fails the call instead of
			// returning 0.
			throw new ServerArchipelException("No quality grade with priority 1 !!!");
		}
		StockQuantity sq = pdStockQuantity.getStockQuantityPerFields(stockRoomLocationID, productID, sizeDefinitionID, qualityGradeID, false, -1, stockroomID);
		if(sq != null && sq.getQtyNonUnique() > 0){
			qty = sq.getQtyNonUnique();
		}
		return qty;
	}

	public boolean areProcessedSoilForBagTag(long distributionPointID, long bagTagPlannedDeliveryDateL) throws ServerArchipelException{
		Date bagTagPlannedDeliveryDate = ABSDateUtils.fromLongToDate(bagTagPlannedDeliveryDateL);
		return pdDeliveryVariations.areProcessedSoilForBagTag(distributionPointID, bagTagPlannedDeliveryDate);
	}

	public boolean existsProcessedPackingNoteContainer(long containerID) throws ServerArchipelException{
		return pdPackingNoteContainer.existsProcessedPackingNoteContainer(containerID);
	}

	public List<PackingNote> getScannedPackingNoteForContainer(long containerID) throws ServerArchipelException{
		return pdPackingNoteContainer.getScannedPackingNoteForContainer(containerID);
	}

	public String getRouteNumberAndDescriptioForScanDisplay(long routeID, long stopID) throws ServerArchipelException{
		return pdRoute.getRouteNumberAndDescriptioForScanDisplay(routeID, stopID);
	}

	@Override
	public int getNumberOfBoxesInBatch(long batchID) throws ServerArchipelException {
		return pdGarmentBatch.getNumberOfBoxesInBatch(batchID);
	}

	@Override
	public long getGarmentBatchNextId() throws ServerArchipelException {
		return pdGarmentBatch.getGarmentBatchNextId();
	}

	@Override
	public List<GarmentBatch> loadAllActiveGarmentBatches() throws ServerArchipelException {
		return pdGarmentBatch.loadAllActiveGarmentBatches();
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void closeGarmentBatch(long batchID) throws ServerArchipelException {
		pdGarmentBatch.closeGarmentBatch(batchID);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void releaseWorkstationForGarmentBatch(long batchID) throws ServerArchipelException {
		pdGarmentBatch.releaseWorkstationForGarmentBatch(batchID);		
	}

	@Override
	public List<GarmentBatch> loadAllClosedAndSortedGarmentBatches() throws ServerArchipelException {
		return pdGarmentBatch.loadAllClosedAndSortedGarmentBatches();
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void sortBoxesForBatch(long batchID) throws ServerArchipelException {
		pdGarmentBatch.sortBoxesForBatch(batchID);
	}

	@Override
	public boolean isCustomerScannedInBatch(long batchID, long customerID)
			throws ServerArchipelException {
		return pdGarmentBatchSort.isCustomerScannedInBatch(batchID, customerID);
	}

	@Override
	public int getBoxNumberInBatchForId(long batchID, long itemID)
			throws ServerArchipelException {
		return pdGarmentBatchSort.getBoxNumberInBatchForId(batchID, itemID);
	}

	@Override
	public List<List<Object>> getCollectionForGarmentBatchCompletnessCheck(
			long batchId, SelectionCriteria sc) throws ServerArchipelException {
		return pdGarmentBatch.getCollectionForGarmentBatchCompletnessCheck(batchId, sc);
	}

	@Override
	public List<GarmentBatchCustDep> loadGarmentBatchDetailsForDeliveryNote(
			long batchID) throws ServerArchipelException {
		return pdGarmentBatch.loadGarmentBatchDetailsForDeliveryNote(batchID);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void setToCompletedGarmentBatch(long batchID) throws ServerArchipelException {
		pdGarmentBatch.setToCompletedGarmentBatch(batchID);
	}
}
