package obvatia.bl.pwb;
import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.PrintQueueResidentialItem;
import obvatia.bl.customer.DeliveryDay;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsTransactional;
import obvatia.dal.applicationaccess.PDPrintQueueResidentialItem;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.pwb.PDBatch;
import obvatia.dal.pwb.PDBatchPickUp;
import obvatia.dal.pwb.PDClient;
import obvatia.dal.pwb.PDClientDeliveryNote;
import obvatia.dal.pwb.PDClientDeliveryNoteSpecCharge;
import obvatia.dal.pwb.PDClientRentAdjustment;
import obvatia.dal.pwb.PDCustomerResidentialSettings;
import obvatia.dal.pwb.PDDepartmentRoom;
import obvatia.dal.pwb.PDInventoryCategory;
import obvatia.dal.pwb.PDInventoryCategoryProduct;
import obvatia.dal.pwb.PDLTXSortSessionLocContents;
import obvatia.dal.pwb.PDLTXSortSessionLocation;
import obvatia.dal.pwb.PDLTXSortingDeviceMessage;
import obvatia.dal.pwb.PDLTXSortingStation;
import obvatia.dal.pwb.PDNoBudgetClient;
import obvatia.dal.pwb.PDRaggedResidentialItem;
import obvatia.dal.pwb.PDResidentialRent;
import obvatia.dal.pwb.PDUniqueResidentialItem;
import obvatia.dal.pwb.PDUniqueResidentialItemFlag;
import obvatia.dto.applicationaccess.abswebportal.WebLanguagesDTO;
import obvatia.dto.pwb.DTOUniqueResidentialItemWeb;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSNumberUtils;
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
public class PWBMgr extends GenericManager implements IPWBMgr {

    private PDClient pdClient;
    private PDDepartmentRoom pdDepartmentRoom;
    private PDUniqueResidentialItem pdUniqueResidentialItem;
    private PDInventoryCategory pdInventoryCategory;
    private PDCustomerResidentialSettings pdCustomerResidentialSettings;
    private PDInventoryCategoryProduct pdInventoryCategoryProduct;
    private PDCustomer pdCustomer;

    private PDRaggedResidentialItem pdRaggedResidentialItem;
    private PDUniqueResidentialItemFlag pdUniqueResidentialItemFlag;
    private PDClientDeliveryNote pdClientDeliveryNote;
    private PDBatch pdBatch;
    private PDClientDeliveryNoteSpecCharge pdClientDeliveryNoteSpecCharge;

    private PDLTXSortingDeviceMessage pdLTXSortingDeviceMessage;
    private PDLTXSortSessionLocation pdLTXSortSessionLocation;
    private PDLTXSortSessionLocContents pdLTXSortSessionLocContents;
    private PDLTXSortingStation pdLTXSortingStation;
    private PDPrintQueueResidentialItem pdPrintQueueResidentialItem;
    private PDResidentialRent pdResidentialRent;
    private PDClientRentAdjustment pdClientRentAdjustment;
    private PDNoBudgetClient pdNoBudgetClient;
    private PDBatchPickUp pdBatchPickUp;

    /**
     * Closes the batch if needed, then updates all client delivery notes of the batch for the sort
     * session and returns them.
     */
    @AbsTransactional(doCommit = true)
    public List<ClientDeliveryNote> offLoadSessionForSortDeviceScan(long batchID, long ltxSortSessionID) throws ServerArchipelException {
        // Status 4 is treated as closed; -1 is the fallback when the query gives no usable number,
        // which counts as not closed and leads to closeBatch.
        long batchStatus = -1;
        String sqlString = " SELECT B.STATUS FROM BATCH B WHERE 0 = 0 ";
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("B.BATCH_ID", 1, batchID, 9);
        batchStatus = ABSNumberUtils.toLong(pdBatch.selectOneColumnGeneric(sqlString, sc), -1);
        boolean isBatchAlreadyClosed = (batchStatus == 4L);

        if (!isBatchAlreadyClosed) {
            //call of the Close Batch procedure to prepare the batch, if the batch is not already closed
            List<Batch> batchList = new ArrayList<Batch>();
            batchList.add(new Batch(batchID));

            // closeBatch runs with a fresh CallbackObject and fixed arguments; the CDN update
            // below relies on the batch being closed first, so this call must stay ahead of it.
            this.closeBatch(new CallbackObject(), batchList, -1, false, -999, false);
        }

        //the batch is closed now: update all CDNs for this batch
        return pdClientDeliveryNote.updateCDNForSortDeviceScan(batchID, ltxSortSessionID);
    }

