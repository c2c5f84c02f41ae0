package obvatia.bl.scan;

import obvatia.bl.GenericManager;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.ContextAbsLogProcessJobCreation;
import obvatia.bl.applicationaccess.LogProcessJob;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.garment.PickListLine;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.product.SubstituteProduct;
import obvatia.bl.product.SubstituteSize;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsTransactional;
import obvatia.dal.delivery.PDPackingNoteLine;
import obvatia.dal.garment.PDQualityGrade;
import obvatia.dal.garment.PDStockRoom;
import obvatia.dal.garment.PDStockRoomLocation;
import obvatia.dal.product.PDColor;
import obvatia.dal.product.PDFabric;
import obvatia.dal.product.PDWashingProcess;
import obvatia.dal.scan.PDActiveStockDelivery;
import obvatia.dal.scan.PDActiveStockDeliveryDetail;
import obvatia.dal.scan.PDActiveStockLocation;
import obvatia.dal.scan.PDActiveStockLocationDay;
import obvatia.dal.scan.PDActiveStockLocationDelScheme;
import obvatia.dal.scan.PDAutomaticFlag;
import obvatia.dal.scan.PDRaggedItem;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.dal.scan.PDUniqueItemFlag;
import obvatia.dto.TwoNumbersDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.util.SelectionCriteria;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class ScanMgr extends GenericManager implements IScanMgr {

    private PDUniqueItem pdUniqueItem;
    private PDRaggedItem pdRaggedItem;
    private PDUniqueItemFlag pdUniqueItemFlag;
    private PDAutomaticFlag pdAutomaticFlag;
    private PDWashingProcess pdWashingProcess;
    private PDStockRoomLocation pdStockRoomLocation;
    private PDStockRoom pdStockRoom;
    private PDColor pdColor;
    private PDFabric pdFabric;
    private PDQualityGrade pdQualityGrade;
    private PDActiveStockLocation pdActiveStockLocation;
    private PDActiveStockLocationDay pdActiveStockLocationDay;
    private PDActiveStockLocationDelScheme pdActiveStockLocationDelScheme;
    private PDPackingNoteLine pdPackingNoteLine;
    private PDActiveStockDelivery pdActiveStockDelivery;
    private PDActiveStockDeliveryDetail pdActiveStockDeliveryDetail;
    private UniqueItemLoadService uniqueItemLoadService;


    @AbsTransactional(doCommit = true)
    public List<Object> issueNonPoolItemFromStockWO(long ldeliveryDate,
                                            long routeID,
                                            long wearerInventoryID,
                                            long workOrderLineID,
                                            long workOrderID,
                                            long wearerEmploymentID,
                                            long processBusinessUnitID,
                                            boolean issueUnique,
                                            long reasonCodeID,
                                            long reqQualityGradeID,
                                            long qualityGradeID,
                                            int startRentFrom,
                                            long lstartDateFullRent,
                                            long lendDateFullRent,
                                            long lflagStartDate,
                                            boolean itemFreeOfCharge,
                                            boolean itemWillBeSold,
                                            boolean customerRelated,
                                            boolean outscanDelivery,
                                            boolean fromUniqueStock,
                                            List<Integer> typeOfStock,
                                            String idCode,
                                            int quantity,
                                            List<UniqueItemModification> modifications,
                                            List<UniqueItemEmblem> emblems,
                                            long codeLabelLayoutID,
                                            long nameLabelLayoutID,
                                            boolean calledFromReceiveItemsFromPO,
                                            boolean issueAsLeaseItem,
                                            double replacementPrice,
                                            boolean putMissingFlag,
                                            long lmissingFlagDate,
                                            String missingFlagRemark,
                                            SubstituteProduct substProduct,
                                            SubstituteSize substSize,
                                            List<StockReservationPerGrade> reservations,
                                            boolean updateUniqueItemsProductSize,
                                            boolean calledFromDirectIssue,
                                            int quantDirect,
                                            long uniqueItemToBeReplacedId,
                                            List<UniqueItemFlag> uiFlagMissingModifications,
                                            int optionSelected,
                                            long pickListId,
                                            long pickListLineOriginId,
                                            TwoNumbersDTO dtoPhaseInQty,
                                            String secondaryIDCode,
                                            long stopID,
                                            boolean isWorkOrderLineLinkedToPickList,
                                            long purchaseOrderLineID,
                                            PickListLine pll,
                                            int reference,
                                            String referenceImmediateIssue) throws ServerArchipelException {
        List<Object> list = scanService.issueNonPoolItemFromStockWO(ldeliveryDate, routeID, wearerInventoryID, workOrderLineID,
                workOrderID, wearerEmploymentID, processBusinessUnitID, issueUnique, reasonCodeID, reqQualityGradeID,
                qualityGradeID, startRentFrom, lstartDateFullRent, lendDateFullRent, lflagStartDate, itemFreeOfCharge,
                itemWillBeSold, customerRelated, outscanDelivery, fromUniqueStock, typeOfStock, idCode, quantity,
                modifications, emblems, codeLabelLayoutID, nameLabelLayoutID, calledFromReceiveItemsFromPO, issueAsLeaseItem,
                replacementPrice, putMissingFlag, lmissingFlagDate, missingFlagRemark, substProduct, substSize, reservations,
                updateUniqueItemsProductSize, calledFromDirectIssue, quantDirect, uniqueItemToBeReplacedId,
                uiFlagMissingModifications, optionSelected, pickListId, pickListLineOriginId, dtoPhaseInQty, secondaryIDCode,
                stopID, isWorkOrderLineLinkedToPickList, purchaseOrderLineID, pll, reference, referenceImmediateIssue);
        return list;
    }


    /**
     * issue a sales item
     *
     * @param workOrderLineID               work order line ID
     * @param processBusinessUnitID         business unit ID of the process business unit
     * @param idCode                        identification code
     * @param ragReasonID                   rag reason ID
     * @param reservations                  list of StockReservationPerGrade
     * @param emblems                       list of UniqueItemEmblem
     * @param putMissingFlag                does the item have a missing flag?
     * @param missingFlagDate               date from which the item is missing
     * @param missingFlagRemark             remark for the missing flag
     */
    @AbsTransactional(doCommit = true)
    public long issueSalesItem(long workOrderLineID,
                               long processBusinessUnitID,
                               String idCode,
                               int quantity,
                               long ragReasonID,
                               List<StockReservationPerGrade> reservations,
                               List<UniqueItemEmblem> emblems,
                               boolean putMissingFlag,
                               long missingFlagDate,
                               String missingFlagRemark,
                               boolean calledFromReceiveItemsFromPO,
                               int quantityDirect,
                               boolean uniquelyCoded,
                               long pickListId,
                               long pickListLineOriginId,
                               boolean isWorkOrderLineLinkedToPickList,
                               long purchaseOrderLineID,
                               String referenceImmediateIssue) throws
            ServerArchipelException {
        // The uniquelyCoded and isWorkOrderLineLinkedToPickList arguments are not passed on to the
        // service.
        return scanService.issueSalesItem(workOrderLineID,
                processBusinessUnitID,
                idCode,
                quantity,
                ragReasonID,
                reservations,
                emblems,
                putMissingFlag,
                missingFlagDate,
                missingFlagRemark,
                calledFromReceiveItemsFromPO,
                quantityDirect,
                pickListId,
                pickListLineOriginId,
                purchaseOrderLineID,
                referenceImmediateIssue);
    }


    public PersistentObject getUniqueItemForRagFromStock(String idCodeStr) throws ServerArchipelException {
        long itemID = -1;
        try {
            // An id of -1 means the code matched no unique item, and the lookup then falls through
            // to ragged items.
            itemID = pdUniqueItem.getUniqueItemIDCheckTemporary(idCodeStr);
            if (itemID != -1) {
                UniqueItem ui = null;
                // A unique item is loaded as non-pool when a non-pool record exists for it,
                // otherwise as pool.
                if (pdUniqueItem.uniqueItemNonPoolExists(itemID)) {
                    ui = new UniqueItemNonPool(itemID);
                } else {
                    ui = new UniqueItemPool(itemID);
                }
                pdUniqueItem.load(ui);
                // Stock room location and quality grade may be absent, so their details are loaded
                // only when present; colour, fabric and washing process are loaded
                // unconditionally.
                if (ui.getUniqueItemFixedInfo().getStockRoomLocation() != null) {
                    pdStockRoomLocation.loadInfo(ui.getUniqueItemFixedInfo().getStockRoomLocation());
                    pdStockRoom.loadInfo(ui.getUniqueItemFixedInfo().getStockRoomLocation().getStockRoom());
                }
                pdColor.loadInfo(ui.getProduct().getColor());
                pdFabric.loadInfo(ui.getProduct().getFabric());
                pdWashingProcess.loadInfo(ui.getProduct().getWashingProcess());
                if (ui.getUniqueItemFixedInfo().getQualityGrade() != null) {
                    pdQualityGrade.loadInfo(ui.getUniqueItemFixedInfo().getQualityGrade());
                }
                return ui;
            } else {
                itemID = pdRaggedItem.getUniqueItemID(idCodeStr);
                // check existence
                if (itemID == -1) {
                    // An unknown code raises an exception, but the catch below only logs it, so
                    // callers receive null both for an unknown code and for any other failure.
                    throw new ServerArchipelException(getResourceBundle().getString("ID_Code") + " " +
                            idCodeStr + " " + getResourceBundle().getString("msghas_not_been_found_"), "");
                }
                return new RaggedItem(itemID);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
            return null;
        }
    }

    /**
     * rag a unique item that is available in stock
     *
     * @param forRagBatch  indicates that the procedure is called from the rag batch
     * @param uniqueitem   unique item
     * @param ragReason    reason to rag the item
     * @param correction   indicates whether function is called for stock correction
     */
    @AbsTransactional(doCommit = true)
    public void ragUniqueItemFromStock(boolean forRagBatch, UniqueItem uniqueitem,
                                       RagReason ragReason, boolean modifiedStock,
                                       boolean correction, ReasonCode reason)
            throws ServerArchipelException {

        // All emblems are detached before the item itself is ragged, each with the same rag
        // reason.
        if (uniqueitem.getAllEmblems() != null && !uniqueitem.getAllEmblems().isEmpty()) {
            Iterator it = uniqueitem.getAllEmblems().iterator();
            while(it.hasNext()) {
                UniqueItemEmblem uie = (UniqueItemEmblem) it.next();
                scanService.detachUniqueEmblem(uniqueitem, uie, ragReason);
            }
        }

        getScanProcedures().ragUniqueItemFromStock(forRagBatch, uniqueitem, ragReason, modifiedStock, correction, reason);
    }


    @AbsTransactional(doCommit = true)
    public void ragNonUniqueItemFromStock(long stockRoomID,
                                          boolean customerOwned,
                                          long customerID,
                                          long productID,
                                          long supplierID,
                                          long sizeID,
                                          long gradeID,
                                          long ragReasonID,
                                          int quantity,
                                          long reasonCodeID,
                                          long locationID,
                                          long stockResGradeID) throws ServerArchipelException {
        getScanProcedures().ragNonUniqueItemFromStock(stockRoomID,customerOwned,customerID, productID, supplierID,
                sizeID, gradeID, ragReasonID, quantity, reasonCodeID, locationID, stockResGradeID);
    }



    public List<UniqueItemNonPool> getUniqueItemsInGarmentDispenser(SelectionCriteria sc) throws ServerArchipelException {
        return pdUniqueItem.getUniqueItemsInGarmentDispenser(sc);
    }

    /**
     * rag the items matching the selection criteria in batch
     *
     * @param sc        SelectionCriteria
     */
    @AbsTransactional(doCommit = true)
    public void ragItemsInBatch(CallbackObject progress, SelectionCriteria sc, String dialogCode, List<Stay> stays) throws ServerArchipelException {
        long absLogProcessJobID = -1;

        // The log destination setting decides whether a process job log record is made; only
        // values of 0 or above other than 1 create one, otherwise the job id stays -1 when passed
        // on.
        int settingLogDestination = ScheduledProcessLogFile.getSettingLogDestination(getSession().getCurrentBusinessUnit().getPlant());
        if (settingLogDestination > -1 && settingLogDestination != 1) {
            LogProcessJob logProcessJob = Main.getBean(LogProcessJob.class);
            ContextAbsLogProcessJobCreation contextAbsLogprocess = new ContextAbsLogProcessJobCreation(dialogCode);
            AbsLogProcessJob absLogProcessJob = logProcessJob.createAbsLogProcessJobObject(contextAbsLogprocess);
            // If no log job object is created, the id stays -1.
            if (absLogProcessJob != null) {
                absLogProcessJobID = absLogProcessJob.getID();
            }
        }

        getScanProcedures().ragItemsInBatch(progress, sc, settingLogDestination, absLogProcessJobID, stays);

        /* check for duplicates in flags, and remove, if any */
        long flagIDForDuplicate = pdAutomaticFlag.getFlagIDForEventType(43);
        // The removal returns the primary IDs of the affected items, scoped to the current
        // business unit.
        List<String> primaryIDList = pdUniqueItemFlag.removeFlagDuplicate(null, getSession().getCurrentBusinessUnit().getID(), flagIDForDuplicate);
        for (String primaryId : primaryIDList) {
            // re-calculate the sequence number of this item
            pdUniqueItem.recalculateSequenceNbForDuplicateId(primaryId, getSession().getCurrentBusinessUnit().getID());
        }
    }

    /**
     * get a basic information about a container from its barcode
     *
     * @param IDCode barcode number
     * @return containerScanInfo
     */
    @AbsTransactional(throwToCaller = ScanException.class)
    public ContainerScanInfo getContainerInfoForScan(String IDCode) throws ServerArchipelException, ScanException {
        return getScanProcedures().getContainerInfoForScan(IDCode);
    }

    /**
     * register this container as being scanned in and take the named action on all the items in it
     *
     * @param transactionTypeID code for the registered action on scan in
     * @param tareWeight        tare weight of the container
     */
    @AbsTransactional(doCommit = true)
    public void processContainerInScan(long transactionTypeID, double tareWeight) throws ServerArchipelException {
        getScanProcedures().processContainerInScan(transactionTypeID, tareWeight);
    }

    /**
     * send a scan through the storage process
     *
     * @param uiID         the ID of the Unique Item that has scanned in for storage
     * @param scanFlags    list of scan flags
     */
    @AbsTransactional(doCommit = true, throwToCaller = ScanException.class)
    public void processStorageScan(long uiID, List scanFlags, ActiveStockLocation activeStockLocation) throws ServerArchipelException, ScanException {
        ScanProcedures scanProcedures = getScanProcedures();

        // The item is removed from the scan procedures in a finally block so it is released even
        // when the storage scan throws.
        try {
            scanProcedures.processStorageScan(uiID, scanFlags, activeStockLocation);
        } finally {
            scanProcedures.removeUI(uiID);
        }
    }

    /**
     * send a scan through the treatment process
     *
     * @param uiID         the ID of the Unique Item that has scanned in for treatment
     * @param accept       whether the scan is accepted
     * @param scanFlags    list of scan flags
     * @return result of undoing the outscan of the item
     */
    @AbsTransactional(doCommit = true, throwToCaller = ScanException.class)
    public int processTreatmentScan(long uiID, boolean accept, List scanFlags, List<TreatmentScan> registeredTreatments, String batchNumber, long treatmentDateL)
            throws ServerArchipelException, ScanException {
        ScanProcedures scanProcedures = getScanProcedures();
        int ret = 0;
        try {
            // undo the outscan of the item before processing the treatment
            UniqueItem ui = uniqueItemLoadService.getUniqueItem(uiID);
            ret = scanProcedures.undoOutscanSortBatch(ui.getPrimaryID()
                    , null, false
                    , scanService.hasModuleNoDeliveryReasons() ? 7 : 0
                    , false, 25, null);
            scanProcedures.processTreatmentScan(uiID, accept, scanFlags, registeredTreatments, batchNumber);
        } finally {
            scanProcedures.removeUI(uiID);
        }
        return ret;
    }

    /**
     * determine the active stock location for a given unique item
     *
     * @param uiID unique item ID
     * @return active stock location
     */
    @AbsTransactional(throwToCaller = ScanException.class)
    public ActiveStockLocation determineActiveStockLocation(long uiID) throws ServerArchipelException, ScanException {
        return getScanProcedures().determineActiveStockLocation(uiID);
    }


    public ActiveStockLocation getActiveStockLocation(String idCode) throws ServerArchipelException {
        try {
            // The location is looked up by its unique id within the current business unit; when
            // none is found, null is returned instead of an exception.
            long id = HelperService.getIDByCode("ACTIVESTOCKLOCATION",
                    "ACTIVESTOCKLOCATION_ID",
                    "UNIQUEID", idCode,
                    "BUSINESSUNIT_ID", getSession().getCurrentBusinessUnit().getID());

            ActiveStockLocation activeStockLocation = new ActiveStockLocation(id);
            pdActiveStockLocation.load(activeStockLocation);
            return activeStockLocation;
        } catch (ExhaustedResultSetException e) {
            return null;
        }
    }

    public List<UniqueItem> getUniqueItemsForActiveStockLocation(long activeStockLocationID) throws ServerArchipelException {
        return pdUniqueItem.getUniqueItemsForActiveStockLocation(activeStockLocationID);
    }


    @AbsTransactional(throwToCaller = ScanException.class)
    public boolean checkActiveStockLocationDeliverySchemeAndDay(long uiID, ActiveStockLocation asl) throws ServerArchipelException, ScanException {
        return getScanProcedures().checkActiveStockLocationDeliverySchemeAndDay(uiID, asl);
    }


    public List<UniqueItem> getUniqueItemsSmall(SelectionCriteria sc) throws ServerArchipelException {
        return pdUniqueItem.getUniqueItemsSmall(sc);
    }


    @AbsTransactional(doCommit = true)
    public void copyActiveStockLocations(String fromSection, String toSection, boolean copyDays, boolean copyStandardDeliveries) throws ServerArchipelException {
        SelectionCriteria sc = new SelectionCriteria();
        // Only active locations of the source section are copied.
        sc.addCondition("section", 1, fromSection, 9);
        sc.addCondition("active", 1, "Y", 9);

        List<ActiveStockLocation> fromData = pdActiveStockLocation.getCollection(sc);
        // A null collection means there is nothing to copy.
        if (fromData == null) return;

        for (ActiveStockLocation activeStockLocation : fromData) {
            pdActiveStockLocation.loadInfo(activeStockLocation);
            if (copyDays) {
                activeStockLocation.setAllDays(pdActiveStockLocationDay.loadAll(activeStockLocation.getID()));
            } else {
                // Days and delivery schemes are cleared when not requested, so the copy made from
                // this object does not carry them.
                activeStockLocation.setAllDays(null);
            }

            if (copyStandardDeliveries) {
                activeStockLocation.setAllDelSchemes(pdActiveStockLocationDelScheme.loadAll(activeStockLocation.getID()));
            } else {
                activeStockLocation.setAllDelSchemes(null);
            }

            ActiveStockLocation newActiveStockLocation = (ActiveStockLocation) activeStockLocation.makeCopy();
            newActiveStockLocation.setSection(toSection);
            // The unique id is cleared on the copy, and the section is changed to the target
            // section.
            newActiveStockLocation.setUniqueID(null);
            try {
                pdActiveStockLocation.create(newActiveStockLocation, false);
            } catch (UniqueConstrainedException e) {
                //already exists in destination - skip
            }
        }
    }

    /**
     * clear the active stock location for the unique item
     */
    @AbsTransactional(doCommit = true)
    public void clearUniqueItemActiveLocation(long uniqueItemID) throws ServerArchipelException {
        // The occupying route is removed from the location first, and then the item's active stock
        // location column is set to null.
        pdActiveStockLocation.removeOccupiyingRoute(uniqueItemID);
        pdUniqueItem.updateColumn("UNIQUEITEM", "ACTIVESTOCKLOCATION_ID", uniqueItemID, null, 2);
    }

    public long noOfCustomersInUniqueItems(SelectionCriteria sc) throws ServerArchipelException {
        return pdUniqueItem.noOfCustomersInUniqueItems(sc);
    }

    public long noOfProductSizesInUniqueItems(SelectionCriteria sc) throws ServerArchipelException {
        return pdUniqueItem.noOfProductSizesInUniqueItems(sc);
    }


    @AbsTransactional(doCommit = true)
    public List<ActiveStockDelivery> generateActiveStockDelivery(long routeControlID) throws ServerArchipelException {
        return scanService.generateActiveStockDelivery(routeControlID, true);
    }

    public List<UniqueItemPool> getExpectedItemsForActiveOutscan(long productID, long sizeID, long customerID) throws ServerArchipelException {
        return pdUniqueItem.getExpectedItemsForActiveOutscan(productID, sizeID, customerID);
    }

    public void setActiveStockOutscanDelivery(long activeStockDeliveryID, long activeStockLocationID, long activeStockDeliveryDetailID) throws ServerArchipelException {
        ActiveStockDelivery asd = new ActiveStockDelivery(activeStockDeliveryID);
        pdActiveStockDelivery.load(asd);

        ActiveStockLocation asl = null;
        // Ids of 0 or less mean no location or detail was given, and null is passed on instead;
        // the location is passed without being loaded.
        if (activeStockLocationID > 0) {
            asl = new ActiveStockLocation(activeStockLocationID);
        }

        ActiveStockDeliveryDetail asdd = null;
        if (activeStockDeliveryDetailID > 0) {
            asdd = new ActiveStockDeliveryDetail(activeStockDeliveryDetailID);
            pdActiveStockDeliveryDetail.load(asdd);
        }

        getScanProcedures().setActiveStockOutscanDelivery(asd, asl, asdd);
    }

    @AbsTransactional(doCommit = true)
    public void expectedItemNotFoundOnActiveStock(long uniqueItemID, String primaryID) throws ServerArchipelException {
        getScanProcedures().expectedItemNotFoundOnActiveStock(uniqueItemID, primaryID);
    }

    // for every packing note line of the route, add its quantities to the matching active stock
    // delivery line (created if missing) and return the delivery lines that still have
    // quantities to deliver

    @AbsTransactional(doCommit = true)
    public List<ActiveStockDelivery> generateActiveStockDeliveryPerRoute(long routeControlID) throws ServerArchipelException {
        List<ActiveStockDelivery> all = new ArrayList<ActiveStockDelivery>();
        // The requested quantities for the route are updated before the packing note lines are
        // added on top of them in the loop below.
        pdActiveStockDelivery.updateQuantityRequested(routeControlID);
        List<PackingNoteLine> pnLines = pdPackingNoteLine.getLinesForOutscanPerRoute(routeControlID);
        // These five columns and the values built per line must stay in the same order and count,
        // because the lookup below is told it gets five pairs.
        String[] fieldNames = {"ROUTECONTROL_ID", "PRODUCT_LINK_ID", "SIZEDEFINITION_LINK_ID", "FINISHINGMETHOD_ID", "DELIVERFROM"};

        if (pnLines != null) {
            for (Object pnLin : pnLines) {
                PackingNoteLine pnl = (PackingNoteLine) pnLin;
                ActiveStockDelivery asd = new ActiveStockDelivery();
                Object[] values = {routeControlID, pnl.getProduct().getID(),
                        pnl.getSizeDefinition().getID(),
                        pnl.getFinishingMethod().getID(),
                        2};
                // An id of 0 means no matching delivery line exists yet; the lookup throws when
                // nothing is found, and that exception is swallowed so the else branch creates the
                // line.
                long id = 0;
                try {
                    id = HelperService.getIDByCode("ACTIVESTOCKDELIVERY", "ACTIVESTOCKDELIVERY_ID",
                            5, fieldNames, values);
                } catch (ExhaustedResultSetException e) {
                }
                if (id > 0) {
                    asd.setID(id);
                    pdActiveStockDelivery.loadInfo(asd);

                    asd.setProduct(pnl.getProduct());
                    asd.setSizeDefinition(pnl.getSizeDefinition());
                    // An existing delivery line accumulates quantities: with 5 already requested,
                    // a standard amount of 3 and a variation of 2, the stored request becomes 10.
                    asd.setQuantityRequested(asd.getQuantityRequested() + pnl.getStandardAmount() + pnl.getVariationAmount());
                    pdActiveStockDelivery.store(asd);
                } else {
                    asd.setBusinessUnit(getSession().getCurrentBusinessUnit());
                    asd.setRouteControl(new RouteControl(routeControlID));
                    asd.setProduct(pnl.getProduct());
                    asd.setSizeDefinition(pnl.getSizeDefinition());
                    asd.setFinishingMethod(pnl.getFinishingMethod());
                    asd.setDeliverFrom(2);
                    asd.setQuantityRequested(pnl.getStandardAmount() + pnl.getVariationAmount());
                    // The generated id is set on the object so it can be found again in the
                    // returned list and by later lookups.
                    asd.setID(pdActiveStockDelivery.create(asd));
                }

                // A delivery line is kept only while requested minus delivered minus substituted
                // is above zero; for example 10 requested, 6 delivered and 4 substituted leaves 0,
                // so the line is left out.
                if (asd.getQuantityRequested() - asd.getQuantityDelivered() - asd.getQuantitySubstituted() > 0) {
                    // only return delivery lines that still have quantities outstanding
                    // after deliveries and substitutions
                    int i = all.indexOf(asd);
                    if (i >= 0) {
                        all.remove(i);
                    }
                    all.add(asd);
                }
            }
        }

        // Delivery lines of the route that are left with zero quantities are removed only after
        // all packing note lines have been merged in.
        pdActiveStockDelivery.removeAllZeroQuantitiesPerRoute(routeControlID);
        return all;
    }

}
