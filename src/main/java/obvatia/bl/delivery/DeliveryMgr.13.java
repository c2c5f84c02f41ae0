package obvatia.bl.delivery;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.ContextAbsLogProcessJobCreation;
import obvatia.bl.applicationaccess.LogProcessJob;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.RentalQuantityAdjustment;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.scan.BagTagScanInfo;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsTransactional;
import obvatia.dal.applicationaccess.PDPlantProcess;
import obvatia.dal.billing.PDRouteControl;
import obvatia.dal.customer.PDDepartment;
import obvatia.dal.customer.PDDistributionPoint;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.customer.PDRentalQuantityAdjustment;
import obvatia.dal.customer.PDStandardDeliveryLine;
import obvatia.dal.delivery.PDBagTag;
import obvatia.dal.delivery.PDDeliverySchemesPerStop;
import obvatia.dal.delivery.PDDeliveryVariations;
import obvatia.dal.delivery.PDOrderDeadLine;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.delivery.PDPackingNoteLine;
import obvatia.dal.delivery.PDStatus;
import obvatia.dal.delivery.PDWeighingTicket;
import obvatia.dal.product.PDProduct;
import obvatia.dto.DTONumber;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

/**
 * DeliveryMgr Class for business logic of Delivery SubModule.
 */
@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class DeliveryMgr extends GenericManager implements IDeliveryMgr {

    //Persistent Objects:
    private PDStatus pdStatus;
    private PDPackingNote pdPackingNote;
    private PDPackingNoteLine pdPackingNoteLine;
    private PDDeliveryVariations pdDeliveryVariations;
    private PDStandardDeliveryLine pdStandardDeliveryLine;
    private PDWeighingTicket pdWeighingTicket;
    private PDProduct pdProduct;
    private PDDepartment pdDepartment;
    private PDDistributionPoint pdDistributionPoint;
    private PDDeliverySchemesPerStop pdDeliverySchemesPerStop;
    private PDRentalQuantityAdjustment pdRentalQuantityAdjustment;
    private PDRouteControl pdRouteControl;
    private PDProductListPerCustomer pdProductListPerCustomer;
    private PDBagTag pdBagTag;
    private PDOrderDeadLine pdOrderDeadLine;
    private PDPlantProcess pdPlantProcess;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    /**
     * Method for fetching the DeliverySchemesPerStop object for a customer, route, day and stop number.
     * 
     * @return DeliverySchemesPerStop - DeliverySchemesPerStop object
     * @throws ServerArchipelException
     */
    public DeliverySchemesPerStop getDeliverySchemeRouteStopForCustomerRouteStopNr(long customerID, long routeID, long dayId, int stopNr) throws ServerArchipelException {
        return pdDeliverySchemesPerStop.getDeliverySchemeRouteStopForCustomerRouteStopNr(customerID, routeID, dayId, stopNr);
    }

    /**
     * Converts the route stop's last visited date to a long through ABSDateUtils.
     */
    public long getLastVisitedOnDate(long routeStopID) throws ServerArchipelException {
        Date date = pdRouteControl.getLastVisitedOnDate(routeStopID);
        return ABSDateUtils.fromDateToLong(date);
    }

    public PersistentObject getBagTag(String primaryId) throws ServerArchipelException {
        return pdBagTag.getBagTag(primaryId);
    }

    /**
     * Commits the bag tag move and returns the count reported by the store.
     */
    @AbsTransactional(doCommit = true)
    public int moveBagTags(long fromCustomerId, long toDistributionPointId) throws ServerArchipelException {
        return pdBagTag.moveBagTags(fromCustomerId, toDistributionPointId);
    }

    public List<DTOBagTag> getAllForBagTagStatusControl(SelectionCriteria sc) throws ServerArchipelException {
        return pdBagTag.getAllForBagTagStatusControl(sc);
    }

    public PersistentObject getBagTagDetail(long bagTagId) throws ServerArchipelException {
        return pdBagTag.getBagTagDetail(bagTagId);

    }

    public List<DTOBagTag> getCollectionForPrint(SelectionCriteria sc) throws ServerArchipelException {
        return pdBagTag.getCollectionForPrint(sc);
    }

    public int getBundleSize(long customerID, long productID, long sizeID,
            long finMethID) throws ServerArchipelException {
        return pdProductListPerCustomer.getBundleSize(customerID, productID, sizeID, finMethID);
    }

    public List<BagTag> getBagTagsForRouteControls(List<RouteControl> routes, String minPlantDep, String maxPlantDep) throws ServerArchipelException {
        return pdPackingNote.getBagTagsForRouteControls(routes, minPlantDep, maxPlantDep);
    }

    public List<BagTag> getBagTagsForPackingNotes(List packingNoteIDs, boolean fromGeneration) throws ServerArchipelException {
        return pdPackingNote.getBagTagsForPackingNotes(packingNoteIDs, fromGeneration);
    }

    public DTOBagTag getLastBagTagForPrint(SelectionCriteria sc) throws ServerArchipelException {
        return pdBagTag.getLastBagTagForPrint(sc);
    }
    
    /**
     * Returns -1 if the corrected note or ticket is already invoiced, -2 if it already has a
     * correction, and 0 otherwise. The invoiced check runs first, so an invoiced and already
     * corrected item gives -1.
     */
    public int verifyCorrectedTicket(long correctionTicketId, long correctedTicketId, boolean isCorrectionForDeliveryNote) throws ServerArchipelException {
        // The flag picks which invoiced check applies: packing note or weighing ticket. The
        // already-corrected check below always goes through the weighing ticket store and gets the
        // same flag.
        boolean isInvoiced = isCorrectionForDeliveryNote
                ? pdPackingNote.isNoteInvoiced(correctedTicketId)
                : pdWeighingTicket.isTicketInvoiced(correctedTicketId);
        if (isInvoiced) {
            return -1;
        }
        boolean isAlreadyCorrected = pdWeighingTicket.isTicketAlreadyCorrected(correctedTicketId, correctionTicketId, isCorrectionForDeliveryNote);
        if (isAlreadyCorrected) {
            return -2;
        }
        return 0;

    }

    /**
     * Same codes as verifyCorrectedTicket, but both checks go through the packing note store.
     */
    public int verifyCorrectedNote(long correctionNoteId, long correctedNoteId) throws ServerArchipelException {
        boolean isInvoiced = pdPackingNote.isNoteInvoiced(correctedNoteId);
        if (isInvoiced) {
            return -1;
        }
        boolean isAlreadyCorrected = pdPackingNote.isNoteAlreadyCorrected(correctedNoteId, correctionNoteId);
        if (isAlreadyCorrected) {
            return -2;
        }
        return 0;

    }

    public List<Long> getAllStatusesNotIncluded(SelectionCriteria sc) throws ServerArchipelException {
        return pdStatus.getAllStatusesNotIncluded(sc);
    }

    public List<DeliveryVariations> getAllDeliveryVariationssLoadOpt(SelectionCriteria sc, boolean bIntcalculateAvgQty, boolean filterPNnull, boolean filterProcessed) throws ServerArchipelException {
        return pdDeliveryVariations.getAllDeliveryVariationssLoadOpt(sc, bIntcalculateAvgQty, filterPNnull, filterProcessed);
    }

    /**
     * The delivery date is passed in as a long, and the deadline timestamp from the store is
     * returned as a long.
     */
    public long getOrderDeadLine(long plantID, long ldeliveryDate) throws ServerArchipelException {
        Date deliveryDate = ABSDateUtils.fromLongToDate(ldeliveryDate);
        return ABSDateUtils.fromTimestampToLong(pdOrderDeadLine.getOrderDeadLine(plantID, deliveryDate));
    }

    public RouteStop getRouteForCustomerAndDistributionPoint(long lDeliveryDate, long customerID, long deliveryPointID) throws ServerArchipelException {
        DeliverySchemeProcedures deliverySchemesProcedures = Main.getBean(DeliverySchemeProcedures.class);
        Date deliveryDate = ABSDateUtils.fromLongToDate(lDeliveryDate);
        return deliverySchemesProcedures.getRouteStopForCustomer(deliveryDate, customerID, deliveryPointID);
    }

    public boolean existsDeliveryStandardLinesStartDate(long customerID, long routeStopID, long drivingDayID, long newActiveDate, long prevDateActive) throws ServerArchipelException {
        return pdStandardDeliveryLine.existsDeliveryStandardLinesStartDate(customerID, routeStopID, drivingDayID, ABSDateUtils.fromLongToDate(newActiveDate), ABSDateUtils.fromLongToDate(prevDateActive));

    }

    @AbsTransactional(doCommit = true)
    public void updateAllDeliveryStandardLinesStartDate(long customerID, long routeStopID, long drivingDayID, long newActiveDate, long prevDateActive) throws ServerArchipelException {
        pdStandardDeliveryLine.updateAllDeliveryStandardLinesStartDate(customerID, routeStopID, drivingDayID, ABSDateUtils.fromLongToDate(newActiveDate), ABSDateUtils.fromLongToDate(prevDateActive));
    }

    public List<RouteControl> getRouteControlForBagTransferStatusControl(SelectionCriteria conditions) throws ServerArchipelException {
        // -1 for both day offsets is passed straight to the store; the two-argument overload
        // always sends those values.
        return getRouteControlForBagTransferStatusControl(conditions, -1, -1);
    }

    public List<RouteControl> getRouteControlForBagTransferStatusControl(SelectionCriteria conditions, int daysBefore, int daysAfter) throws ServerArchipelException {
        return pdRouteControl.getRouteControlForBagTransferStatusControl(conditions, daysBefore, daysAfter);
    }

    @AbsTransactional(doCommit = true)
    public List<ConsignmentNote> confirmBagTagTransfer(BagTagScanInfo bagTagInfo) throws ServerArchipelException {
        List<ConsignmentNote> consNote = null;
        PackingNote pn = null;
        // The packing note is processed here only when a packing note ID is set and the
        // workstation's delivery-note print-and-processing setting is 1 or 2. In every other case
        // only the bag tag scan below is recorded.
        if (bagTagInfo.getPackingNoteID() > 0 && ((getSession().getWorkstation().getDelNotePrintAndProcessing() == 1)
                || (getSession().getWorkstation().getDelNotePrintAndProcessing() == 2))) {
            pn = new PackingNote(bagTagInfo.getPackingNoteID());
            pdPackingNote.loadPackingNoteStatus(pn);
            // Only notes with status code 10 or 20 are processed; notes in any other status are
            // left as they are.
            if (pn.getStatus().getCode().equals("10") || pn.getStatus().getCode().equals("20")) {
                pn = deliveryService.processDeliveryNote(null, pn, getSession().getCurrentBusinessUnit().getPlant(), false, false);
                //Generate consignment note only when there aren't other, not completed packing notes on day
                if (pn.getCustomer().getConsignmentNoteLevel() > 0 && !pdPackingNote.existOtherPNNotCompleted(pn.getID(), null, null)) {
                    // Returns null whenever no consignment note is generated, so callers must
                    // handle null.
                    consNote = deliveryService.generateConsignmentNoteForCustomer(
                            null, pn.getDeliveryDate(), pn.getCustomer(), null, null, -1L, -1L, null, null, null, true, null, null);
                }
            }
        }
        
        // The bag tag scan is recorded in every case, after any note processing, within the same
        // committing transaction.
        pdBagTag.processScanConfirmBagTag(bagTagInfo);
        return consNote;

    }

    @AbsTransactional(doCommit = true)
    public void approveScrutiny(DistributionPoint dp, long deliveryDate, boolean onlyWithReference, String reference) throws ServerArchipelException {
        pdDeliveryVariations.approveScrutiny(dp, ABSDateUtils.fromLongToDate(deliveryDate), onlyWithReference, reference);
    }

    /**
     * Returns -999 when no running total ever goes negative on a date; otherwise returns that date
     * as a long. The new or edited entry is merged with the stored RQA and delivery-variation
     * entries for the same point, product, size and finishing method, sorted by date, and summed
     * in order.
     */
    public long checkCirculatingInvLimit(long distributionPointID, long productID, long sizeDefinitionID,
            long finishingMethodID, int qty, long lAdjustmentDate, long lDeliveryDate, boolean isRQA, DTONumber typeOfActionDTO, int typeOfFieldChecked, Boolean sampleItem)
            throws ServerArchipelException {
        Date adjustmentDate = ABSDateUtils.fromLongToDate(lAdjustmentDate);
        Date deliveryDate = ABSDateUtils.fromLongToDate(lDeliveryDate);
        boolean qtyNegativeForPreviousDate = false;
        long wrongDateToReturn = -999;
        List<DeliveryVariations> deliveryVars = pdDeliveryVariations.getFutureAdjustments(distributionPointID, productID, sizeDefinitionID,
                finishingMethodID, typeOfFieldChecked);
        List rqaList = pdRentalQuantityAdjustment.getCircInventoryPerProductDip(distributionPointID, productID,
                sizeDefinitionID, finishingMethodID, null, typeOfFieldChecked);
        List circInv = new ArrayList();
        //a list of both RQA items and DV items that are existing in the DB
        circInv.addAll(rqaList);
        circInv.addAll(deliveryVars);
        //replace values for the previous existing rqa
        if (typeOfActionDTO != null && typeOfActionDTO.getNumber() == 2 && !rqaList.isEmpty()) {
            Iterator it = circInv.iterator();
            Object rqaCRT;
            for (;it.hasNext();) {
                rqaCRT = it.next();
                if (rqaCRT instanceof RentalQuantityAdjustment) {
                    if (((RentalQuantityAdjustment)rqaCRT).getID() == typeOfActionDTO.getID()) {
                        ((RentalQuantityAdjustment)rqaCRT).setQuantity(qty);
                        ((RentalQuantityAdjustment)rqaCRT).setAdjustmentDate(adjustmentDate);
                    }                    
                }
            }
        } else if (isRQA) {
            //circInv is just initialised for the respective rqa when creating a new one
            RentalQuantityAdjustment rqa = new RentalQuantityAdjustment();
            rqa.setAdjustmentDate(adjustmentDate);
            rqa.setQuantity(qty);
            rqa.setSampleItem(sampleItem);
            circInv.add(rqa);
            
        } else {
            //circInv is just initialised for the dv when either a new dv or adding extra to existing are being created
            DeliveryVariations dv = new DeliveryVariations();
            dv.setChargeStartDate(adjustmentDate);
            dv.setDeliveryDate(deliveryDate);
            dv.setReasonCode(new ReasonCode());
            // A null sampleItem counts as not a sample issue, so a new variation never goes to the
            // free total without an explicit true.
            dv.getReasonCode().setSampleIssue(sampleItem != null && sampleItem);
            dv.setAmount(qty);
            circInv.add(dv);
        }
        // Sort in ascending order based on the date.
        Collections.sort(circInv, new MyCircInvDateComparator());

        // when new RQA -> adjustmentDate
        // when new DV -> deliveryDate
        long sumAmount = 0;
        long sumAmountFree = 0;
        Date date = null;
        Date previousDate = null;
        Iterator it = circInv.iterator();
        int circQty = 0;
        int circQtyFree = 0;

        // The loop stops at the first flagged date, so only the earliest negative date at or after
        // the checked date is returned.
        while (it.hasNext() && qtyNegativeForPreviousDate == false) {
            Object obj = it.next();
            circQty = 0;
            circQtyFree = 0;
            if (obj instanceof RentalQuantityAdjustment) {
                RentalQuantityAdjustment rqa = (RentalQuantityAdjustment) obj;
                date = rqa.getAdjustmentDate();
                if (!rqa.isSampleItem()) {
                    circQty = rqa.getQuantity();
                } else {
                    circQtyFree = rqa.getQuantity();
                }
            } else {
                DeliveryVariations dv = (DeliveryVariations) obj;
                date = dv.getChargeStartDate() != null ? dv.getChargeStartDate() : dv.getDeliveryDate();
                // A sample-issue variation counts as free only when the caller passes a sampleItem
                // value. With a null sampleItem, sample variations add to the charged total.
                if (dv.getReasonCode() != null && dv.getReasonCode().isSampleIssue() && sampleItem != null) {
                    if (dv.getReasonCode() != null && dv.getReasonCode().isSampleIssue()) {
                        circQtyFree = dv.getAmount();
                    }
                } else {
                    circQty = dv.getAmount();
                }
            }
            //set flag if previous date qty < 0
            qtyNegativeForPreviousDate = (sumAmount < 0) && (previousDate != null) && (ABSDateUtils.compareSQLDates(previousDate, date) != 0);
            // The combined free plus charged total is checked the same way. The free total alone
            // is never checked.
            qtyNegativeForPreviousDate = qtyNegativeForPreviousDate || (sumAmountFree + sumAmount < 0) && (previousDate != null) && (ABSDateUtils.compareSQLDates(previousDate, date) != 0);
            if (!qtyNegativeForPreviousDate) {
                //to check for same day a qty increase and a qty decrease, but previous qty do not go below 0
                previousDate = (ABSDateUtils.compareSQLDates(isRQA?adjustmentDate:deliveryDate, date) <= 0) ? date : null;
                sumAmount += circQty;
                sumAmountFree += circQtyFree;
                //to check negative qty for the previous date
                qtyNegativeForPreviousDate = (previousDate != null) && (sumAmount < 0);
                qtyNegativeForPreviousDate = qtyNegativeForPreviousDate || (previousDate != null) && (sumAmountFree + sumAmount < 0);
            }
        }
        //set date -> qty has been checked for the previous date and it went below 0
        if (qtyNegativeForPreviousDate && previousDate != null) {
            wrongDateToReturn = ABSDateUtils.fromDateToLong(previousDate);
        }
        
        return wrongDateToReturn;
    }

    public long processScrutiny(long[] stopIds, long plantProcessId, long dialogId, boolean fromProcess) throws ServerArchipelException{       
        return pdPlantProcess.processScrutiny(stopIds, plantProcessId, dialogId, fromProcess);
    }

    @AbsTransactional(doCommit = true)
    public void addDeliveryVariationsToExistingPackingNote(CallbackObject pl, List dvList, long customerNumber, long workstationID) throws ServerArchipelException {
        // endProcess in the finally block closes the progress listener even if a delivery
        // variation fails partway through the list.
        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
        try {
            proxyPL.startProcess();
            ABSResourceBundle resDV = ABSResourceBundle.getBundle("DeliveryVariations_Res", getSession().getLocale());
            long absLogProcessJobID = -1;
            int settingLogDestination = -1;
            ScheduledProcessLogFile logProcessing = null;
            settingLogDestination = ScheduledProcessLogFile.getSettingLogDestination(getSession().getCurrentBusinessUnit().getPlant());

            LogProcessJob logProcessJob = Main.getBean(LogProcessJob.class);
            ContextAbsLogProcessJobCreation contextAbsLogprocess = new ContextAbsLogProcessJobCreation("AddDeliveryVariationsToExistingPackingNote");
            contextAbsLogprocess.setWorkstationID(workstationID);
            AbsLogProcessJob absLogProcessJob = logProcessJob.createAbsLogProcessJobObject(contextAbsLogprocess);
            if (absLogProcessJob != null) {
                absLogProcessJobID = absLogProcessJob.getID();
            }
            // If the log file cannot be created, the error is only logged and processing goes on
            // with a null log file, which is then passed to showMessage.
            try {
                logProcessing = new ScheduledProcessLogFile("AddDeliveryVariationsToExistingPN", "", null, 0, absLogProcessJobID, settingLogDestination, null);
            } catch (ServerArchipelException e) {
                ExceptionHandlerServer.handleWithLogOnly(e, "");
            }

            // dvList holds delivery-variation IDs as Long, not objects; each one is loaded below.
            proxyPL.setNoOfUnitsBar(dvList.size());
            Iterator it = dvList.iterator();
            while (it.hasNext()) {
                DeliveryVariations dv = new DeliveryVariations(((Long) it.next()).longValue());
                pdDeliveryVariations.load(dv);
                long noteNumber = 0;
                String message = "";

                long customerID = pdDistributionPoint.getCustomerOfDistributionPoint(dv.getDistributionPoint().getID());
                BusinessUnit processingBU = pdProduct.getProcessBusinessUnit(customerID, dv.getProduct().getID());
                // With the internal calculation module on, the internal processing business unit
                // also narrows the search for a packing note; without it, 0 is passed.
                boolean hasInternalCalc = systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC);
                long internalBUID = 0;
                if (hasInternalCalc) {
                    BusinessUnit internalProcessingBU = pdProduct.getInternalProcessingBusinessUnitForProduct(processingBU.getID(), customerID, dv.getProduct().getID());
                    internalBUID = internalProcessingBU.getID();
                }                
                // A variation without an active standard delivery line is marked not to be added
                // to an existing note and stored, so it is not picked up for adding again.
                if (!pdStandardDeliveryLine.checkActiveSDLForPNGeneration(customerID,
                        dv.getProduct().getID(), dv.getSizeDefinition().getID(),
                        dv.getFinishingMethod().getID(), dv.getDistributionPoint().getID(), dv.getDeliveryDate())) {
                    dv.setAddToExistingPN(false);
                    pdDeliveryVariations.store(dv);
                    message = getResourceBundle().getString("msgNotAdded");
                } else {
                    long pnID = pdDeliveryVariations.getPNForAddToExisting(dv.getDistributionPoint().getID(), processingBU.getID(), internalBUID, dv.getDeliveryDate());
                    // A packing note ID of 0 means no matching note was found. The variation is
                    // unmarked and stored the same way.
                    if (pnID == 0) {
                        dv.setAddToExistingPN(false);
                        pdDeliveryVariations.store(dv);
                        message = resDV.getString("msgNoPackingNoteFound");
                    } else {
                        PackingNote pn = new PackingNote(pnID);
                        pdPackingNote.load(pn);
                        // All lines are loaded onto the note before the generator adds the
                        // variation, so the generator works from the note's full set of lines.
                        List pnlLines = pdPackingNoteLine.loadAll(pn.getID());
                        pn.setAllPackingNoteLines(pnlLines);
                        List dvToAdd = new ArrayList();
                        dvToAdd.add(dv.getID());
                        Main.getBean(PackingNoteGenerator.class).addToDeliveryNote(pn, dvToAdd, true, false);
                        noteNumber = pn.getNoteNumber();
                        message = resDV.getString("msgNoteNumber") + " - " + noteNumber;
                    }
                }
                // One message line per variation, fields separated by "/". The reference part is
                // empty when the variation has no reference, so two slashes appear next to each
                // other.
                deliveryService.showMessage(proxyPL, logProcessing, resDV.getString("msgCustomerNumber") + " - " + customerNumber + "/"
                        + resDV.getString("msgProductCode") + " - " + dv.getProduct().getCode() + "/" + resDV.getString("msgSizeDefinition") + " - "
                        + dv.getSizeDefinition().getCode() + "/" + resDV.getString("msgDeliveryDate1") + " - " + dv.getDeliveryDate()
                        + "/" + (dv.getReference() != null ? (resDV.getString("msgReference") + " - " + dv.getReference()) : "") + "/" + message + "\r\n");

                proxyPL.incrementBar();
            }
        } finally {
            proxyPL.endProcess(getSession());
        }
    }
    
    public String findNotDeliveredDepartmentsOnDay(long dayNo, long customerID, long deliveryPointID) throws ServerArchipelException {
        return pdDepartment.findNotDeliveredDepartmentsOnDay(dayNo, customerID, deliveryPointID);
    }
}