    public List<LTXSortSessionLocContents> offLoadGetLocationsForSortDeviceScan(long ltxSortSessionID) throws ServerArchipelException {
        return pdLTXSortSessionLocContents.offLoadGetLocationsForSortDeviceScan(ltxSortSessionID);
    }

    /**
     * Removes the sort session location of each entry; a null or empty list does nothing. The list
     * holds LTXSortSessionLocContents objects despite its name, and the method always returns
     * null.
     */
    @AbsTransactional(doCommit = true)
    public LTXSortSessionLocContents offLoadDeleteLocationForSortDeviceScan(List ltxSortSessionLocationIDList) throws ServerArchipelException {
        if ((ltxSortSessionLocationIDList != null) && (!ltxSortSessionLocationIDList.isEmpty())) {
            for (LTXSortSessionLocContents ltxSortSessionLocContents : (List<LTXSortSessionLocContents>) ltxSortSessionLocationIDList) {
                pdLTXSortSessionLocation.remove(ltxSortSessionLocContents.getLtxSortSessionLocation().getID());
            }
        }

        return null;
    }

    public List<LTXSortingDeviceMessage> getCommandsForDevice(long workstationID, int messagetype, List<Integer> actionList) throws ServerArchipelException {

        return pdLTXSortingDeviceMessage.getCommandsForDevice(workstationID, messagetype, actionList);
    }

    /**
     * Returns -1 if the corrected note is invoiced, -2 if it is already corrected by the given
     * correction note, else 0. The invoiced check comes first, so an invoiced note gives -1 even
     * when it is also already corrected.
     */
    public int verifyCorrectedNote(long correctionNoteId, long correctedNoteId) throws ServerArchipelException {
        boolean isInvoiced = pdClientDeliveryNote.isNoteInvoiced(correctedNoteId);
        if (isInvoiced) {
            return -1;
        }
        boolean isAlreadyCorrected = pdClientDeliveryNote.isNoteAlreadyCorrected(correctedNoteId, correctionNoteId);

        if (isAlreadyCorrected) {
            return -2;
        }

        return 0;
    }

    public DTOUniqueResidentialItemWeb existsUniqueResidentialItemForIDcode(String idCode, long customerID, boolean seqOne, long webUserPlantID) throws ServerArchipelException {
        return pdUniqueResidentialItem.existsUniqueResidentialItemForIDcode(idCode, customerID, seqOne, webUserPlantID);
    }

    public DTOUniqueResidentialItemWeb existsSecondaryUniqueResidentialItemForIDcode(String idCode, long customerID, long webUserPlantID) throws ServerArchipelException {
        return pdUniqueResidentialItem.existsSecondaryUniqueResidentialItemForIDcode(idCode, customerID, webUserPlantID);
    }

    public long existsRaggedItemForIDcode(String idCode, long webUserPlantID, boolean primaryID) throws ServerArchipelException {
        return pdRaggedResidentialItem.existsRaggedItemForIDcode(idCode, webUserPlantID, primaryID);
    }

    public DTOUniqueResidentialItemWeb loadUniqueResidentialItemForWeb(long itemID, WebLanguagesDTO webLanguages) throws ServerArchipelException {
        return pdUniqueResidentialItem.loadUniqueResidentialItemForWeb(itemID, webLanguages);
    }

    @AbsTransactional(doCommit = true)
    public ClientResident addClientResidentForWeb(ClientResident c) throws ServerArchipelException {
        pdClient.create(c);
        return c;
    }

    @AbsTransactional(doCommit = true)
    public ClientResident updateClientResidentForWeb(ClientResident c) throws ServerArchipelException {
        pdClient.store(c);
        //reload departmentRoom
        c.setDepartmentRoom(pdDepartmentRoom.getDepartmentRoomDetails(c.getDepartmentRoom().getID()));
        return c;
    }

    @AbsTransactional(doCommit = true)
    public ClientResident updateClientResidentInfoForWeb(ClientResident c) throws ServerArchipelException {
        pdClient.storeInfo(c);
        return c;
    }

