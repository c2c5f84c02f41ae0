package obvatia.bl.scan;
import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerTempAssignment;
import obvatia.bl.ors.CleanroomBatch;
import obvatia.bl.ors.CleanroomBatchCountContent;
import obvatia.bl.session.AppServerCache;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.applicationaccess.PDUniqueIdConfiguration;
import obvatia.dal.applicationaccess.PDWorkstation;
import obvatia.dal.customer.PDDeliveryPoint;
import obvatia.dal.garment.PDLabelLayout;
import obvatia.dal.garment.PDWearerTempAssignment;
import obvatia.dal.ors.CleanroomBatchCountContentPDHelper;
import obvatia.dal.ors.CleanroomBatchPDHelper;
import obvatia.dal.scan.PDActiveStockLocation;
import obvatia.dal.scan.PDActiveStockLocationAdjacnt;
import obvatia.dal.scan.PDActiveStockLocationContent;
import obvatia.dal.scan.PDDeliveryLoad;
import obvatia.dal.scan.PDDeliveryLoadDetail;
import obvatia.dal.scan.PDDeliveryScan;
import obvatia.dal.scan.PDMultiReadScanBatchContents;
import obvatia.dal.scan.PDRepairType;
import obvatia.dal.scan.PDRouteReturns;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.dto.multiread.MultiReadDTO;
import obvatia.dto.scan.DTODeliveryLotMonitor;
import obvatia.dto.scan.DTOGeneralPoolStacksPerCustomerInfo;
import obvatia.dto.scan.DTOItemDetailsRouteReturns;
import obvatia.dto.scan.DTOUniqueItemForUndoOutScan;
import obvatia.dto.scan.DTOUniqueItemReturnToStock;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.forms.scan.OutOfCirculationHistoryPerCustomer;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;
import java.util.Collection;
import java.util.List;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class ScanMgr extends GenericManager implements IScanMgr {

    private PDUniqueItem pdUniqueItem;

    private PDUniqueIdConfiguration pdUniqueIdConfiguration;

    private PDDeliveryScan pdDeliveryScan;

    private PDRepairType pdRepairType;

    private PDLabelLayout pdLabelLayout;

    private PDActiveStockLocation pdActiveStockLocation;

    private PDMultiReadScanBatchContents pdMultiReadScanBatchContents;

    private PDDeliveryPoint pdDeliveryPoint;

    private PDDeliveryLoad pdDeliveryLoad;

    private PDWearerTempAssignment pdWearerTempAssignment;

    private PDDeliveryLoadDetail pdDeliveryLoadDetail;

    private PDActiveStockLocationContent pdActiveStockLocationContent;

    private PDActiveStockLocationAdjacnt pdActiveStockLocationAdjacent;

    private PDWorkstation pdWorkstation;

    private PDRouteReturns pdRouteReturns;

    private AppServerCache appServerCache;

    /**
     * Main service call to process the UniqueItem object internally after scanning the IDCode.
     *
     * @return RouteReturnsPO
     */

    @AbsTransactional(doCommit = true)
    public RouteReturnsPO processUniqueItemForRouteReturnsScan(RouteReturnsPO ruipo, long routeControlID,
            boolean updateRouteControl) throws ServerArchipelException {
        // The bean is fetched from Main on every call instead of being held as a field. The work
        // runs inside this method's committing transaction.
        return Main.getBean(RouteReturnsProcedures.class).processUniqueItemForScan(ruipo, routeControlID, updateRouteControl);
    }

    /**
     * Main service call to process the UniqueItem object internally after scanning the IDCode.
     *
     * @return RouteReturnsPO
     */

    @AbsTransactional(doCommit = true)
    public RouteReturnsPO processUniqueItemForReplaceSmartBarcodeScan(RouteReturnsPO ruipo)
            throws ServerArchipelException {
        return Main.getBean(ReplaceSmartBarcodeProcedures.class).processUniqueItemForScan(ruipo);
    }

    @AbsTransactional(doCommit = true)
    public RouteReturnsPO validateAndBuildUIFromSmartBarcode(RouteReturnsPO ruipo, long routeControlID,
            long routeDate) throws ServerArchipelException {
        // The route date arrives as a long and is turned into a Date here, before it reaches the
        // procedures bean.
        return Main.getBean(RouteReturnsProcedures.class).validateAndBuildUI(ruipo, routeControlID, ABSDateUtils
                .fromLongToDate(routeDate));
    }

    @AbsTransactional(doCommit = true)
    public RouteReturnsPO validateAndBuildUIFromSmartBarcodeForReplace(RouteReturnsPO ruipo,
            long routeControlID, long routeDate) throws ServerArchipelException {
        return Main.getBean(ReplaceSmartBarcodeProcedures.class).validateAndBuildUI(ruipo, routeControlID,
                ABSDateUtils.fromLongToDate(routeDate));
    }

    @AbsTransactional(doCommit = true)
    public RouteReturnsPO selectWearerInventoryProductAndBuildUIFromSmartBarcode(String idcode, RouteReturnsPO ruipo,
            long routeControlID, long routeDate) throws ServerArchipelException {
        // idcode is not used. Only ruipo, the route control ID and the converted date are passed
        // on.
        return Main.getBean(RouteReturnsProcedures.class).selectWearerInventoryProduct(ruipo, routeControlID,
                ABSDateUtils.fromLongToDate(routeDate));
    }

    @AbsTransactional(doCommit = true)
    public RouteReturnsPO selectWearerInventoryProductAndBuildUIFromSmartBarcodeForReplace(String idcode,
            RouteReturnsPO ruipo, long routeControlID, long routeDate) throws ServerArchipelException {
        // As in the non-replace variant, idcode is accepted but never forwarded.
        return Main.getBean(ReplaceSmartBarcodeProcedures.class).selectWearerInventoryProduct(ruipo,
                routeControlID, ABSDateUtils.fromLongToDate(routeDate));
    }

    @AbsTransactional(doCommit = true)
    public RouteReturnsPO selectWearerInventorySizeAndBuildUIFromSmartBarcode(RouteReturnsPO ruipo,
            long routeControlID, long routeDate) throws ServerArchipelException {
        return Main.getBean(RouteReturnsProcedures.class).selectWearerInventorySizeAndProcessSmartBarcode(
                ruipo, routeControlID, ABSDateUtils.fromLongToDate(routeDate));
    }

    @AbsTransactional(doCommit = true)
    public RouteReturnsPO selectWearerInventorySizeAndBuildUIFromSmartBarcodeForReplace(RouteReturnsPO ruipo,
            long routeControlID, long routeDate) throws ServerArchipelException {
        return Main.getBean(ReplaceSmartBarcodeProcedures.class).selectWearerInventorySizeAndProcessSmartBarcode(ruipo, routeControlID, ABSDateUtils.fromLongToDate(routeDate));
    }

    /**
     * Logic for stack check
     */
    @AbsTransactional(propagation = AbsPropagation.SUPPORTS)
    public MultiReadStackCheckStackGroupedContents doValidateScanStackCheck(MultiReadDTO multiRead,
            boolean refreshUponRemovedItems) throws ServerArchipelException {
        // This instance is replaced by the result of getBatchContentsForStackCheck on the non-100
        // path, so only the early return uses it.
        MultiReadStackCheckStackGroupedContents mc = new MultiReadStackCheckStackGroupedContents();

        // The first argument 5 and the VALIDATE_AND_PROCESS operation type are passed as given;
        // the returned code decides whether the stack contents are read at all.
        int errorCode = registerScannedTagsForMultiRead(
                5, MultiReadScanBatch.MultiReadOperationTypeEnum.VALIDATE_AND_PROCESS.type, multiRead
        );

        // 100: the stack was already processed by another station
        if (errorCode == 100) {
            // On 100 the method returns before any batch contents are read, so the result carries
            // only this flag and none of the stack data.
            mc.setStackProcessedByOtherStation(true);
            return mc;
        }  else {
                // The call goes through runThroughProxy(this) rather than a direct call, so the
                // proxy's annotations on getBatchContentsForStackCheck apply to it. The last
                // argument is the negation of refreshUponRemovedItems.
                mc = runThroughProxy(this).getBatchContentsForStackCheck(multiRead.getBatch().getID(), multiRead.getBatch().getSubatch(), !refreshUponRemovedItems);
            mc.setPackingNoteErrorCode(errorCode);
        }
        return mc;
    }

    public List<DeliveryLoad> getDeliveryLoadCodesInProgress(long currentDate) throws ServerArchipelException {
        return pdDeliveryLoad.getDeliveryLoadCodesInProgress(currentDate);
    }

    public List<String> getDeliveryLoadSequenceNumberInProgress(long currentDate, String loadnr)
            throws ServerArchipelException {
        return pdDeliveryLoad.getDeliveryLoadSequenceNumberInProgress(currentDate, loadnr);
    }

    public boolean existsOpenLot(long deliveryDate, long deliveryPointID, long wearerInventoryID) throws ServerArchipelException {
        return pdDeliveryLoad.existsOpenLot(deliveryDate, deliveryPointID, wearerInventoryID);
    }

    /**
     * This method is used to get the wearerTempAssignment for a uniqueItem.
     *
     * @see IScanMgr#getWearerTempAssignment(long)
     */
    public WearerTempAssignment getWearerTempAssignment(long uniqueItemID) throws ServerArchipelException {
        return pdWearerTempAssignment.getWearerTempAssignment(uniqueItemID);
    }

    /**
     * This method is used to get the WearerTempAssignment details for the last user.
     */
    public WearerTempAssignment getWearerTempAssignmentDetailsForLastUser(long uniqueItemID)
            throws ServerArchipelException {
        return pdWearerTempAssignment.getWearerTempAssignmentDetailsForLastUser(uniqueItemID);
    }

    @AbsTransactional(doCommit = true)
    public void updateRouteControlReturnStatus(long routeControlID) throws ServerArchipelException {
        // The status value 2 and the "NOWAIT" mode are fixed here, so every caller gets the same
        // values.
        Main.getBean(RouteReturnsProcedures.class).updateRouteControlReturnStatus(routeControlID,
                2, "NOWAIT");
    }

    /**
     * @see IScanMgr#getPoolGarmentsPerWearer(SelectionCriteria)
     */
    public List<UniqueItem> getPoolGarmentsPerWearer(SelectionCriteria sc) throws ServerArchipelException {
        return pdUniqueItem.dynamicGetCollectionUniquePool(sc);
    }

    public List<DeliveryLoadDetail> getDeliveryLots(String idCode, long deliveryDate, String lotNr, String sequenceNr) throws ServerArchipelException {
        return pdDeliveryLoadDetail.getDeliveryLots(idCode, deliveryDate, lotNr, sequenceNr);
    }

    @AbsTransactional(doCommit = true)
    public void closeLot(long deliveryLoadID) throws ServerArchipelException {
        pdDeliveryLoad.closeLot(deliveryLoadID);
    }

    /**
     * @see IScanMgr#getDeliveryScansForUniqueItemDeliveryLoad(long)
     */
    public List<DeliveryScan> getDeliveryScansForUniqueItemDeliveryLoad(long deliveryLoadID)
            throws ServerArchipelException {
        return pdDeliveryScan.getDeliveryScansForUniqueItemDeliveryLoad(deliveryLoadID);
    }

    /**
     * @see IScanMgr#getDeliveryLoadDetailForConfirmSortPosition(long,long)
     */
    public DeliveryLoadDetail getDeliveryLoadDetailForConfirmSortPosition(long deliveryLoadID, long uniqueItemID) throws ServerArchipelException {
        return pdDeliveryLoadDetail.getDeliveryLoadDetailForConfirmSortPosition(deliveryLoadID, uniqueItemID);
    }

    public void callInitializeDeliveryLoad(long deliveryLoadID) throws ServerArchipelException {
        pdDeliveryLoad.callInitializeDeliveryLoad(deliveryLoadID);
    }

    public List<DeliveryLoad> getDeliveryLotList(DTODeliveryLotMonitor refresh) throws ServerArchipelException {
        return pdDeliveryLoad.getDeliveryLotList(refresh);
    }

    public List<Customer> getDeliveryLoadCustomers(long deliveryLoadSelectedDate) throws ServerArchipelException {
        return pdDeliveryLoad.getDeliveryLoadCustomers(deliveryLoadSelectedDate);
    }

    public List<DeliveryPoint> getDeliveryPointsForCustomer(long deliveryLoadSelectedDate, long refreshCustomerID)
            throws ServerArchipelException {
        return pdDeliveryLoad.getDeliveryPointsForCustomer(deliveryLoadSelectedDate, refreshCustomerID);
    }

    public List<DeliveryLoad> getDeliveryLoadCodes(long deliveryLoadSelectedDate, long refreshCustomerID, long deliveryPointID) throws ServerArchipelException {
        return pdDeliveryLoad.getDeliveryLoadCodes(deliveryLoadSelectedDate, refreshCustomerID, deliveryPointID);

    }

    /**
     * @see IScanMgr#getDeliveryLoadDetails(long)
     */
    public List<DeliveryLoadDetail> getDeliveryLoadDetails(long deliveryLoadID) throws ServerArchipelException {
        return pdDeliveryLoadDetail.getDeliveryLoadDetails(deliveryLoadID);
    }

    public DeliveryLoad getDeliveryLoadForWearerTempAssignment(long deliveryLoadID) throws ServerArchipelException {
        return pdDeliveryLoad.getDeliveryLoadDetailsForTempGarmentAssignment(deliveryLoadID);
    }

    public DeliveryLoad getDeliveryLoadCustomerDetails(long deliveryLoadID) throws ServerArchipelException {
        return pdDeliveryLoad.getDeliveryLoadCustomerDetails(deliveryLoadID);
    }

    public boolean isAllQuantityDelivered(long deliveryLoadID, long uniqueItemID) throws ServerArchipelException {
        return pdDeliveryLoad.isAllQuantityDelivered(deliveryLoadID, uniqueItemID);
    }

    /**
     * This method is used to process temporary wearer assignment in the UniqueItemScanInfo
     *
     * @see IScanMgr#processUniqueItemForTemporaryAssign(UniqueItemScanInfo,WearerEmployment,DeliveryLoad)
     */
    @AbsTransactional(doCommit = true)
    public int processUniqueItemForTemporaryAssign(UniqueItemScanInfo uiInfo, WearerEmployment wearerEmployment,
            DeliveryLoad deliveryLoad) throws ServerArchipelException {
        return Main.getBean(TemporaryAssignPoolProcess.class).processTemporaryAssignPoolGarments(uiInfo,
                wearerEmployment, deliveryLoad);
    }

    /**
     * @see IScanMgr#getItemsReturned(long, long, boolean)
     */

    public List<DTOItemDetailsRouteReturns> getItemsReturned(long routeControlID, long languageID,
            boolean showRouteCodeColumn) throws ServerArchipelException {
        return pdRouteReturns.getItemsReturned(routeControlID, languageID, showRouteCodeColumn);
    }

    /**
     * The committing transaction covers the whole stack check done by scanService.
     */
    @AbsTransactional(doCommit = true)
    public int doStackCheckAfterPackingNoteError(long id, int confirmedStackSize, long packingNoteID)
            throws ServerArchipelException {
        return scanService.doStackCheckAfterPackingNoteError(id, confirmedStackSize, packingNoteID);
    }

    public boolean existsDummyForPoolWearer(long uniqueItemID)
            throws ServerArchipelException {
        return pdUniqueItem.existsDummyForPoolWearer(uniqueItemID);
    }

    @Override
    public boolean isDeliveryLoadComplete(long deliveryLoadId) throws ServerArchipelException {
        return pdDeliveryLoad.isDeliveryLoadCompleted(deliveryLoadId);
    }

    public long getRouteIDForDeliveryLoadDetail(long deliveryLoadDetailID) throws ServerArchipelException {
        return pdDeliveryLoadDetail.getRouteIDForDeliveryLoadDetail(deliveryLoadDetailID);
    }

    public DeliveryPoint getDeliveryPointForWearerEmployment(long wearerEmploymentID) throws ServerArchipelException {
        return pdDeliveryPoint.getDeliveryPointForWearerEmployment(wearerEmploymentID);
    }

    /**
     * Service call to rag the Selected UniqueItem in the <code>returnToStockUiPO.getUniqueItem()</code> and apply the <code>ragReason</code>.
     */
    @AbsTransactional(doCommit = true)
    public void ragUniqueItem(DTOUniqueItemReturnToStock returnToStockUiPO, RagReason ragReason)
            throws ServerArchipelException {
        UniqueItem ui = returnToStockUiPO.getUniqueItem();
        // Emblems are cleared on the item before the PO is built from the DTO, so the built PO
        // reflects the cleared emblems.
        ui.setAllEmblems(null);
        // Return action 1 is set on the DTO before fillReturnToStockUiPoFromDTO reads it.
        returnToStockUiPO.setReturnAction(1);
        int newStatusCode;

        // Status code "20" maps to new status 3, and every other code maps to 4.
        // getStatus().getCode() must not be null, because equals is called on the result.
        if (ui.getStatus().getCode().equals("20"))
            newStatusCode = 3;
        else
            newStatusCode = 4;
        // -1L is passed as the second argument. The last flag is true only for items not owned by
        // the customer.
        ReturnToStockUIPO ruipo = scanService.fillReturnToStockUiPoFromDTO(returnToStockUiPO, -1L, newStatusCode,
                !ui.isCustomerOwned());

        // This calls the ragUniqueItem overload that takes a ReturnToStockUIPO, not this method,
        // so it does not recurse.
        ragUniqueItem(ruipo, ragReason);
    }

    /**
     * @see IScanMgr#processRouteComplete(long)
     */
    @AbsTransactional(doCommit = true)
    public void processRouteComplete(long routeControlID) throws ServerArchipelException {
        // "NOWAIT" is passed as the mode, as it is for updateRouteControlReturnStatus.
        Main.getBean(RouteReturnsProcedures.class).processRouteComplete(routeControlID,
                "NOWAIT");
    }

    /**
     * @see IScanMgr#getActiveStockLocationAdjacent(long, String, String)
     */
    public ActiveStockLocationAdjacnt getActiveStockLocationAdjacent(long activeStockLocationID, String section,
            String location) throws ServerArchipelException {
        return pdActiveStockLocationAdjacent.getActiveStockLocationAdjacent(activeStockLocationID, section, location);
    }

    /**
     * @see IScanMgr#getActiveStockSections()
     */
    public List<String> getActiveStockSections() throws ServerArchipelException {
        return pdActiveStockLocation.getActiveStockSections();
    }

    /**
     * @see IScanMgr#getActiveStockLocationsBySection(String)
     */
    public List<ActiveStockLocation> getActiveStockLocationsBySection(String section)
            throws ServerArchipelException {
        return pdActiveStockLocation.getActiveStockLocationsBySection(section);
    }

    /**
     * @see IScanMgr#existsActiveStockLocationContent(ActiveStockLocationContent)
     */
    public boolean existsActiveStockLocationContent(ActiveStockLocationContent activeStockLocationContent)
            throws ServerArchipelException {
        return pdActiveStockLocationContent.existsActiveStockLocationContent(activeStockLocationContent);
    }

    /**
     * @see IScanMgr#getDeliveryLoadForCheckPointScan(long)
     */
    public DeliveryLoad getDeliveryLoadForCheckPointScan(long uniqueItemID)
            throws ServerArchipelException {
        return pdDeliveryLoad.getDeliveryLoadForCheckPointScan(uniqueItemID);
    }

    /**
     * @see IScanMgr#getDeliveryLoadForCheckPointScanWI(long)
     */
    public DeliveryLoad getDeliveryLoadForCheckPointScanWI(long wearerInventoryID)
            throws ServerArchipelException {
        return pdDeliveryLoad.getDeliveryLoadForCheckPointScanWI(wearerInventoryID);
    }

    /**
     * @see IScanMgr#hasEnoughOnDeliveryLoad(long, long)
     */
    public boolean hasEnoughOnDeliveryLoad(long wearerInventoryID, long uniqueItemID) throws ServerArchipelException {
        return pdDeliveryLoad.hasEnoughOnDeliveryLoad(wearerInventoryID, uniqueItemID);
    }

    /**
     * Updates the Stay Status of the selectedUniqueItem
     */
    @AbsTransactional(doCommit = true)
    public void updateStayOnShelf(long long_UniqueItem) throws ServerArchipelException {
        try {
            // The stay ID is looked up with the fixed arguments 1 and 40 and the session locale,
            // so it depends on the current session's locale.
            long longStay = appServerCache.getStayID(1,
                    40, getSession().getLocale());
            // The false flag is passed unchanged to updateStayStatus.
            pdUniqueItem.updateStayStatus(long_UniqueItem, longStay, false);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
    }

    /**
     * Get the default StockRoom based on Priority Set For Return
     */
    public StockRoom getDefaultStockroomBasedOnPriority() throws ServerArchipelException {
        return scanService.getDefaultStockroomBasedOnPriority();
    }

    public LabelLayout getLabelLayoutForCurtains() throws ServerArchipelException {
        return pdLabelLayout.getLabelLayoutForCurtains();
    }

    public String getCurrentBatchNumber() throws ServerArchipelException {
        return getScanProcedures().getCurrentBatchNumber();
    }

    public List<CleanroomBatch> getInscanCleanroomBatchForUniqueItem(long uiID, long delDate, long dipID)
            throws ServerArchipelException {
        // Helpers are fetched from Main on every call instead of being held as fields.
        CleanroomBatchPDHelper helper = Main.getBean(CleanroomBatchPDHelper.class);
        return helper.getInscanCleanroomBatchForUniqueItem(uiID, delDate, dipID);
    }

    public List<CleanroomBatchCountContent> getCleanroomBatchForProduct(long productID, long dipID)
            throws ServerArchipelException {
        CleanroomBatchCountContentPDHelper helper = Main.getBean(CleanroomBatchCountContentPDHelper.class);
        return helper.getCleanroomBatchForProduct(productID, dipID);
    }

    public Collection<DTOUniqueItemForUndoOutScan> getCollectionUniqueItemPoolOrNonPoolPerCustomer(
            SelectionCriteria conditions) throws ServerArchipelException {
        CleanroomBatchPDHelper helper = Main.getBean(CleanroomBatchPDHelper.class);
        return helper.getCollectionUniqueItemPoolOrNonPoolPerCustomer(conditions);
    }

    /**
     * Sets the scan mode using the batch number of the given cleanroom batch.
     */
    public void setScanMode(int scanMode, long cleanroomBatchID) throws ServerArchipelException {
        // A missing batch would make the next line fail on a null.
        CleanroomBatch batch = genericLoad(cleanroomBatchID, CleanroomBatch.class);
        // The batch number is turned into a String and handed to the String overload of
        // setScanMode. genericLoad must find a batch for the ID, because getCleanRoomBatchNumber
        // is called on the result.
        setScanMode(scanMode, String.valueOf(batch.getCleanRoomBatchNumber()));
    }

    public boolean hasMatchingPrimaryNonGenerateIDCodeRangeConfiguration(String idCode) throws ServerArchipelException {
        // The true flag selects the primary configuration, as the method name says.
        return pdUniqueIdConfiguration.hasMatchingNonGenerateIDCodeRangeConfiguration(idCode, true);
    }

    public boolean hasLabelPrinterInWorkstation(long wsID) throws ServerArchipelException {
        return pdWorkstation.hasLabelPrinterInWorkstation(wsID);
    }

    public boolean shouldEnableVariableServiceCharge(
            List<MultiReadInscanContinuousBatchContents> mbuList, long multiReadScanBatchID
    ) throws ServerArchipelException {
        return pdMultiReadScanBatchContents.hasVariableServiceCharge(mbuList, multiReadScanBatchID);
    }

    public List<DTOUniqueItemService> getUniqueItemServiceReferences(long customerID, long productID)
            throws ServerArchipelException {
        return pdUniqueItem.getUniqueItemServiceReferences(customerID, productID);
    }

    public int countUniqueItemsServicePerPLPC(
            long customerID,
            long productID,
            long sizeDefinitionID,
            long finishingMethodID) throws ServerArchipelException {
         return pdUniqueItem.countUniqueItemsServicePerPLPC(customerID, productID, sizeDefinitionID, finishingMethodID);
    }

    public List<DTOGeneralPoolStacksPerCustomerInfo> getInfoForGeneralPoolStacksBelongingToDifferentNote(long multiScanBatchID)
            throws ServerArchipelException {
        return pdMultiReadScanBatchContents.getInfoForGeneralPoolStacksBelongingToDifferentNote(multiScanBatchID);
    }

    @AbsTransactional(doCommit = true)
    public void forgiveResValCharge(List<OutOfCirculationHistoryPerCustomer> selectedLines) {
        scanService.forgiveResValCharge(selectedLines);
    }

    /**
     * This method is used to return the corresponding Transient Object from the given ID Code.
     *
     * @param idCodeStr
     *            The IDCode in String format.
     * @param loadAll
     *            The flag is used to determine the whether whole graph is needed or not.
     * @return PersistentObject. The TransientObject or UniqueItem.
     * @throws ServerArchipelException
     */
    public PersistentObject getUniqueItemForTS(String idCodeStr, boolean loadAll, boolean forBatchJobAndInternalCalc)
            throws ServerArchipelException {
        return scanService.getUniqueItemForTS(idCodeStr, loadAll, forBatchJobAndInternalCalc);
    }

    public boolean isUsageSequenceNumberAlreadyUsed(SelectionCriteria sc) throws ServerArchipelException {
        return pdRepairType.isUsageSequenceNumberAlreadyUsed(sc);
    }
}
