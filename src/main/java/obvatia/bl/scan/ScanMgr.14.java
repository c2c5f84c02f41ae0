package obvatia.bl.scan;
import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.PickListLine;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.product.Modification;
import obvatia.bl.product.SubstituteProduct;
import obvatia.bl.product.TreatmentType;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.cache.UniqueItemScanInfoMultiReadCache;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.customer.PDCurrency;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.delivery.PDRoute;
import obvatia.dal.garment.PDStockRoomLocation;
import obvatia.dal.garment.PDStockTransferUniqueItem;
import obvatia.dal.garment.PDWorkOrder;
import obvatia.dal.garment.PDWorkOrderLineReservation;
import obvatia.dal.product.PDModification;
import obvatia.dal.scan.PDAutomaticFlag;
import obvatia.dal.scan.PDMultiReadScanBatch;
import obvatia.dal.scan.PDNonUniqueItem;
import obvatia.dal.scan.PDRepairHistory;
import obvatia.dal.scan.PDRepairType;
import obvatia.dal.scan.PDRepairTypesPerBU;
import obvatia.dal.scan.PDScan;
import obvatia.dal.scan.PDUniqueBundle;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.dal.scan.PDUniqueItemFlag;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.ProcessCancelledException;
import obvatia.util.SelectionCriteria;
import obvatia.util.SessionCache;
import java.util.List;
import java.util.Map;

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
    private PDCustomer pdCustomer;
    private PDScan pdScan;
    private PDNonUniqueItem pdNonUniqueItem;
    private PDUniqueItemFlag pdUniqueItemFlag;
    private PDAutomaticFlag pdAutomaticFlag;
    private PDRepairHistory pdRepairHistory;
    private PDRepairType pdRepairType;
    private PDRepairTypesPerBU pdRepairTypesPerBU;
    private PDWorkOrder pdWorkOrder;
    private PDWorkOrderLineReservation pdWorkOrderLineReservation;
    private PDStockRoomLocation pdStockRoomLocation;
    private PDCurrency pdCurrency;
    private PDUniqueBundle pdUniqueBundle;
    private PDRoute pdRoute;
    private PDStockTransferUniqueItem pdStockTransferUniqueItem;
    private PDModification pdModification;
    private PDMultiReadScanBatch pdMultiReadScanBatch;
    
    private UniqueItemLoadService uniqueItemLoadService;

    private ServerSessionMgr serverSessionMgr;
    
    private AppServerCache appServerCache;
    
    /**
     * resetPackageState is set along with the commit for this call only; the offset argument
     * passed to the batch procedure is always 0.
     */
    @AbsTransactional(doCommit=true, resetPackageState=true)
    public int doMultiReadProcedure(int screenType, long multiReadScanBatchID, int operationOnIDCodes, Map<String, String> params) throws ServerArchipelException {
    	serverSessionMgr.logMessage(loggerScanMgr, "doMultiReadProcedure - screenType: " + screenType + " multiReadScanBatchID: " + multiReadScanBatchID
    			+ " operationOnIDCodes: " + operationOnIDCodes);
        return pdMultiReadScanBatch.doMultiReadProcedure(screenType, multiReadScanBatchID, 0, operationOnIDCodes, params);
    }
    
    public void clearUniqueItemScanInfoMultiReadCache() {
    	// The cache is kept per session under the key "uismrCache"; the default instance is used
    	// only when the session has none yet, and clearing it empties that session's entries.
    	UniqueItemScanInfoMultiReadCache uismrCache = SessionCache.getSessionVariable(ScanMgr.class, "uismrCache", new UniqueItemScanInfoMultiReadCache());
    	uismrCache.clear();
    }

    @Override
	public List<Boolean> validateDeliveryNote(UniqueItemScanInfo uisi, Customer cust, PackingNote pn, boolean useFM)
			throws ServerArchipelException {
		return scanService.validateDeliveryNote(uisi, cust, pn, useFM);
	}
    
    public long getFlagID_LinkedToAutomaticFlag(long automatFlagID) throws ServerArchipelException {
    	return pdAutomaticFlag.getFlagID_LinkedToAutomaticFlag(automatFlagID);
    }

    @AbsTransactional(doCommit=true)
    public void unlinkFlag_idFromAutomaticFlags(long flagID) throws ServerArchipelException {
    	scanService.unlinkFlagIDFromAutomaticFlags(flagID);
    }

    @AbsTransactional(doCommit=true)
    public void createOrUpdateUniqueItemFlag(long customerID, long flagStartDate) throws ServerArchipelException {
    	// The start date arrives as a long and is converted to a Date before it is stored.
    	pdUniqueItemFlag.createOrUpdateUniqueItemFlag(customerID, ABSDateUtils.fromLongToDate(flagStartDate));
    }

    /**
     * Both steps commit together: the flag for the customer is removed, then the non-unique items
     * of that customer get a null flag.
     */
    @AbsTransactional(doCommit=true)
    public void removeUniqueItemFlag(long customerID) throws ServerArchipelException {
        pdUniqueItemFlag.removeUniqueItemFlag(customerID);
        // The null flag is written for all non-unique items of the customer.
        pdNonUniqueItem.updateNonUniqueItemFlagForCustomerID(customerID, null);
    }

    @AbsTransactional(doCommit=true)
    public long issueStockDelivery(long workOrderLineID, long workOrderID, long reasonCodeID, long qualityGradeID, String IDCode, int quantity, boolean calledFromReceiveItemsFromPO,
                                   SubstituteProduct substProduct, List<StockReservationPerGrade> reservations, boolean isGeneratedQty, long pickListId, long pickListLineOriginId, PickListLine pll, int reference, String referenceImmediateIssue) throws ServerArchipelException {
    	return scanService.issueStockDelivery(workOrderLineID, workOrderID, reasonCodeID, qualityGradeID, IDCode, quantity, calledFromReceiveItemsFromPO, substProduct, reservations, isGeneratedQty, 
    			pickListId, pickListLineOriginId, pll, reference, referenceImmediateIssue);
    }
    
    /**
     * Same as the shorter overload, with issueFromBackOrders passed on to scanService.
     */
    @AbsTransactional(doCommit=true)
    public long issueStockDelivery(long workOrderLineID, long workOrderID, long reasonCodeID, long qualityGradeID, String IDCode, int quantity, boolean calledFromReceiveItemsFromPO,
            SubstituteProduct substProduct, List<StockReservationPerGrade> reservations, boolean isGeneratedQty, long pickListId, long pickListLineOriginId, PickListLine pll, int reference, String referenceImmediateIssue, boolean issueFromBackOrders, boolean issueFromReservations) throws ServerArchipelException {
    	return scanService.issueStockDelivery(workOrderLineID, workOrderID, reasonCodeID, qualityGradeID, IDCode, quantity, calledFromReceiveItemsFromPO, substProduct, reservations, isGeneratedQty, 
    			pickListId, pickListLineOriginId, pll, reference, referenceImmediateIssue, issueFromBackOrders);
    }
    
    /**
     * ScanException is rethrown to the caller as is, while other failures go the usual
     * ServerArchipelException route.
     */
    @AbsTransactional(doCommit=true, throwToCaller = ScanException.class)
    public UniqueItem getUniqueItemForPickingScan(long businessUnitID, String idCode, long pickListID)  throws ServerArchipelException, ScanException {
    	return getScanProcedures().getUniqueItemForPickingScan(businessUnitID, idCode, pickListID);
    }

    /**
     * ScanException is rethrown to the caller as is.
     */
    @AbsTransactional(throwToCaller = ScanException.class)
    public boolean isCreatedStockTransferUniqueItem(long stockTransferHeaderId, String IDCode, boolean accepted) throws ServerArchipelException, ScanException {
    	return scanService.isCreatedStockTransferUniqueItem(stockTransferHeaderId, IDCode, accepted);
    }
    
    @AbsTransactional(doCommit=true)
    public String getWOFromStockTransferUniqueItem(String IDCode) throws ServerArchipelException {
        return pdStockTransferUniqueItem.getWOFromStockTransferUniqueItem(IDCode);
    }

    @AbsTransactional(doCommit=true)
    public PersistentObject getCustomerForDistributionPoint(long id) throws ServerArchipelException {
        return pdCustomer.getCustomerForDistributionPoint(id);
    }

    @AbsTransactional(doCommit=true)
    public ImportShuttleDataDTO parseAndProcessShuttleImportLine(long businessUnitID, String importLine) throws ServerArchipelException {
        // The import process bean is looked up on each call instead of being held in a field.
        return Main.getBean(ImportShuttleProcessServer.class ).parseAndProcessShuttleImportLine(businessUnitID,importLine);
    }

    public void recalculateEndDateForRent(CallbackObject pl, long minCustomer, long maxCustomer, String minProduct, String maxProduct, String minSize, String maxSize, long minDate, long maxDate, boolean isTestRun) throws ServerArchipelException {
        try {
            if (isTestRun) {
                // A test run is called directly on this, so no new transaction is opened and
                // nothing is committed by this step; isTestRun is also passed on to the procedure.
                recalculateEndDateWithoutCommit(pl, minCustomer, maxCustomer, minProduct, maxProduct, minSize, maxSize, isTestRun, minDate, maxDate);
            } else {
                // Going through the proxy is what makes the REQUIRES_NEW setting on
                // recalculateEndDateWithCommit apply, so the real run commits in a transaction of
                // its own; a direct call on this would bypass it.
                runThroughProxy(this).recalculateEndDateWithCommit(pl, minCustomer, maxCustomer, minProduct, maxProduct, minSize, maxSize, isTestRun, minDate, maxDate);
            }
        } catch (ProcessCancelledException pce) {
            ExceptionHandlerServer.addToLog("Process RecalculateEndDateForRent cancelled by user!");
        }  catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        }
    }

    /**
     * REQUIRES_NEW suspends any running transaction, so the recalculation commits or rolls back on
     * its own. The -1L is passed unchanged as the last argument of doRecalculate.
     */
    @AbsTransactional(doCommit=true, propagation = AbsPropagation.REQUIRES_NEW)
    public void recalculateEndDateWithCommit(CallbackObject pl, long minCustomer, long maxCustomer, String minProduct, String maxProduct, String minSize, String maxSize, boolean isTestRun, Long minimumDate, Long maximumDate) throws ServerArchipelException {
        // The procedures bean is looked up on each call instead of being held in a field.
        RecalculateEndDateForRentProcedures r = Main.getBean(RecalculateEndDateForRentProcedures.class);
        r.doRecalculate(pl, minCustomer, maxCustomer, minProduct, maxProduct, minSize, maxSize, ABSDateUtils.fromLongToDate(minimumDate), ABSDateUtils.fromLongToDate(maximumDate), isTestRun,-1L);
    }

    /**
     * Same call as recalculateEndDateWithCommit, but with no transactional annotation of its own;
     * used for test runs.
     */
    public void recalculateEndDateWithoutCommit(CallbackObject pl,long minCustomer, long maxCustomer, String minProduct, String maxProduct, String minSize, String maxSize, boolean isTestRun, Long minimumDate, Long maximumDate) throws ServerArchipelException {
        RecalculateEndDateForRentProcedures r = Main.getBean(RecalculateEndDateForRentProcedures.class);
        r.doRecalculate(pl, minCustomer, maxCustomer, minProduct, maxProduct, minSize, maxSize, ABSDateUtils.fromLongToDate(minimumDate), ABSDateUtils.fromLongToDate(maximumDate), isTestRun,-1L);
    }

    
    // Runs without a transaction of its own; the inner calls each commit separately,
    // and the workstation issue flag is reset afterwards in every case
    @AbsTransactional(propagation = AbsPropagation.SUPPORTS)
    public void receiveItemsFromDismountingOrderUnique(UniqueItem uniqueitem, int normLifeTime, WorkOrder workOrder, long wolID, long qualityGradeID, boolean isCustomerRelated) throws ServerArchipelException {
    	try {
    		// calls go through the proxy so that their transactional settings apply
    		runThroughProxy(this).updateIssueAtWorkstation(workOrder);
    		// Any exception here is passed to ExceptionHandlerServer.handle, and the finally block
    		// still runs after it.
    		runThroughProxy(this).receiveItemsFromDismountingOrderUniqueInner(uniqueitem, normLifeTime, workOrder, wolID, qualityGradeID, isCustomerRelated);
    	} catch(Exception ex) {
    		ExceptionHandlerServer.handle(ex);
    	} finally {
    		// This runs even when the inner receive fails, and through the proxy, so the flag set
    		// to true is committed separately from the failed work.
    		runThroughProxy(this).updateIssueAtWkst(workOrder);
    	}
    }
    
    @AbsTransactional(doCommit=true)
    public void updateIssueAtWkst(WorkOrder workOrder) throws ServerArchipelException {
    	// Sets the workstation issue flag back to true and commits at once.
    	pdWorkOrder.updateIssueAtWorkstation(workOrder, true);
    }

    @AbsTransactional(doCommit=true)
    public void receiveItemsFromDismountingOrderUniqueInner(UniqueItem uniqueitem, int normLifeTime, WorkOrder workOrder, long wolID, long qualityGradeID, boolean isCustomerRelated) throws ServerArchipelException {
        getScanProcedures().receiveItemsFromDismountingOrderUnique(uniqueitem, normLifeTime, workOrder, wolID, qualityGradeID, isCustomerRelated);
    }

    @AbsTransactional(doCommit=true)
    public void updateIssueAtWorkstation(WorkOrder workOrder) throws ServerArchipelException {
    	// Sets the workstation issue flag to false and commits at once, so the change holds even
    	// if the later work fails.
    	pdWorkOrder.updateIssueAtWorkstation(workOrder, false);
    }
    
    @AbsTransactional(doCommit=true)
    public void receiveItemsFromDismountingOrderNonUnique(WorkOrder workOrder, WorkOrderLine workOrderLine, int normLifeTime, boolean customerRelated, ReasonCode reasonCode, long qualityGradeID, List<StockRoomLocation> stockRoomLocations, int quantity) throws ServerArchipelException {
    	// same pattern as receiveItemsFromDismountingOrderUnique
    	try {
    		// The flag is set to false and committed before the receive starts; the finally block
    		// sets it back to true.
    		runThroughProxy(this).updateIssueAtWorkstation(workOrder);
    		runThroughProxy(this).receiveItemsFromDismpountingOrderNonUniqueInner(workOrder, workOrderLine, normLifeTime, customerRelated, reasonCode, qualityGradeID, stockRoomLocations, quantity);
    	} catch(Exception ex) {
    		ExceptionHandlerServer.handle(ex);
    	} finally {
    		pdWorkOrder.updateIssueAtWorkstation(workOrder, true);
    	}
    }
    
    @AbsTransactional(doCommit=true)
    public void receiveItemsFromDismpountingOrderNonUniqueInner(WorkOrder workOrder, WorkOrderLine workOrderLine, int normLifeTime, boolean customerRelated, ReasonCode reasonCode, long qualityGradeID, List<StockRoomLocation> stockRoomLocations, int quantity) throws ServerArchipelException {
        getScanProcedures().receiveItemsFromDismountingOrderNonUnique(workOrder, workOrderLine, normLifeTime, customerRelated, reasonCode, qualityGradeID, stockRoomLocations, quantity);
    }


    public long getNumberOfChipsToBeAssignedForWorkOrder(long workOrderID) throws ServerArchipelException {
        return pdUniqueItem.getNumberOfChipsToBeAssignedForWorkOrder(workOrderID);
    }

    /**
     * Exceptions from the chip code assignment are passed to ExceptionHandlerServer.handle instead
     * of being thrown straight on to the caller.
     */
    @AbsTransactional(doCommit = true)
    public void assignChipCodeToUniqueItem(long uniqueItemID, String newChipCode, int mode) throws ServerArchipelException {
    	try {
    		getScanProcedures().assignChipCodeToUniqueItem(uniqueItemID, newChipCode, mode);
    	} catch(Exception ex) {
    		ExceptionHandlerServer.handle(ex);
    	}
    }
    
    public boolean validateChipCodeForAssignChipCodeScan(String IDCode) throws ServerArchipelException {
    	// The check is always scoped to the current business unit of the session.
    	return pdUniqueItem.validateChipCodeForAssignChipCodeScan(getSession().getCurrentBusinessUnit().getID(), IDCode);	
    }
    
    public String getSortAdressForUniqueItem(long uniqueItemId) throws ServerArchipelException {
    	return pdUniqueItem.getSortAdressForUniqueItem(uniqueItemId);
    }
    
    public List<Integer> getAllDrivenDaysForRouteNoAndPlant(int routeNumber, long plantID) throws ServerArchipelException {
    	return pdRoute.getAllDrivenDaysForRouteNoAndPlant(routeNumber, plantID);
    }
    
    public List<QualityGrade> getWorkOrderlineReservationsGrade(long workOrderLineID) throws ServerArchipelException {
    	return pdWorkOrderLineReservation.getWorkOrderlineReservationsGrade(workOrderLineID);
    }
    
    public List<Object> getUniqueGarmentsFlagsPerWearer(long wearer_id, short emplSeqNr, WearerInventory wi, long function_id) throws ServerArchipelException {
    	return pdUniqueItem.getUniqueGarmentsFlagsPerWearer(wearer_id, emplSeqNr, wi, function_id);
    }
    
    public PersistentObject getAutomaticFlagForFlagID(long flagID) throws ServerArchipelException {
    	return pdAutomaticFlag.getAutomaticFlagForFlagID(flagID);
    }

    @AbsTransactional(doCommit=true)
    public void deleteUniqueItemFlag(long parentId, long flagID) throws ServerArchipelException {
		// Removes the link between the given flag and the given parent, committed at once.
		pdUniqueItemFlag.removeUniqueItemFlagForFlag(parentId, flagID);
    }
    
    @AbsTransactional(doCommit=true)
    public int treatmentCheckNeeded(int dialogType, UniqueItemScanInfo uisi) throws ServerArchipelException {
        return getScanProcedures().treatmentCheckNeeded(dialogType, uisi);
    }

    public TreatmentScan getTreatmentScanInfo(long scanID) throws ServerArchipelException {
        return pdScan.getTreatmentScanInfo(scanID);
    }

    public List<TreatmentScanCharacteristic> getTreatmentScanCharacteristics(long treatmentScanID) throws ServerArchipelException {
        return pdScan.getTreatmentScanCharacteristics(treatmentScanID);
    }
    
    public Flag getAutoFlag(int type) throws ServerArchipelException {
    	int ret = -1;
  		// Auto flags are read from the application server cache, not from the database.
  		return appServerCache.getAutoFlag(type);
    }

    public List<List<Object>> getScanHistory(long uniqueItemID, int rowCount) throws ServerArchipelException {
        // rowCount is passed on to limit how many history rows are returned.
        return pdScan.getScanHistory(uniqueItemID, rowCount);
    }

    public List<TreatmentType> getAllTreatmentTypesForUniqueItem(long uniqueItemID) throws ServerArchipelException {
        return pdUniqueItemFlag.getAllTreatmentTypesForUniqueItem(uniqueItemID);
    }

    /**
     * ScanException is rethrown to the caller as is.
     */
    @AbsTransactional(throwToCaller = ScanException.class)
    public UniqueItemScanInfo getUniqueItemInfoForScanQuickAssembleORS(String IDCode, UniqueItemScanInfo uniqueItemScanInfoFirst, int scanType, boolean sameIDCode) throws ServerArchipelException, ScanException {
        return getScanProcedures().getUniqueItemInfoForScanQuickAssembleORS(IDCode, uniqueItemScanInfoFirst, scanType, sameIDCode);
    }

    public List<RepairType> getRepairTypesForCombo(int categ) throws ServerArchipelException { 
        return pdRepairType.getCollectionForCombo(categ);
    }

    public List<RepairType> getModChargesForCombo(int selection) throws ServerArchipelException {
        // Loads the combo entries for category 3 filtered by the given selection;
        // getRepairTypesForCombo takes the category from the caller instead.
        return pdRepairType.getCollectionForCombo(3, selection);
    }

    public List<RepairHistory> getAllVarServHistoryForUniqueItem(long uID) throws ServerArchipelException { 
        return pdRepairHistory.getAllVarServHistoryForUniqueItem(uID);
    }

    public PersistentObject getUniqueItemORPackContents(String idCodeStr) throws ServerArchipelException {
        long itemID = -1;
        // -1 means no item was found for the ID code; any other value is an item ID that is loaded
        // below.
        itemID = pdUniqueItem.getUniqueItemID(idCodeStr, false, false, true, true, -1, true);
        if (itemID != -1) {
            UniqueItem uniqueItem = uniqueItemLoadService.getUniqueItem(itemID);
            // The fixed info, its stock room location and currency, and the bundle may each be
            // null, so each is loaded only when present.
            if (uniqueItem.getUniqueItemFixedInfo()!=null) {
	       	    if (uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation() != null) {
	                SelectionCriteria sc = new  SelectionCriteria();
	                // Limits the location load to this item's location and, when the item has a
	                // product, to that product too.
	                sc.addCondition("stockRoomLocation", 1, uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation().getID(), 9);
	                if(uniqueItem.getProduct() != null) {
	                	sc.addCondition("product", 1, uniqueItem.getProduct().getID(), 9);
	                }
	       	        pdStockRoomLocation.loadStockRoomLocation(uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation(), sc);
	       	    }
	       	    if (uniqueItem.getUniqueItemFixedInfo().getCurrency() != null) {
	       	        pdCurrency.loadInfo(uniqueItem.getUniqueItemFixedInfo().getCurrency());
	       	    }
	       	}
            if(uniqueItem.getUniqueBundle() != null) {
                pdUniqueBundle.loadInfo(uniqueItem.getUniqueBundle());
            }
            return uniqueItem;
        } else {
            // An unknown ID code ends in an exception whose message carries the code; null is
            // never returned.
            throw new ServerArchipelException(getResourceBundle().getString("ID_Code") + " " + idCodeStr + " " + getResourceBundle().getString("msghas_not_been_found_"), "");
        }
    }
    

    public List<RepairType> loadRepairTypes(boolean customerOwned, long customerID) throws ServerArchipelException {
        return pdRepairTypesPerBU.loadRepairTypes(customerOwned, customerID);
    }

    @AbsTransactional(doCommit = true)
    public int withdrawalFromOutscanSortBatch(String IDCode) throws ServerArchipelException {
        // Undoes the outscan sort batch for this ID code with mode 5, and returns the procedure's
        // result.
        return getScanProcedures().undoOutscanSortBatch(IDCode, 5);
    }

    public List<Modification> getModificationFlag(List<Modification> modifications) throws ServerArchipelException {
        return pdModification.getModificationFlag(modifications);
    }
    
    @AbsTransactional(doCommit = true)
    public void updateNoChargeLoss(long wearerInventoryID) throws ServerArchipelException {
    	pdUniqueItem.updateNoChargeLoss(wearerInventoryID);
    }
    
    public long validateChipCodeForIssuebagContentsScan(String idCode) throws ServerArchipelException {
        // The check is always scoped to the current business unit of the session.
        return pdUniqueItem.validateChipCodeForIssuebagContentsScan(getSession().getCurrentBusinessUnit().getID(), idCode);
    }

}