    public boolean isBatchClosed(long batchId) throws ServerArchipelException {
        return pdBatch.isBatchClosed(batchId);
    }

    public URIScanInfo getURIforOUTSCANSORTDEVICEProcessCount(URIScanInfo usi, long ltxsortsessionID) throws ServerArchipelException {
        // pwbProcedures is fetched but not used; only the row and position codes are loaded into
        // usi, which is changed in place and returned.
        PWBProcedures pwbProcedures = (PWBProcedures) Main.getBean(PWBProcedures.class);

        pdLTXSortingStation.loadRowCodeAndPositionCode(usi, ltxsortsessionID);

        return usi;
    }

    public List<PrintQueueResidentialItem> getPrintQueueResidentialItemsPerClient(long clientID, long fromDate) throws ServerArchipelException {
        // The date arrives as a long and is turned into a Date before the query; the other date
        // parameters below are handled the same way.
        return pdPrintQueueResidentialItem.getPrintQueueResidentialItemsPerClient(clientID, ABSDateUtils.fromLongToDate(fromDate));
    }

    @AbsTransactional(doCommit = true)
    public void updateAllPrintQueueResidentialItem(List<Long> clientIDs, boolean charge) throws ServerArchipelException {
        pdPrintQueueResidentialItem.updateAllPrintQueueResidentialItem(clientIDs, charge);
    }

    public boolean existsCustomersInBatchForDeliveryNotePrinting(long batchID, List<Integer> printCDN) throws ServerArchipelException {
        return pdBatch.existsCustomersInBatchForDeliveryNotePrinting(batchID, printCDN);
    }

    public List getCollectionForSwitchBoard(SelectionCriteria sc) throws ServerArchipelException {
        return pdClient.getCollectionForSwitchBoard(sc);
    }

    @AbsTransactional(doCommit = true)
    public void copyProductsFromInventoryCategory(CallbackObject pl, long fromInventoryCategoryID, long toInventoryCategoryID,
            long toCustomerID, boolean eraseProducts, int useForInvoicing) throws ServerArchipelException {
        pdInventoryCategoryProduct.copyProductsFromInventoryCategory(pl, fromInventoryCategoryID, toInventoryCategoryID,
                toCustomerID, eraseProducts, useForInvoicing);


    }

    public boolean existsInventoryCategoryForProduct(long productID) throws ServerArchipelException {
        return pdInventoryCategoryProduct.existsInventoryCategoryForProduct(productID);
    }

    public Boolean[] getAllUsedForOptionSelected(long inventoryCategoryID, long customerID) throws ServerArchipelException {
        return pdInventoryCategory.getAllUsedForOptionSelected(inventoryCategoryID, customerID);
    }

    @Override
    public List<ClientRentAdjustmentView> loadAllForClientScreen(long clientID) throws ServerArchipelException {
        return pdClientRentAdjustment.loadAllForClientScreen(clientID);
    }

    public List<ClientResident> getAllClientResidentsActiveOnDelivDate(SelectionCriteria sc, boolean onlyActive, long deliveryDate) throws ServerArchipelException {
        return pdClient.getCollectionResidents(sc, onlyActive, ABSDateUtils.fromLongToDate(deliveryDate));
    }

    public List<ClientPrivatePerson> getAllClientPrivatePersonsActiveOnDelivDate(SelectionCriteria sc, boolean onlyActive, long deliveryDate) throws ServerArchipelException {
        return pdClient.getCollectionPrivatePersons(sc, onlyActive, ABSDateUtils.fromLongToDate(deliveryDate));
    }

    @AbsTransactional(doCommit = true)
    public void closeCorrectionClientDeliveryNote(ClientDeliveryNote cdn, boolean createSpecialCharges) throws ServerArchipelException {
        ((ClientDeliveryNoteProcessing) Main.getBean(ClientDeliveryNoteProcessing.class)).closeClientDeliveryNote(cdn, null, cdn.getBatch(), cdn.getDeliveryDate(), null, false, false, true, createSpecialCharges);
    }

    @AbsTransactional(doCommit = true)
    public void cancelClientDeliveryNote(long cdnID) throws ServerArchipelException {
        pdClientDeliveryNote.cancelClientDeliveryNote(cdnID);
    }

