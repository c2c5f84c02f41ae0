package obvatia.bl.delivery;
import obvatia.bl.GenericManager;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.POUpdateInfo;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.ContextAbsLogProcessJobCreation;
import obvatia.bl.applicationaccess.LogProcessJob;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.Plant;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientDeliveryNote;
import obvatia.bl.pwb.ClientDeliveryNoteLine;
import obvatia.bl.pwb.ClientDeliveryNoteLineScan;
import obvatia.bl.pwb.ClientDeliveryNoteProcessing;
import obvatia.bl.pwb.ClientLink;
import obvatia.bl.pwb.ResidentialItemScan;
import obvatia.bl.pwb.UniqueResidentialItem;
import obvatia.bl.pwb.UniqueResidentialItemFlag;
import obvatia.bl.pwb.UniqueResidentialItemProduct;
import obvatia.bl.scan.TransactionType;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsTransactional;
import obvatia.dal.billing.PDRouteControl;
import obvatia.dal.billing.PDStop;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.customer.PDTemporaryDeliveryStop;
import obvatia.dal.delivery.PDDeliveryHistory;
import obvatia.dal.delivery.PDDeliveryVariations;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.delivery.PDPackingNoteLine;
import obvatia.dal.garment.PDGarmentSalesHistory;
import obvatia.dal.garment.PDWorkOrder;
import obvatia.dal.pwb.PDClientDeliveryNote;
import obvatia.dal.pwb.PDClientDeliveryNoteLine;
import obvatia.dal.pwb.PDClientDeliveryNoteLineScan;
import obvatia.dal.pwb.PDResidentialItemScan;
import obvatia.dal.pwb.PDUniqueResidentialItem;
import obvatia.dal.pwb.PDUniqueResidentialItemFlag;
import obvatia.dal.pwb.PDUniqueResidentialItemProduct;
import obvatia.dto.DTONumber;
import obvatia.dto.delivery.DTOLinenSmoothenerQuantities;
import obvatia.dto.delivery.DTOPackingNote;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

/**
 * Service implementation of delivery operations.
 */
