package obvatia.bl.delivery;
import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.POUpdateInfo;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.Stay;
import obvatia.bl.scan.CleanCountDeliveryProcessing;
import obvatia.bl.scan.PoolOutScanInfoForOutscanSortBatch;
import obvatia.bl.scan.UniqueItemFlag;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsTransactional;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.customer.PDCustomerActivities;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.customer.PDStandardDelivery;
import obvatia.dal.delivery.PDContainer;
import obvatia.dal.delivery.PDContainerScan;
import obvatia.dal.delivery.PDDeliveryHistory;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.delivery.PDPackingNoteContainer;
import obvatia.dal.delivery.PDPackingNoteLine;
import obvatia.dal.delivery.PDRoute;
import obvatia.dal.delivery.PDSortBatch;
import obvatia.dal.delivery.PDSortBatchContents;
import obvatia.dal.delivery.PDStatus;
import obvatia.dal.product.PDWeighingCategory;
import obvatia.dto.applicationaccess.abswebportal.WebLanguagesDTO;
import obvatia.dto.delivery.DTOPackingNote;
import obvatia.dto.delivery.DateRouteAndRouteStopDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class DeliveryMgr extends GenericManager implements IDeliveryMgr {

    private PDStatus pdStatus;
    private PDPackingNote pdPackingNote;
    private PDPackingNoteLine pdPackingNoteLine;
    private PDDeliveryHistory pdDeliveryHistory;
    private PDStandardDelivery pdStandardDelivery;
    private PDWeighingCategory pdWeighingCategory;
    private PDRoute pdRoute;
    private PDProductListPerCustomer pdProductListPerCustomer;
    private PDContainer pdContainer;
    private PDPackingNoteContainer pdPackingNoteContainer;
    private PDContainerScan pdContainerScan;
    private PDSortBatch pdSortBatch;
    private PDSortBatchContents pdSortBatchContents;
    private PDCustomerActivities pdCustomerActivities;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    /**
     * The method is used to check whether customer uses bulk packing
     *
     * @param customerID
     * @param departmentID
     * @return true if customer uses bulk packing, otherwise false
     */
    @Override
    public boolean existsBulkPackingNotes(long customerID, long departmentID) throws ServerArchipelException {
        return this.pdPackingNote.existsBulkPackingNotes(customerID, departmentID);
    }

    @Override
    public void checkOnSiteInvLimit(long customerID, long productID, long sizeID, long finishingMethodID, int qty, long ldate) throws ServerArchipelException {
        // The long date becomes a java.sql.Date before the limit check is delegated.
        Date date = ABSDateUtils.fromLongToDate(ldate);
        this.deliveryService.checkOnSiteInvLimit(customerID, productID, sizeID, finishingMethodID, qty, date);

    }

    @Override
    public List<PackingNote> getAllPackingNotesForCombo(SelectionCriteria sc) throws ServerArchipelException {
        return (List<PackingNote>) this.pdPackingNote.getCollection(sc, false);
    }

    /**
     * Add the Bin Delivery Note for the specified Bulk Delivery Note.
     *
     * @param bulkNoteID
     * @return Reference to created Bin Delivery Note
     * @throws ServerArchipelException
     */
    @AbsTransactional(doCommit = true)
    public PersistentObject addBinDeliveryNote(long bulkNoteID) throws ServerArchipelException {
        // Loads the bulk note and its status. The status code is checked below to decide whether
        // the bulk note is synced.
        PackingNote bulkNote = new PackingNote(bulkNoteID);
        this.pdPackingNote.loadInfo(bulkNote);
        this.pdStatus.loadInfo(bulkNote.getStatus());

        // The bin note starts as a copy of the bulk note. Then its link, origin 7, status
        // "PN"/"20", number, creation time and e-mail flag are replaced. Note number 0 is passed
        // on to create as is.
        PackingNote binNote = (PackingNote) bulkNote.makeCopy();
        binNote.setBulkPackingNoteID(bulkNote.getID());
        binNote.setOrigin(7);
        binNote.setStatus(this.deliveryService.getStatus("PN", "20"));
        binNote.setNoteNumber(0);
        binNote.setCreationTimestamp(Timestamp.valueOf(LocalDateTime.now()));
        binNote.setEmailMayBeSent(false);

        // The bulk note's lines are reused as the bin note's lines. All quantities are zeroed and
        // each line is flagged 'I', so create inserts them as new rows. If loadAll returns null,
        // null is passed on as the line list.
        List<PackingNoteLine> packingNoteLines = this.pdPackingNoteLine.loadAll(bulkNoteID);
        if (packingNoteLines != null) {
            for (PackingNoteLine pnl : packingNoteLines) {
                pnl.setToBeDeliveredAmount(0);
                pnl.setDeliveredAmount(0);
                pnl.setStandardAmount(0);
                pnl.setVariationAmount(0);
                pnl.setDbFlag('I');
            }
        }
        binNote.setAllPackingNoteLines(packingNoteLines);
        binNote.setID(this.pdPackingNote.create(binNote));
        // Reads back the stored row's timestamp so the returned note carries current update info.
        POUpdateInfo po = PersistenceDelegate.getPOUpdateInfo("PACKINGNOTE", binNote.getID());
        binNote.setTimestamp(po.getTimestamp());

        // Sync the status of the 'open' bins with the bulk note
        if (bulkNote.getStatus().getCode().equals("10")) {
            bulkNote.setStatus(binNote.getStatus());
            this.pdPackingNote.store(bulkNote);
        }
        return binNote;
    }

    @AbsTransactional(doCommit = true)
    public void cancelBinPackingNote(long packingnoteID) throws ServerArchipelException {
        // Cancels the bin note with status "PN"/"40". The bulk note ID is read before
        // cancellation, because the bulk lines are synchronised after it.
        Status status = this.deliveryService.getStatus("PN", "40");
        PackingNote pn = new PackingNote(packingnoteID);
        this.pdPackingNote.loadInfo(pn);
        long bulkNoteID = pn.getBulkPackingNoteID();

        Main.getBean(DeliveryNoteCanceller.class).cancel(null, pn, status.getID(), false);

        // Lines are reloaded after cancellation. They first update quantities, then are removed
        // from the matching bulk note lines. Nothing happens when loadAll returns null.
        List lines = this.pdPackingNoteLine.loadAll(packingnoteID);
        if (lines != null) {
            DeliveryNoteCancelLinesProcessing cancelledNoteLineProcessing = Main.getBean(DeliveryNoteCancelLinesProcessing.class);
            cancelledNoteLineProcessing.tryUpdateQuantityForPNLinesForORS(lines);
            cancelledNoteLineProcessing.synchronizeBulkPackingNoteLineRemove(bulkNoteID, lines);
        }
    }

    /**
     * Adds a list of container.
     *
     * @param lstContainerIds List<String>
     * @param containerType
     * @param stay
     * @return reference to the list of created containers
     * @throws ServerArchipelException
     */
    @AbsTransactional(doCommit = true)
    public List<Container> addContainersInBatch(List<String> lstContainerIds, ContainerType containerType, Stay stay) throws ServerArchipelException {
        // Containers are created first, so their scan records can refer to the created containers.
        List<Container> lstContainers = this.pdContainer.addContainersInBatch(lstContainerIds, containerType, stay);
        this.pdContainerScan.addContainersScanInBatch(lstContainers, containerType, stay);
        return lstContainers;
    }

    @AbsTransactional(doCommit = true)
    public long addContainer(Container obj) throws ServerArchipelException {
        Container container = (Container) obj;

        // The generated ID is set on the container before makeScan, so the scan (type 550) refers
        // to the stored row.
        container.setID(this.pdContainer.create(obj));
        //create the scan record
        ContainerScan containerScan = container.makeScan(this.getSession().toUserSession(), 550);
        this.pdContainerScan.create(containerScan);

        return container.getID();
    }

    @AbsTransactional(doCommit = true)
    public void updateContainer(Container container) throws ServerArchipelException {
        this.pdContainer.store(container);
        // Each container change writes a scan record. Here 580 is used for update, 560 for
        // inactivation and 550 for creation.
        ContainerScan containerScan = container.makeScan(this.getSession().toUserSession(), 580);
        this.pdContainerScan.create(containerScan);
    }

    @AbsTransactional(doCommit = true)
    public void inactivateContainer(PersistentObject obj) throws ServerArchipelException {
        Container container = (Container) obj;

        this.pdContainer.store(container);
        //create the scan record
        ContainerScan containerScan = container.makeScan(this.getSession().toUserSession(), 560);
        this.pdContainerScan.create(containerScan);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public ConsignmentNote processBulkPackingNote(long packingnoteID, boolean consignmentNote) throws ServerArchipelException {
        return Main.getBean(PackingNoteProcessor.class).processBulk(packingnoteID, consignmentNote);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public List<ConsignmentNote> processBulkPackingNotes(List<Long> packingNoteIDs, boolean consignmentNote) throws ServerArchipelException {
        // Processes every ID within one committed call. An exception from any note ends the loop,
        // and no list is returned. An empty ID list returns an empty list.
        List<ConsignmentNote> consignmentNotes = new ArrayList<ConsignmentNote>(packingNoteIDs.size());

        for (Long id : packingNoteIDs) {
            consignmentNotes.add(Main.getBean(PackingNoteProcessor.class).processBulk(id, consignmentNote));
        }

        return consignmentNotes;
    }

    @Override
    public PersistentObject getContainer(String idCode) throws ServerArchipelException {
        return this.pdContainer.getContainer(idCode);
    }

    @Override
    public long getContainerID(SelectionCriteria sc) throws ServerArchipelException {
        return this.pdContainer.getContainerID(sc);
    }

    @AbsTransactional(doCommit = true)
    @Override
    public long addPackingNoteContainer(PackingNoteContainer packingNoteContainer) throws ServerArchipelException {
        return pdPackingNoteContainer.create(packingNoteContainer);
    }

    @AbsTransactional(doCommit = true)
    @Override
    public long addPackingNoteContainerAfterGenerateDeliveryNote(PackingNoteContainer packingNoteContainer) throws ServerArchipelException {
        return this.deliveryService.addPackingNoteContainerAfterGenerateDeliveryNote(packingNoteContainer);
    }

    @AbsTransactional(doCommit = true)
    public void updatePackingNoteContainer(PackingNoteContainer packingNoteContainer, long deliveryDate, long distributionPointID) throws ServerArchipelException {
        this.pdPackingNoteContainer.store(packingNoteContainer);
    }

    @Override
    public PersistentObject getPackingNoteContainer(long id) throws ServerArchipelException {
        PackingNoteContainer pnc = new PackingNoteContainer(id);
        this.pdPackingNoteContainer.load(pnc);
        return pnc;
    }

    @AbsTransactional(doCommit = true)
    public void deletePackingNoteContainer(long id) throws ServerArchipelException {
        this.pdPackingNoteContainer.remove(id);
    }

    @AbsTransactional(doCommit = true)
    public void changeContainerIDCode(Container container, String newIDCode, boolean isPrimary) throws ServerArchipelException {


        // Locks the container row before the ID code is changed. Concurrent edits of the same
        // container are serialised this way.
        this.pdContainer.lockAndGetUpdateInfo(container);
        this.pdContainer.changeIDCode(container.getID(), newIDCode, isPrimary);

        // The 590 scan is made before the primary or secondary ID is changed on the in-memory
        // container. It therefore records the container with its old code. The 591 scan below
        // records it with the new one. Swapping these steps would record the new code twice.
        ContainerScan containerScan = container.makeScan(this.getSession().toUserSession(), 590);
        this.pdContainerScan.create(containerScan);
        if (isPrimary) {
            container.setPrimaryID(newIDCode);
        } else {
            container.setSecondaryID(newIDCode);
        }
        ContainerScan newContainerScan = container.makeScan(this.getSession().toUserSession(), 591);
        // Sets the scan one second (1000 ms) after the current time. This keeps the 591 scan,
        // which records the new code, strictly later than the 590 scan just created. Sorting by
        // scan time then puts the old-code record before the new-code record.
        newContainerScan.setScanTimestamp(new Timestamp(System.currentTimeMillis() + 1000));
        this.pdContainerScan.create(newContainerScan);
    }

    @AbsTransactional(doCommit = true)
    public void addContainerSecondaryID(Container container, String newIDCode) throws ServerArchipelException {

        // Locks the container before adding the secondary ID. Then a 580 scan is written that
        // includes the new secondary ID.
        this.pdContainer.lockAndGetUpdateInfo(container);
        this.pdContainer.addSecondaryID(container.getID(), newIDCode);

        container.setSecondaryID(newIDCode);
        ContainerScan containerScan = container.makeScan(this.getSession().toUserSession(), 580);
        this.pdContainerScan.create(containerScan);
    }

    @Override
    public String getContainerPrimaryOrSecondaryID(long id, boolean primary) throws ServerArchipelException {
        if (primary) {
            return this.pdContainer.getPrimaryID(id);
        } else {
            return this.pdContainer.getSecondaryID(id);
        }
    }

    @Override
    public List<AllocationTransaction> getDeliveriesToAllocatePerDepartment(long custID, WebLanguagesDTO languages, long date, long fromDipID, long toDipID, long replenishmentScheduleID) throws ServerArchipelException {
        // The long date is converted to a LocalDate before querying, so time of day plays no part
        // in selection.
        List<AllocationTransaction> lstAllocation = pdDeliveryHistory.getDeliveriesToAllocateNew(custID, languages, Date.valueOf(ABSDateUtils.fromLongToLocalDate(date)), fromDipID, toDipID, replenishmentScheduleID);
        return lstAllocation;
    }

    @Override
    public List<DTOPackingNote> getAllPackingDeliveryNotes(SelectionCriteria sc, boolean bulk) throws ServerArchipelException {
        return this.pdPackingNote.getDetailsCollection(sc, bulk);
    }

    @Override
    public int getNumberOfContainersPerDeliveryNote(long packingnoteID) throws ServerArchipelException {
        return this.pdPackingNoteContainer.getNumberOfContainersPerDeliveryNote(packingnoteID);
    }

    @Override
    public List<Route> getAllDistinctRouteNumbersForCombo(long plantID) throws ServerArchipelException {
        return this.pdRoute.getAllDistinctRouteNumbersForCombo(plantID);
    }

    @Override
    public double getTheoreticalWeightOfPackingNote(long packingnoteID, boolean size) throws ServerArchipelException {
        return this.pdPackingNote.getTheoreticalWeightOfPackingNote(packingnoteID, size);
    }

    /**
     * @param packingNoteID
     * @param lines -- List of all lines for the specified packingnoteID
     *
     */
    @AbsTransactional(doCommit = true)
    public void storeAllPackingNotesLines(long packingNoteID, List lines) throws ServerArchipelException {
        this.pdPackingNoteLine.storeAll(packingNoteID, lines);
    }

    public boolean hasShortagesForReport(long bulkPackingnoteID) throws ServerArchipelException {
        return this.pdPackingNote.hasShortagesForReport(bulkPackingnoteID);
    }

    public DateRouteAndRouteStopDTO getLastInRouteAndRouteStopAndDateOfCustomer(long customerID, long ldate, int typeOfMerchandise, long deliveryPointID) throws ServerArchipelException {
        return pdRoute.getLastInRouteAndRouteStopAndDateOfCustomer(customerID, ABSDateUtils.fromLongToDate(ldate), typeOfMerchandise, deliveryPointID);
    }

    public void checkOnSiteInvLimitCircInventory(long customerID, long productID, long sizeID, long finishingMethodID, int qty, long ldate) throws ServerArchipelException {
        Date date = ABSDateUtils.fromLongToDate(ldate);
        this.deliveryService.checkOnSiteInvLimitCircInventory(customerID, productID, sizeID, finishingMethodID, qty, date);
    }

    @AbsTransactional(doCommit = true)
    public void exportSortBatches(List batches, SortBatch sortbatch, boolean alternatesorting) throws ServerArchipelException {
        // Only setting value 0 (standard interface) is handled. Any other value exports nothing
        // and raises no error.
        int settingSortBatchInterface = systemSettingsAndModulesMgr.getIntSettingValue("SORTBATCHINTERFACE");
        switch (settingSortBatchInterface) {
            // standard sort batch interface
            case 0:
                this.deliveryService.exportSortBatches_StandardInterface(batches, sortbatch, alternatesorting);
                break;
        }
    }

    @Override
    public List<SortBatchContents> getSortBatchContentsForLuumakiExport(long sortBatchID) throws ServerArchipelException {
        List<SortBatchContents> result = null;
        // All product-list lookups in this export use today's date, not the sort batch date.
        Date cDate = Date.valueOf(LocalDate.now());
        result = pdSortBatchContents.getSortBatcheContentsForExportToLuumaki(sortBatchID, cDate);
        //insert sort address from the engine
        if (result != null && !result.isEmpty()) {
            SortBatchContents sbc = null;
            List<UniqueItemFlag> flags = null;
            String sortAddress = null;
            Iterator it2 = null;
            Flag f = null;
            String hlp = "";
            for (Iterator it = result.iterator(); it.hasNext();) {
                sbc = (SortBatchContents) it.next();
                flags = sbc.getUniqueItemNonPool().getAllUniqueItemFlags();
                sortAddress = null;
                if (flags != null && !flags.isEmpty()) {
                    it2 = flags.iterator();
                    // Takes the sort address from the first flag that has a non-blank one. A blank
                    // or whitespace-only address counts as missing, so the search goes on to the
                    // next flag.
                    while (sortAddress == null && it2.hasNext()) {
                        f = (Flag) it2.next();
                        sortAddress = f.getSortAddress();
                        if (sortAddress != null && "".equalsIgnoreCase(sortAddress.trim())) {
                            sortAddress = null;
                        }
                    }
                }
                // Treats a blank sort address as missing, so it also falls through to the
                // product-list lookup below.
                if (sortAddress != null && "".equalsIgnoreCase(sortAddress.trim())) {
                    sortAddress = null;
                }
                // With no usable flag address, the address comes from the customer's product list
                // for today's date. The lookup first uses the item's finishing method, or -1 when
                // the item has none.
                if (sortAddress == null) {
                    //if there is either no flag for this uniqueItem, or no sortString on the flag, do the whole engine
                    long finMethID = -1;
                    if (sbc.getUniqueItemNonPool().getFinishingMethod() != null) {
                        finMethID = sbc.getUniqueItemNonPool().getFinishingMethod().getID();
                    }
                    ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(cDate, sbc.getCustomer().getID(), sbc.getUniqueItemNonPool().getProduct().getID(), sbc.getUniqueItemNonPool().getSizeDefinition().getID(), finMethID, -1, false);
                    if (plpc != null) {
                        sortAddress = pdProductListPerCustomer.getSortAddressForPlpcIdAndPlantId(plpc.getID(), sbc.getSortBatch().getPlant().getID());
                    } else {
                        // Retried without the finishing method only when one was set (ID > 0). A
                        // lookup with -1 that finds nothing is not repeated. If both lookups fail,
                        // the sort string is set to null.
                        if (finMethID > 0) {
                            //search without the order finishing method
                            plpc = pdProductListPerCustomer.getProductListPerCustomer(cDate, sbc.getCustomer().getID(), sbc.getUniqueItemNonPool().getProduct().getID(), sbc.getUniqueItemNonPool().getSizeDefinition().getID(), -1, -1, false);
                            if (plpc != null) {
                                sortAddress = pdProductListPerCustomer.getSortAddressForPlpcIdAndPlantId(plpc.getID(), sbc.getSortBatch().getPlant().getID());
                            }
                        }
                    }
                }
                sbc.setSortString(sortAddress);
                //				card no is the transport article - so we keep it the way it is in so many other interfaces for plants
                if (sbc.getUniqueItemNonPool().getWearerEmployment() != null && sbc.getUniqueItemNonPool().getFinishingMethod() != null) {
                    hlp = pdStandardDelivery.getTransportArticleForLuumakiExport(sbc.getUniqueItemNonPool().getWearerEmployment().getDistributionPoint().getID(),
                        sbc.getUniqueItemNonPool().getProduct().getID(),
                        sbc.getUniqueItemNonPool().getSizeDefinition().getID(),
                        sbc.getUniqueItemNonPool().getFinishingMethod().getID());
                    sbc.getUniqueItemNonPool().getWearerEmployment().setCardNumber(hlp);
                }
            }
        }
        return result;
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void resetSortBatchExportData(List batches) throws ServerArchipelException {
        // A null or empty list is skipped, so no reset call is made.
        if (batches != null && !batches.isEmpty()) {
            pdSortBatch.resetSortBatchExportFlag(batches);
        }
    }

    @Override
    public boolean isSortBatchSorted(long routeStopID, long sortBatchDefinitionID) throws ServerArchipelException {
        return this.pdSortBatch.isSortBatchSorted(routeStopID, sortBatchDefinitionID);
    }

    public void exportDeliveryInfoToPassePartout(CallbackObject pl, long minDate, long maxDate) throws ServerArchipelException {
        Main.getBean(ExportDeliveryInfoToPassePartout.class).exportDeliveryInfoToPassePartout(pl, ABSDateUtils.fromLongToDate(minDate), ABSDateUtils.fromLongToDate(maxDate));
    }

    @Override
    public long getNoOfCustGDefTaxChangedForWeighingCategory(long weighingCategoryID, long newTaxID) throws ServerArchipelException {
        return this.pdWeighingCategory.getNoOfCustGDefTaxChangedForWeighingCategory(weighingCategoryID, newTaxID);
    }

    @Override
    public long getInvoiceBUForSalesNote(long customerID, long productID) throws ServerArchipelException {
        return this.pdCustomerActivities.getInvoiceBUForProduct(customerID, productID);
    }

    /**
     * noOfCopies and pl are not passed on. Only ids and passNumbers reach the printer.
     */
    public void printASCIIDeliveryNote(CallbackObject pl, List ids, int noOfCopies, boolean passNumbers) throws ServerArchipelException {
        PrintDeliveryNoteLavantex pdnl = Main.getBean(PrintDeliveryNoteLavantex.class);
        pdnl.printDeliveryNotes(ids, passNumbers);
    }

    @Override
    public boolean areDeliveryScansAvailable(long packingNoteID, long businessUnitID, long customerID, long distributionPointID, long deliveryPointID, long routeControlID, long stopID, long plantDepartmentID, long deliveryDate, long invoiceBUID) throws ServerArchipelException {
        DeliveryScansToPNProcessor dnp = Main.getBean(DeliveryScansToPNProcessor.class);
        return dnp.areDeliveryScansAvailable(packingNoteID, businessUnitID, customerID, distributionPointID, deliveryPointID, routeControlID, stopID, plantDepartmentID, ABSDateUtils.fromLongToDate(deliveryDate), invoiceBUID);
    }

    @Override
    public List<CleanCountDelivery> getAllDeliveryVariationsAndCleanCounts(long distributionPointID, long deliveryDateL, long processingBusinessUnitId, long internalBusinessUnitId, long processingPlantDepartmentId, long internalPlantDepartmentId) throws ServerArchipelException {
        return Main.getBean(CleanCountDeliveryProcessing.class).getAllDeliveryVariationsAndCleanCounts(distributionPointID, deliveryDateL, processingBusinessUnitId, internalBusinessUnitId, processingPlantDepartmentId, internalPlantDepartmentId);
    }

    @Override
    public List<CleanCountDelivery> getAllRecordsForCleanCountTable(boolean fromCompletenessCheck, long distributionPointID, long deliveryDateLong, long processingBusinessUnitId, long internalBusinessUnitId, long processingPlantDepartmentId, long internalPlantDepartmentId) throws ServerArchipelException {
        return Main.getBean(CleanCountDeliveryProcessing.class).getAllRecordsForCleanCountTable(fromCompletenessCheck, distributionPointID, deliveryDateLong, processingBusinessUnitId, internalBusinessUnitId, processingPlantDepartmentId, internalPlantDepartmentId);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void createBatchJobContentAndCPLFromMultiReadOutScanPool(PoolOutScanInfoForOutscanSortBatch poolOutScanInfo) throws ServerArchipelException {
        Main.getBean(CleanCountDeliveryProcessing.class).createBatchJobContentAndCPLFromMultiReadOutScanPool(poolOutScanInfo);
    }

}//DeliveryMgr