    @AbsTransactional(doCommit = true)
    public void addClientDeliveryNoteSpecChargesList(List clientDeliveryNoteSpecChargesList, ClientDeliveryNote cdn) throws ServerArchipelException {
        // Nothing is created when the list is null or empty or cdn is null. Each charge is linked
        // to cdn before it is created.
        if ((clientDeliveryNoteSpecChargesList != null) && (!clientDeliveryNoteSpecChargesList.isEmpty() && cdn != null)) {
            Iterator it = clientDeliveryNoteSpecChargesList.iterator();
            while (it.hasNext()) {
                ClientDeliveryNoteSpecCharge cdnsp = (ClientDeliveryNoteSpecCharge) it.next();
                cdnsp.setClientDeliveryNote(cdn);
                pdClientDeliveryNoteSpecCharge.create(cdnsp);
            }
        }
    }

    public List<ClientRentAdjustment> loadAllForClientRentAdjustmentsScreen(long clientID, long productID, long sizeID, long finMethID) throws ServerArchipelException {
        return pdClientRentAdjustment.loadAllForClientRentAdjustmentsScreen(clientID, productID, sizeID, finMethID);
    }

    public boolean existsClientRentAdjustment(long customerID, long productID, long sizeID, long finMethodID) throws ServerArchipelException {
        return pdClientRentAdjustment.existsClientRentAdjustment(customerID, productID, sizeID, finMethodID);
    }

    public List<ClientRentAdjustmentView> loadResidentialRentForNewClient(long customerID, long dateActive) throws ServerArchipelException {
        return pdResidentialRent.loadResidentialRentForNewClient(customerID, ABSDateUtils.fromLongToDate(dateActive));
    }

    public List<Product> loadResidentialRentProducts(long customerID, long dateActive) throws ServerArchipelException {
        return pdResidentialRent.loadResidentialRentProducts(customerID, ABSDateUtils.fromLongToDate(dateActive));
    }

    public ClientRentAdjustmentView loadClientRentAdjustmentView(long id) throws ServerArchipelException {
        return pdClientRentAdjustment.loadClientRentAdjustmentView(id);
    }

    public List<SizeDefinition> loadResidentialRentSizeDefinitionsForProduct(long customerID, long dateActive, long productID) throws ServerArchipelException {
        return pdResidentialRent.loadResidentialRentSizeDefinitionsForProduct(customerID, ABSDateUtils.fromLongToDate(dateActive), productID);
    }

    public List<FinishingMethod> loadResidentialRentFinMethodsForProductAndSize(long customerID, long dateActive, long productID, long sizeID) throws ServerArchipelException {
        return pdResidentialRent.loadResidentialRentFinMethodsForProductAndSize(customerID, ABSDateUtils.fromLongToDate(dateActive), productID, sizeID);
    }

    public boolean verifyNegativeRent(long clientID, long productID, long sizeID, long finMethodID, long dateActive, long clientRentAdjID, int qty) throws ServerArchipelException {
        return pdClientRentAdjustment.verifyNegativeRent(clientID, productID, sizeID, finMethodID, ABSDateUtils.fromLongToDate(dateActive), clientRentAdjID, qty);
    }

    public ClientRentAdjustment loadClientRentAdjustment(long id) throws ServerArchipelException {
        return pdClientRentAdjustment.loadClientRentAdjustment(id);
    }

    public double findPriceForClientRentAdjustment(long productID, long sizeID, long finishMethID, long customerID) throws ServerArchipelException {
        return pdClientRentAdjustment.findPriceForClientRentAdjustment(productID, sizeID, finishMethID, customerID);
    }

    public long getCustomerForEndUserPriceListDefined(long invoiceNumber) throws ServerArchipelException {
        return pdCustomerResidentialSettings.getCustomerForEndUserPriceListDefined(invoiceNumber);
    }

    @Override
    public List<NoBudgetClient> getAllNoBudgetClient(long clientID, long parentID, long departmentID) throws ServerArchipelException {
        return pdNoBudgetClient.getAllNoBudgetClient(clientID, parentID, departmentID);
    }

    public long determinePickUpDateForBPU(long cdnbatchID, long cdncustomerlinkID) throws ServerArchipelException {
        // The pick-up date is returned in the long form used by ABSDateUtils.
        return ABSDateUtils.fromDateToLong(pdBatchPickUp.determinePickUpDateForBPU(cdnbatchID, cdncustomerlinkID));
    }