@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class DeliveryMgr extends GenericManager implements IDeliveryMgr {
    private PDPackingNote pdPackingNote;
    private PDPackingNoteLine pdPackingNoteLine;
    private PDDeliveryVariations pdDeliveryVariations;
    private PDDeliveryHistory pdDeliveryHistory;
    private PDCustomer pdCustomer;
    private PDStop pdStop;
    private PDRouteControl pdRouteControl;
    private PDProductListPerCustomer pdProductListPerCustomer;
    private PDWorkOrder pdWorkOrder;
    private PDClientDeliveryNoteLineScan pdClientDeliveryNoteLineScan;
    private PDUniqueResidentialItem pdUniqueResidentialItem;
    private PDResidentialItemScan pdResidentialItemScan;
    private PDUniqueResidentialItemProduct pdUniqueResidentialItemProduct;
    private PDUniqueResidentialItemFlag pdUniqueResidentialItemFlag;
    private PDClientDeliveryNote pdClientDeliveryNote;
    private PDClientDeliveryNoteLine pdClientDeliveryNoteLine;
    private PDGarmentSalesHistory pdGarmentSalesHistory;
    private PDTemporaryDeliveryStop pdTemporaryDeliveryStop;

    @AbsTransactional(doCommit=true)
    public void moveClientDeliveryNote(ClientDeliveryNote cdn, long toClientID, long flagID, String workstationCode) throws ServerArchipelException {
        // Both values are taken once, so every scan, the week and day fields and the moved date in
        // one call share the same moment.
        Timestamp today = Timestamp.valueOf(LocalDateTime.now());
        Date curretDate = Date.valueOf(LocalDate.now());
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("FILTER_FOR_CLIENT_DELIVERY_NOTE", 1, cdn.getID(), 9);
        List<ClientDeliveryNoteLineScan> scans = this.pdClientDeliveryNoteLineScan.getCollection(sc);
        Client fromClient = null;
        // A null scan list skips the whole method, so the note itself is neither moved nor
        // stamped.
        if (scans != null) {
            for (ClientDeliveryNoteLineScan cdnls : scans) {
                // update the residential item on the client
                UniqueResidentialItem uri = cdnls.getUniqueResidentialItem();
                this.pdUniqueResidentialItem.loadInfo(uri);
                // The source client is taken from each scanned item in turn. After the loop it
                // holds the client of the last scan that had one, or null if the last item had
                // none.
                fromClient = uri.getClient();
                uri.setClient(new Client(toClientID));
                this.pdUniqueResidentialItem.store(uri);
                // create a residential item scan
                ResidentialItemScan ris = new ResidentialItemScan();
                ris.setScanTimestamp(today);
                ris.setUniqueResidentialItem(uri);
                ris.setBusinessUnit(uri.getBusinessunit());
                ris.setPrimaryID(uri.getPrimaryid());
                ris.setCustomer(cdn.getCustomer());
                ris.setClient(new Client(toClientID));
                ris.setDepartmentRoom(ris.getDepartmentRoom());
                UniqueResidentialItemProduct urip = new UniqueResidentialItemProduct(uri.getID());
                // An item without a product record is still moved. Product, size and finishing
                // method on the new scan then stay as set by the bare constructor.
                try {
                    this.pdUniqueResidentialItemProduct.loadInfo(urip);
                } catch (NoDataFoundException nd) {
                }
                ris.setProduct(urip.getProduct());
                ris.setSizeDefinition(urip.getSizeDefinition());
                ris.setFinishingMethod(urip.getFinishingMethod());
                ris.setStatus(uri.getStatus());
                ris.setStay(uri.getStay());
                ris.setScanStation(workstationCode);
                ris.setRoute(cdn.getRoute());
                ris.setYear(ABSDateUtils.getYearNumber(today));
                ris.setWeek(ABSDateUtils.getWeekNumber(today));
                ris.setDayNo(ABSDateUtils.getABSDayOfWeek(today));
                // Moves done here carry no employee, hence employee number 0.
                ris.setEmployeeNumber(0L);
                ris.setTransactionType(new TransactionType(83L));
                ris.setBatch(cdn.getBatch());
                // The batch number is filled only when the note has a batch. Otherwise it is left
                // null.
                ris.setBatchNumber((cdn.getBatch() != null) ? Long.valueOf(cdn.getBatch().getBatchNumber()) : null);
                ris.setClientDeliveryNoteNumber(cdn.getNoteNumber());
                // link the scan to the outscan line of this note, otherwise to the inscan line
                ClientDeliveryNoteLine cdl = null;
                // A scan that was outscanned on this very note is linked to that outscan line.
                // Otherwise it is linked to its inscan line, which is then assumed to be present.
                // A copy is stored, so the new scan does not share the line object with the
                // original scan.
                if (cdnls.getOutscanClientDeliveryNoteLine() != null
                        && cdnls.getOutscanClientDeliveryNoteLine().getClientDeliveryNote().getID() == cdn.getID()) {
                    cdl = (ClientDeliveryNoteLine) cdnls.getOutscanClientDeliveryNoteLine().makeCopy();
                } else {
                    cdl = (ClientDeliveryNoteLine) cdnls.getInscanClientDeliveryNoteLine().makeCopy();
                }
                ris.setClientDeliveryNoteLine(cdl);
                // Persist the scan line
                this.pdResidentialItemScan.create(ris);
                // put the flag on the moved residential item.
                if (flagID > -1) {
                    UniqueResidentialItemFlag urif = new UniqueResidentialItemFlag(flagID);
                    urif.setStartDate(java.sql.Date.valueOf(java.time.LocalDate.now()));
                    // enter empty flag text
                    urif.setFreeText(null);
                    // The 'I' marker is what storeAll uses to insert this flag as a new row for
                    // the item.
                    urif.setDbFlag('I');
                    List list = new ArrayList();
                    list.add(urif);
                    try {
                        this.pdUniqueResidentialItemFlag.storeAll(uri.getID(), list);
                    } catch (Exception ex) {
                        ExceptionHandlerServer.handleWithLogOnly(ex, "Cannot put flag on moved residential item !");
                    }
                }
            }
            // For invoiced notes : create deliveryhistory and weighinghistory !
            if (fromClient == null) {
                fromClient = cdn.getClient();
            }
            boolean exists = false;
            // Only client type 1 notes that carry no invoice line themselves are checked line by
            // line. One invoiced line is enough to mark the note as already invoiced, so the rest
            // of the loop is skipped.
            if (fromClient.getClientType() == 1 && cdn.getInvoiceLine() == null) {
                List<ClientDeliveryNoteLine> cdlList = this.pdClientDeliveryNoteLine.loadAll(cdn.getID(), false);
                for (ClientDeliveryNoteLine cdl : cdlList) {
                    if (cdl.getInvoiceLine() == null) {
                        continue;
                    } else {
                        exists = true;
                        break;
                    }
                }
            }
            // Get client name
            String clientName = "";
            // If the name lookup fails, clientName stays empty and the move still goes on. The
            // error is handled rather than rethrown.
            try {
                Object obj = HelperService.getObjectByCode("CLIENT", "NAME", 1, new String[]{"CLIENT_ID"}, new Long[]{toClientID});
                clientName = obj.toString();
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
            // A note whose source client is not type 1 is moved only while it has no closing date.
            // Closed ones reach the last branch and only get a moved date.
            if (fromClient.getClientType() != 1 && cdn.getClosingDate() == null) {
                cdn.setMovedFromClient(new ClientLink(cdn.getClient().getID()));
                if (cdn.getName() != null) {
                    cdn.setName(clientName);
                }
                cdn.setClient(new Client(toClientID));
                cdn.setMovedDate(curretDate);
                this.pdClientDeliveryNote.store(cdn);
            } else if (fromClient.getClientType() == 1 && cdn.getInvoiceLine() == null && !exists) {
                // move notes that are not invoiced ! Closed AND invoiced ones have
                // a dH and wH already.
                // if closed but not invoiced -> create a dh and wh
                if (cdn.getClosingDate() != null) {
                    // closed but not invoiced
                    ClientDeliveryNoteProcessing cdnp = Main.getBean(ClientDeliveryNoteProcessing.class);
                    // Data needed : customer ID - department ID - dP ID
                    long idCust = cdn.getCustomer().getID();
                    DistributionPoint dp = this.pdClientDeliveryNote.getDistributionPoint(cdn.getID());
                    long idDept = dp.getDepartment().getID();
                    long idDP = dp.getID();
                    List lines = this.pdClientDeliveryNoteLine.loadAll(cdn.getID());
                    if (lines != null && !lines.isEmpty()) {
                        this.pdCustomer.loadInfo(cdn.getCustomer());
                        Iterator it = lines.iterator();
                        while (it.hasNext()) {
                            ClientDeliveryNoteLine cdnl = (ClientDeliveryNoteLine) it.next();
                            // Delivery history for each note line on the note's own batch. The
                            // timestamp of this call is used as the date.
                            cdnp.createDeliveryHistory(cdn, null, cdn.getBatch(), cdnl, idCust, idDept, idDP, ABSDateUtils.fromTimestampToDate(today), true);
                        }
                    }
                    // Create weighing history
                    cdnp.createWeighigHistory(cdn, cdn.getBatch(), idCust, idDept, idDP);
                }
                cdn.setMovedFromClient(new ClientLink(cdn.getClient().getID()));
                if (cdn.getName() != null) {
                    cdn.setName(clientName);
                }
                cdn.setClient(new Client(toClientID));
                cdn.setMovedDate(curretDate);
                this.pdClientDeliveryNote.store(cdn);
                // Second history pass for a closed note, now against the stored target client. Its
                // distribution point and lines are loaded again after the store.
                if (cdn.getClosingDate() != null) {
                    ClientDeliveryNoteProcessing cdnp = Main.getBean(ClientDeliveryNoteProcessing.class);
                    // Data needed : customer ID - department ID - dP ID
                    long idCust = cdn.getCustomer().getID();
                    DistributionPoint dp = this.pdClientDeliveryNote.getDistributionPoint(cdn.getID());
                    long idDept = dp.getDepartment().getID();
                    long idDP = dp.getID();
                    List lines = this.pdClientDeliveryNoteLine.loadAll(cdn.getID());
                    if (lines != null && !lines.isEmpty()) {
                        this.pdCustomer.loadInfo(cdn.getCustomer());
                        Iterator it = lines.iterator();
                        while (it.hasNext()) {
                            ClientDeliveryNoteLine cdnl = (ClientDeliveryNoteLine) it.next();
                            cdnp.createDeliveryHistory(cdn, null, cdn.getBatch(), cdnl, idCust, idDept, idDP, ABSDateUtils.fromTimestampToDate(today), false);
                        }
                    }
                    // Create weighing history
                    cdnp.createWeighigHistory(cdn, cdn.getBatch(), idCust, idDept, idDP);
                }
            } else {
                // No client change here, only the moved date is recorded.
                cdn.setMovedDate(curretDate);
                this.pdClientDeliveryNote.store(cdn);
            }
        }
    }

    /**
     * Does this packing note have at least one negative delivery variation linked to it.
     * 
     * @param pnID
     * @return
     * @throws ServerArchipelException
     */
    public boolean isNegativeDeliveryVariationLinkedToPN(long pnID) throws ServerArchipelException {
        return this.pdDeliveryVariations.isNegativeDeliveryVariationLinkedToPN(pnID);
    }

    @AbsTransactional(doCommit = true)
    public void updateRouteControlWorkstationLock(long routeControlID, boolean unlock) throws ServerArchipelException {
        this.pdRouteControl.updateRouteControlWorkstationLock(routeControlID, unlock);
    }

    public List<ClientDeliveryNote> getNotAssignedCDNs(RouteControl rc) throws ServerArchipelException {
        return this.pdClientDeliveryNote.getNotAssignedCDNs(rc);
    }

    @AbsTransactional(doCommit = true)
    public void assignClientDeliveryNotesToRC(RouteControl rc, List<ClientDeliveryNote> allCDNs) throws ServerArchipelException {
        for (ClientDeliveryNote cdn : allCDNs) {
            // find the stop for the cdn, then link it with RouteControl and Stop
            Stop stop = this.pdStop.getStopForCDN(rc, cdn);
            this.pdClientDeliveryNote.linkCNDToRC(rc, cdn, stop);
        }
    }

    public boolean existsGarmentSalesHistory(long woId) throws ServerArchipelException {
        return this.pdGarmentSalesHistory.existsGarmentSalesHistory(woId);
    }

    public boolean existsPLPCWithDeeSchemeDelivery(long customerID, long deliverySchemeID) throws ServerArchipelException {
        return this.pdProductListPerCustomer.existsPLPCWithDeeSchemeDelivery(customerID, deliverySchemeID);
    }

    @AbsTransactional(doCommit = true)
    public POUpdateInfo updateWorkOrderInvoiceBusinessUnit(long invoiceBusinessUnitId, long workorderId) throws ServerArchipelException {
        this.pdWorkOrder.updateWorkOrderInvoiceBusinessUnit(invoiceBusinessUnitId, workorderId);
        return this.pdWorkOrder.getPOUpdateInfo(workorderId);
    }

    public boolean existsDHForFinMethod(long finMethodID) throws ServerArchipelException {
        return this.pdDeliveryHistory.existsDHForFinMethod(finMethodID);
    }

    public List<PackingNote> getAllLinkedNotes(long packingNoteId) throws ServerArchipelException {
        return this.pdPackingNote.getAllLinkedNotes(packingNoteId);
    }

    @AbsTransactional(doCommit = true)
    public void processCustomerDeliveryNote(PackingNote pn, Plant plant, boolean correctionTicket, boolean onSiteInventory) throws ServerArchipelException {
        this.deliveryService.processCustomerDeliveryNote(pn, plant, correctionTicket, onSiteInventory);
    }

    /**
     * deliverydate is a long that is turned into a date before the lookup. The packing note found
     * through the delivery variation with these six values is loaded into a new object.
     */
    public PackingNote getPackingNoteFromDeliveryVariations(long distributionpointId, long productId, long sizedefinitionId, long finishingmethodId, long deliverydate, String processed) throws ServerArchipelException {
        String[] fields = {"DISTRIBUTIONPOINT_ID", "PRODUCT_ID", "SIZEDEFINITION_ID", "FINISHINGMETHOD_ID", "DELIVERYDATE", "PROCESSED"};
        Object[] values = {distributionpointId, productId, sizedefinitionId, finishingmethodId, ABSDateUtils.fromLongToDate(deliverydate), processed};
        PackingNote packingNote = new PackingNote();
        long id = -1;
        // The ID of the first matching delivery variation row becomes the packing note to load.
        id = HelperService.getIDByCode("DELIVERYVARIATIONS", "PACKINGNOTE_ID", 6, fields, values);
        packingNote.setID(id);
        this.pdPackingNote.load(packingNote);
        return packingNote;
    }

    /**
     * Get packing notes for Linen Smoothener module. This is performed using a filtering method (SelectionCriteria) to
     * return all packing notes matching the criteria.
     *
     * @param sc	The selection criteria to use for filtering.
     * @return	List of packing notes.
     * @throws ServerArchipelException
     */
    @Override
    public List<DTOPackingNote> getPrePackingNotesForLinenSmoothener(SelectionCriteria sc) throws ServerArchipelException {
        return this.pdPackingNote.getPrePackingNotesForLinenSmoothener(sc);
    }

    /**
     * Returns for input PackingNotes their Reduce Quantities
     *
     * @param packingNotesIDs	The packing notes IDs to reduce their quantities.
     * @param parentSc		The parent selection criteria.
     * @return
     * @throws ServerArchipelException
     */
    public List<DTOLinenSmoothenerQuantities> getReduceQuantitiesForLinenSmoothener(List<Long> packingNotesIDs, SelectionCriteria parentSc) throws ServerArchipelException {
        return this.pdPackingNote.getReduceQuantitiesForLinenSmoothener(packingNotesIDs, parentSc);
    }

    /**
     * Processes the sending of incidental inventory.
     */
    @Override
    public long processSendIncidentalInventory(long fromCustomerNo, long toCustomerNo, Employee emailReceiver,
            int sortOrder, boolean exportToFolder) throws ServerArchipelException {
        // -1 is returned when no log job could be created. The inventory is still sent, with -1 as
        // the job ID.
        long absLogProcessJobID = -1;
        LogProcessJob logProcessJob = Main.getBean(LogProcessJob.class);
        ContextAbsLogProcessJobCreation contextAbsLogprocess
                = new ContextAbsLogProcessJobCreation("SendIncidentalInventory");
        AbsLogProcessJob absLogProcessJob = logProcessJob.createAbsLogProcessJobObject(contextAbsLogprocess);
        if (absLogProcessJob != null) {
            absLogProcessJobID = absLogProcessJob.getID();
        }
        try {
            // emailReceiver must not be null. SQL errors are handled rather than thrown, so the
            // caller still gets the job ID.
            this.pdPackingNoteLine.sendIncidentalInventory(fromCustomerNo, toCustomerNo, emailReceiver.getID(),
                    sortOrder, absLogProcessJobID, exportToFolder);
        } catch (SQLException ex) {
            ExceptionHandlerServer.handle(ex);
        }
        return absLogProcessJobID;
    }

    /**
     * Handles the reduction of quantities of input packing notes according to their entered quantities.
     *
     * @param pl
     * @param packingNotesIDs
     * @param enteredQuantities
     * @param dialogCode	The module code.
     * @return	The result of the linen smoothener reduction.
     * @throws ServerArchipelException
     */
    @AbsTransactional(doCommit = true)
    @Override
    public List<Long> reduceQuantitiesForLinenSmoothener(CallbackObject pl, List<Long> packingNotesIDs,
            List<DTOLinenSmoothenerQuantities> enteredQuantities, String dialogCode) throws ServerArchipelException {
        // The reduction itself is done by the linen smoothener bean. This class only supplies the
        // committed transaction around it.
        LinenSmoothenerProcessing linenSmoothener = Main.getBean(LinenSmoothenerProcessing.class);
        return linenSmoothener.reduceQuantitiesForLinenSmoothener(pl, packingNotesIDs, enteredQuantities, dialogCode);
    }

    /**
     * Processes the input packing notes. The bulk packing notes found for them are processed as well, after which the
     * packing status of the route controls is updated.
     *
     * @param packingNotesIDs	The packing notes IDs to process.
     * @throws ServerArchipelException
     */
    @AbsTransactional(doCommit = true)
    @Override
    public void processPackingNotesForLinenSmoothener(List<Long> packingNotesIDs) throws ServerArchipelException {
        // A copy of the input list, so that adding bulk IDs does not change the caller's list.
        ArrayList<Long> pnIDs = new ArrayList<Long>();
        pnIDs.addAll(packingNotesIDs);
        // Top level notes first, then their bulk notes. The route control packing status is
        // refreshed last, over both sets.
        this.pdPackingNote.updatePrePackingNotes(packingNotesIDs); // process top level package notes
        // process bulk packing notes (single notes fall through)
        List<DTONumber> bulkNotes = this.pdPackingNote.getBulkPackingNotes(packingNotesIDs);
        // When no bulk notes are found, only the given notes go on to the route control update.
        if (!bulkNotes.isEmpty()) {
            List<Long> bulkNotesIDs = new ArrayList<Long>(bulkNotes.size());
            for (DTONumber bulkPN : bulkNotes) {
                bulkNotesIDs.add(bulkPN.getID());
            }
            this.pdPackingNote.updatePrePackingNotes(bulkNotesIDs);
            pnIDs.addAll(bulkNotesIDs);
        }
        this.pdRouteControl.updatePackingStatusAfterPNReduce(pnIDs);
    }

    /**
     * Receives and processes the incidental inventory from the given file contents.
     *
     * @param fileContents		The contents of the file.
     * @param customerID		The ID of the customer to process.
     * @param lInventoryDate	The inventory date of the notes to process (Date = time in ms from epoch).
     * @param factor			The factor passed on to the processing.
     *
     * @throws ServerArchipelException
     * @return					The ID of the log process job, or -1 if none was created.
     */
    @Override
    public long processReceiveIncidentalInventory(String fileContents, long customerID, long lInventoryDate,
            int factor, int testRun) throws ServerArchipelException {
        long absLogProcessJobID = -1;
        // The inventory date comes in as milliseconds from epoch. It is converted before
        // processing, and the current business unit is passed along.
        Date inventoryDate = ABSDateUtils.fromLongToDate(lInventoryDate);
        LogProcessJob logProcessJob = Main.getBean(LogProcessJob.class);
        ContextAbsLogProcessJobCreation contextAbsLogprocess
                = new ContextAbsLogProcessJobCreation("ReceiveIncidentalInventory");
        AbsLogProcessJob absLogProcessJob = logProcessJob.createAbsLogProcessJobObject(contextAbsLogprocess);
        // A missing log job leaves the returned ID at -1, and the processing still runs.
        if (absLogProcessJob != null) {
            absLogProcessJobID = absLogProcessJob.getID();
        }
        this.pdTemporaryDeliveryStop.processReceiveIncidentalInventory(fileContents, customerID, inventoryDate,
                factor, testRun, absLogProcessJobID, this.getSession().getCurrentBusinessUnit().getID());
        return absLogProcessJobID;
    }

    /**
     * Returns child notes for a number of bulk packing notes.
     *
     * @param bulkNotesForSelectedRows
     * @return
     */
    @Override
    public List<Long> getChildNotesForBulkPackingNotes(List<Long> bulkNotesForSelectedRows) throws ServerArchipelException {
        return this.pdPackingNote.getChildNotesForBulkPackingNotes(bulkNotesForSelectedRows);
    }

    /**
     * Creates a new bulk outscan packing note from the packing notes linked to a multi read outscan shipment.
     *
     * @param packingNotes The packing notes from which to create a bulk packing note.
     * @return The new bulk packing note.
     * @throws ServerArchipelException
     */
    @AbsTransactional(doCommit = true)
    @Override
    public PackingNote createBulkPakingNoteForOutscanMultiReadShipment(List<PackingNote> packingNotes) throws ServerArchipelException {
        return this.deliveryService.createBulkPackingNoteForMultiReadOutscanShipment(packingNotes);
    }

    /**
     * Delivers all of the packing notes that are attached to a bulk delivery note.
     *
     * @param bulkPackingNote The bulk delivery note.
     */
    @AbsTransactional(doCommit = true)
    @Override
    public void processPackingNotesLinkedToBulkDeliveryNote(PackingNote bulkPackingNote, boolean copyContainer) throws ServerArchipelException {
        this.deliveryService.processPackingNotesLinkedToBulkDeliveryNote(bulkPackingNote, copyContainer);
    }

    @AbsTransactional(doCommit = true)
    @Override
    public void refreshLinesOnBulkPackingNote(PackingNote bulkPackingNote, List<PackingNote> packingNotes) throws ServerArchipelException {
        this.deliveryService.refreshLinesOnBulkPackingNote(bulkPackingNote, packingNotes);
    }
}