    public List<DeliveryDay> loadCustomerDeliveryDays(long customerID, int typeOfMerchandise) throws ServerArchipelException {
        return pdCustomer.loadDeliveryDays(customerID, typeOfMerchandise);
    }

    public List<String> determineDayDescriptionsForBPU(long bpulanguageID) throws ServerArchipelException {
        return pdBatchPickUp.determineDayDescriptionsForBPU(bpulanguageID);
    }

    @AbsTransactional(doCommit = true)
    public void createBPU(BatchPickUp batchPickUp) throws ServerArchipelException {
        pdBatchPickUp.create(batchPickUp);
    }

    @AbsTransactional(doCommit = true)
    public void storeBPU(BatchPickUp batchPickUp) throws ServerArchipelException {
        pdBatchPickUp.store(batchPickUp);
    }

    @AbsTransactional(doCommit = true)
    public void storeFlagsOfAllUniqueResidentialItem(List uniqueResidentialItems, List flags) throws ServerArchipelException {
        // Same as the three-argument form with removeExisting true, so flags the item already has
        // are not stored again.
        storeFlagsOfAllUniqueResidentialItem(uniqueResidentialItems, flags, true);
    }

    @AbsTransactional(doCommit = true)
    public void storeFlagsOfAllUniqueResidentialItem(List uniqueResidentialItems, List flags, boolean removeExisting) throws ServerArchipelException {
        // For each item, the flag list is copied so one item's matches never alter the list passed
        // to the next item. A flag whose ID matches an existing flag of the item is dropped from
        // the copy when removeExisting is true, so only new flags are stored; otherwise the shared
        // flag object is marked 'U' and stored along with the rest. A null uniqueResidentialItems
        // or flags list throws NullPointerException.
        Iterator it = uniqueResidentialItems.iterator();
        while (it.hasNext()) {
            UniqueResidentialItem ui = (UniqueResidentialItem) it.next();
            List uifList = ui.getAllUniqueResidentialItemFlags();
            List flagCopy = new ArrayList(flags.size());
            flagCopy.addAll(flags);
            Iterator itUIFlags = uifList.iterator();
            while (itUIFlags.hasNext()) {
                UniqueResidentialItemFlag uif = (UniqueResidentialItemFlag) itUIFlags.next();
                Iterator itFlags = flagCopy.iterator();
                while (itFlags.hasNext()) {
                    UniqueResidentialItemFlag uif1 = (UniqueResidentialItemFlag) itFlags.next();
                    if (uif.getID() == uif1.getID()) {

                        if (removeExisting) {
                            itFlags.remove();
                        } else {
                            // This marks the caller's flag object, not a copy, so the 'U' mark
                            // stays on it for every later item and after the call returns.
                            uif1.setDbFlag('U');
                        }

                    }
                }
            }
            // Nothing is stored for an item when every flag was already present, or when flags was
            // empty.
            if (flagCopy != null && flagCopy.size() >= 1) {
                pdUniqueResidentialItemFlag.storeAll(ui.getID(), flagCopy);
            }
        }
    }

    public List<Batch> getAllBatchesMinInfo(SelectionCriteria sc) throws ServerArchipelException {
        return pdBatch.getAllBatchesMinInfo(sc);
    }

    public ClientDeliveryNote getClientDelNoteForEmptyBox(long clientID, long batchID) throws ServerArchipelException {
        return pdClientDeliveryNote.getClientDelNoteForEmptyBox(clientID, batchID);
    }

    @AbsTransactional(doCommit = true)
    public void updateEmptiedClientDeliveryNote(long id) throws ServerArchipelException {
        // Adds 1 to the EMPTIED column of this note's row, so each call raises the count rather
        // than setting a fixed value.
        pdClientDeliveryNote.updateByAddingToColumn("CLIENTDELIVERYNOTE", "CLIENTDELIVERYNOTE_ID", id, "EMPTIED", 1);
    }

    public boolean existsCustomersInBatchForCustomerStickersPrinting(long batchID) throws ServerArchipelException {
        return pdBatch.existsCustomersInBatchForCustomerStickersPrinting(batchID);
    }
}
