/*
 * Turns the confirmed reject counts of laundry-bag contents for one plant into packing-note
 * corrections, optional negative weighing tickets, processed statuses and notification emails, as
 * a scheduled process. processLaundryBags runs first the no-delivery pass and then the charged and
 * free-of-charge pass. The no-delivery pass writes one new packing note per bag group with
 * negative delivered amounts and hands it to DeliveryService. The charged pass reuses or creates
 * packing notes for the next delivery date and adds the reject counts to their lines. Both passes
 * fill three shared sets: processed bag IDs, touched deliveries and newly created notes.
 * Afterwards each touched delivery gets a weighing correction when it has a receive weight, is
 * marked processed and may trigger an email, and the log reports the counts.
 */
package obvatia.bl.bag;

import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.AbsLogProcessJobPart;
import obvatia.bl.applicationaccess.EmailSetting;
import obvatia.bl.applicationaccess.LogProcessJob;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.DeliveryService;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.PackingNoteLineNonConf;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.delivery.Status;
import obvatia.bl.delivery.WeighingTicket;
import obvatia.bl.delivery.WeighingTicketLine;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.message.Message;
import obvatia.bl.message.MessageEmail;
import obvatia.bl.plant.Plant;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.WeighingCategory;
import obvatia.bl.scan.IScheduledProcessProcessor;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.applicationaccess.PDEmailSetting;
import obvatia.dal.applicationaccess.PDSysUserProfile;
import obvatia.dal.bag.PDLaundryBagDelContConfirmCount;
import obvatia.dal.bag.PDLaundryBagDelivery;
import obvatia.dal.bag.PDLaundryBagMessage;
import obvatia.dal.billing.PDStop;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.customer.PDTransportArticle;
import obvatia.dal.customer.PDWEBUser;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.delivery.PDPackingNoteLine;
import obvatia.dal.delivery.PDPackingNoteLineNonConf;
import obvatia.dal.delivery.PDWeighingTicket;
import obvatia.dal.delivery.PDWeighingTicketLine;
import obvatia.dal.garment.PDReasonCode;
import obvatia.dal.message.PDMessage;
import obvatia.dal.message.PDMessageEmail;
import obvatia.dal.plant.PDPlantDepartment;
import obvatia.dal.price.PDCustomerWashPrice;
import obvatia.dal.product.PDWeighingCategory;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSResourceBundle;

import java.io.Serializable;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class ProcessLaundryBag implements MethodObject, IScheduledProcessProcessor {
    /**
     * The class keeps no run data in fields. Everything a run gathers travels in the sets that
     * processLaundryBags creates and passes down. These fields are the data-access objects and
     * services that the steps read from and write through.
     */
    private PDPackingNote pdPackingNote;
    private PDPackingNoteLine pdPackingNoteLine;
    private PDTransportArticle pdTransportArticle;
    private PDPackingNoteLineNonConf pdPackingNoteLineNonConf;
    private PDLaundryBagDelContConfirmCount pdLaundryBagDelContConfirmCount;
    private AppServerCache appServerCache;
    private PDPlantDepartment pdPlantDepartment;
    private PDReasonCode pdReasonCode;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
    private PDWeighingTicket pdWeighingTicket;
    private PDWeighingTicketLine pdWeighingTicketLine;
    private PDProductListPerCustomer pdProductListPerCustomer;
    private PDCustomerWashPrice pdCustomerWashPrice;
    private PDStop pdStop;
    private PDLaundryBagDelivery pdLaundryBagDelivery;
    private PDMessage pdMessage;
    private PDEmailSetting pdEmailSetting;
    private PDMessageEmail pdMessageEmail;
    private PDLaundryBagMessage pdLaundryBagMessage;
    private PDWeighingCategory pdWeighingCategory;
    private PDSysUserProfile pdSysUserProfile;
    private PDWEBUser pdwebUser;
    private DeliveryService deliveryService;


    /**
     * No plant-process settings are checked here; the scheduler is always told the settings are
     * valid.
     */
    @Override
    public boolean validateSettings(PlantProcess plantProcess, ScheduledProcessLogFile scheduledProcessLogFile)
            throws ServerArchipelException {
        return true;
    }

    /**
     * Scheduler entry point. It loads the ProcessLaundryBag_Res bundle that supplies every log
     * text, writes the title line, and passes the same bundle, log and plant process to
     * processLaundryBags.
     */
    @Override
    public void execute(PlantProcess plantProcess,
                        ScheduledProcessLogFile processingLog) throws ServerArchipelException {

        ABSResourceBundle res = ABSResourceBundle.getBundle("ProcessLaundryBag_Res");
        processingLog.addMessageLinePlusNewLine(res.getString("msgProcessTitle"));

        processLaundryBags(res, processingLog, plantProcess);

    }

    /**
     * With REQUIRES_NEW and doCommit, both passes and the follow-up loop run in one fresh
     * transaction of their own, apart from any transaction of the caller. Order matters: the
     * no-delivery counts are handled before the charged ones, and deliveries are finished only
     * after both passes have filled the shared sets.
     */
    @AbsTransactional(propagation = AbsPropagation.REQUIRES_NEW, doCommit = true)
    public void processLaundryBags(ABSResourceBundle res, ScheduledProcessLogFile processingLog, PlantProcess plantProcess) throws ServerArchipelException {
        // Both passes add bag IDs to this set. Because it is a set, a bag that appears in several
        // groups or in both passes is counted once in the final log line.
        Set<Long> proccessedBagIDList = new HashSet<>(); //list for the counter
        // Deliveries touched by either pass. The loop below works through this set once, after
        // both passes have finished.
        Set<LaundryBagDelivery> laundryBagDeliveries = new HashSet<>(); //list for processed and updatedBags

        // Only notes built by createPackingNote are added here. Existing notes that a run merely
        // updates are therefore not counted as created tickets.
        Set<PackingNote> createdPackingNotes = new HashSet<>(); // Created Packing note in current execution of scheduled process;

        // The flag true fetches the counts handled as no delivery, limited to the plant of this
        // scheduled process. An empty list skips the pass entirely.
        List<LaundryBagDelContConfirmCount> laundryBagDelCountNoDeliveryList = pdLaundryBagDelContConfirmCount.getLaundryBadDelCountForProcesing(plantProcess.getPlant().getID(), true);
        if (!laundryBagDelCountNoDeliveryList.isEmpty()) {
            processNoDeliveryList(res, processingLog, laundryBagDelCountNoDeliveryList, proccessedBagIDList,
                    laundryBagDeliveries, plantProcess.getPlant(), createdPackingNotes);
        }

        // The second fetch, with false, feeds the charged and free-of-charge pass. That pass adds
        // to the same three sets that the no-delivery pass already filled.
        List<LaundryBagDelContConfirmCount> laundryBagDelCountChargedList = pdLaundryBagDelContConfirmCount.getLaundryBadDelCountForProcesing(plantProcess.getPlant().getID(), false);
        if (!laundryBagDelCountChargedList.isEmpty()) {
            processChargedAndFreeOfChargeDeliveryList(res, processingLog, laundryBagDelCountChargedList, plantProcess,
                    proccessedBagIDList, laundryBagDeliveries, createdPackingNotes);
        }

        Set<Long> weighingTicketIDList = new HashSet<>();
        // Follow-up for each touched delivery. A weighing correction is made only when the receive
        // weight is set and above zero; a null or 0 weight gives none. The processed status, its
        // log line and the optional email follow.
        for (LaundryBagDelivery lbd : laundryBagDeliveries) {
            if (lbd.getReceiveWeight() != null && lbd.getReceiveWeight() > 0) {
                createWeighingCorrection(plantProcess.getPlant(), lbd, weighingTicketIDList);
            }
            // The bag is read before updateLaundryBag reloads the delivery through loadInfo, and
            // it is set back afterwards. This way the email step reads the business unit from this
            // same bag object.
            LaundryBag lb = lbd.getLaundryBag();
            updateLaundryBag(res, processingLog, lbd, lb.getIdCode());
            lbd.setLaundryBag(lb);
            emailRejectBagsProcessed(lbd, plantProcess);
        }

        // Tickets created are the new packing notes plus the new weighing tickets. For example, 3
        // created notes and 2 weighing tickets log 5. Notes that were only updated add nothing.
        processingLog.addMessageLinePlusNewLine(MessageFormat.format(res.getString("msgNumberOfTicketsCreated"), String.valueOf(createdPackingNotes.size() + weighingTicketIDList.size())));
        // Logs the number of distinct bag IDs gathered by both passes.
        processingLog.addMessageLinePlusNewLine(MessageFormat.format(res.getString("msgNumberOfRejectBagsProcessed"), String.valueOf(proccessedBagIDList.size())));
    }


    /**
     * Opens a log-job part titled with the process title under the plant process's log job. It
     * runs in its own committed transaction, so the part is stored independently of the processing
     * run.
     */
    @AbsTransactional(propagation = AbsPropagation.REQUIRES_NEW, doCommit = true)
    public AbsLogProcessJobPart createAbsLogJobPart(PlantProcess plantProcess, ABSResourceBundle res, LogProcessJob logProcessJob) {
        return logProcessJob.createAbsLogProcessJobAndPart(null, res.getString("msgProcessTitle"),
                plantProcess.getAbsLogProcessJob());
    }


    /**
     * Groups the counts by bag, process BU, invoice BU, distribution point, entry date and plant
     * department; a null department is kept as a key element. Each group gets its own new packing
     * note, one line per product and a DeliveryService call. Because the bag ID is in the key, all
     * entries of a group belong to one bag.
     */
    public void processNoDeliveryList(ABSResourceBundle res, ScheduledProcessLogFile processingLog, List<LaundryBagDelContConfirmCount> laundryBagDelCountList,
                                      Set<Long> proccessedBagIDList, Set<LaundryBagDelivery> laundryBagDeliveries, Plant plant, Set<PackingNote> createdPackingNotes) throws ServerArchipelException {
        List<List<LaundryBagDelContConfirmCount>> groupedLaundryBagDelContCofirmCounts =
                laundryBagDelCountList.stream().collect(Collectors.groupingBy(l -> Arrays.asList(
                        l.getLaundryBagDeliveryContents().getLaundryBagDelivery().getLaundryBag().getID(),
                        l.getLaundryBagDeliveryContents().getLaundryBagDelivery().getLaundryBag().getBusinessUnit().getID(),
                        l.getLaundryBagDeliveryContents().getLaundryBagDelivery().getLaundryBag().getCustomerActivityInvoiceBU().getID(),
                        l.getLaundryBagDeliveryContents().getLaundryBagDelivery().getDistributionPoint().getID(),
                        l.getLaundryBagDeliveryContents().getLaundryBagDelivery().getEntryDate(),
                        l.getPlantDepartment() != null ? l.getPlantDepartment().getID() : null))).values().
                        stream().toList();

        for (List<LaundryBagDelContConfirmCount> groupedListPerDistributionPoint : groupedLaundryBagDelContCofirmCounts) {
            // The first entry's delivery stands for the whole group. Through the key it shares the
            // bag, BUs, distribution point and entry date with every other entry.
            LaundryBagDelivery lbd = groupedListPerDistributionPoint.get(0).getLaundryBagDeliveryContents().getLaundryBagDelivery();

            // One timestamp per group, so all lines of this note carry the same creation and
            // change time.
            Timestamp curentTs = Timestamp.valueOf(LocalDateTime.now());

            // Adding only the first entry's bag covers the whole group, because the bag ID is part
            // of the key.
            proccessedBagIDList.add(groupedListPerDistributionPoint.get(0).getLaundryBagDeliveryContents().getLaundryBagDelivery().getLaundryBag().getID());
            // The note's plant department is the department of the workstation on the delivery
            // when that department belongs to the plant of the bag's business unit. With no
            // workstation department, or one from another plant, the plant's first department is
            // used instead.
            PlantDepartment workstationPlantDepartment = lbd.getWorkstation().getPlantDepartment();
            PlantDepartment plantDepartmentOfPN;
            if (workstationPlantDepartment != null &&
                    pdPlantDepartment.plantDepartmentBelongsToPlant(workstationPlantDepartment.getID(), lbd.getLaundryBag().getBusinessUnit().getPlant().getID())) {
                plantDepartmentOfPN = workstationPlantDepartment;
            } else {
                plantDepartmentOfPN = pdPlantDepartment.getFirstPlantDepartment(lbd.getLaundryBag().getBusinessUnit().getPlant().getID());
            }
            // actionNoDelivery true takes both dates from the confirm timestamp and sets no
            // free-of-charge reason. The note is always new here and is never looked up.
            PackingNote pn = createPackingNote(lbd, true, null,
                    plantDepartmentOfPN, createdPackingNotes);

            // Lines and their non-conformity records must exist before the note is handed to
            // DeliveryService below.
            createPNLPerProductForNoDelivery(groupedListPerDistributionPoint, lbd, curentTs, pn);

            processingLog.addMessageLinePlusNewLine(MessageFormat.format(res.getString("msgCreatedCorrectionTicked"), String.valueOf(pn.getNoteNumber())));

            laundryBagDeliveries.add(lbd);
            // The note goes to DeliveryService only after its delivery is recorded in the shared
            // set and all its negative lines are written.
            deliveryService.processDeliveryNote(null, pn, plant, true, false);


        }
    }

    /**
     * Splits one bag group by product, size and finishing method. Each triple gets one new line
     * and its non-conformity record. For example, 4 entries spread over 2 products give 2 lines.
     */
    private void createPNLPerProductForNoDelivery(List<LaundryBagDelContConfirmCount> groupedListPerDistributionPoint,
                                                  LaundryBagDelivery lbd, Timestamp curentTs, PackingNote pn) throws ServerArchipelException {
        List<List<LaundryBagDelContConfirmCount>> groupedByProduct = groupedListPerDistributionPoint.stream().
                collect(Collectors.groupingBy(l -> Arrays.asList(l.getLaundryBagDeliveryContents().getProduct().getID(),
                        l.getLaundryBagDeliveryContents().getSizeDefinition().getID(),
                        l.getLaundryBagDeliveryContents().getFinishingMethod().getID()))).values().stream().toList();

        for (List<LaundryBagDelContConfirmCount> lbdccPerProduct : groupedByProduct) {
            PackingNoteLine pnl = createPackingNoteLineForNoDelivery(lbdccPerProduct, lbd, curentTs, pn);
            createOrUpdatePackingNoteLineNonConf(lbdccPerProduct, lbd, pnl);
        }
    }


    /**
     * The weighing category for the customer on the confirm date decides whether a correction is
     * made. If none is found, no ticket is written and nothing is counted. Otherwise a soil ticket
     * with one negative line is created, and its ID joins the count for the log.
     */
    private void createWeighingCorrection(Plant plant, LaundryBagDelivery lbd, Set<Long> weighingTicketIDList) throws ServerArchipelException {
        WeighingCategory wc = pdWeighingCategory.getWeighingCategoryForRejectBagst(lbd.getDepartment().getCustomer().getID(), new Date(lbd.getConfirmTimestamp().getTime()));
        if (wc != null) {
            WeighingTicket weighingTicket = createWeighingTicket(lbd);
            createWeighingTicketLine(lbd, weighingTicket, wc, plant);
            weighingTicketIDList.add(weighingTicket.getID());
        }
    }

    /**
     * Within one packing-note line, the entries are split by reject reason and their reject counts
     * are summed. The record is looked up by the line ID alone. When none exists, it is created
     * with the group's reason, the summed count, the confirm user and the current time. Otherwise
     * the sum is added to the stored quantity, for example 4 stored plus 2 and 3 gives 9.
     */
    private void createOrUpdatePackingNoteLineNonConf(List<LaundryBagDelContConfirmCount> groupedList, LaundryBagDelivery lbd, PackingNoteLine pnl) throws ServerArchipelException {
        List<List<LaundryBagDelContConfirmCount>> groupedByRejectReasonList = groupedList.stream().collect(Collectors.groupingBy(lbdcc -> lbdcc.getRejectReason().getID())).values().stream().toList();
        for (List<LaundryBagDelContConfirmCount> lbdccList : groupedByRejectReasonList) {
            PackingNoteLineNonConf packingNoteLineNonConf = pdPackingNoteLineNonConf.getPackingNoteLineNonConf(pnl.getID());
            if (packingNoteLineNonConf == null) {
                packingNoteLineNonConf = new PackingNoteLineNonConf(pnl.getID());
                packingNoteLineNonConf.setRejectReason(lbdccList.get(0).getRejectReason());
                packingNoteLineNonConf.setQuantity(lbdccList.stream().mapToInt(LaundryBagDelContConfirmCount::getRejectCount).sum());
                packingNoteLineNonConf.setSystemUserID(lbd.getConfirmSystemUser().getID());
                packingNoteLineNonConf.setTimestamp(Timestamp.valueOf(LocalDateTime.now()));
                pdPackingNoteLineNonConf.create(packingNoteLineNonConf);
            } else {
                packingNoteLineNonConf.setQuantity(packingNoteLineNonConf.getQuantity() +
                        lbdccList.stream().mapToInt(LaundryBagDelContConfirmCount::getRejectCount).sum());
                pdPackingNoteLineNonConf.store(packingNoteLineNonConf);
            }

            // Each count entry is reloaded and linked to the line it was booked on; store writes
            // that link.
            for (LaundryBagDelContConfirmCount lbdcc : lbdccList) {
                pdLaundryBagDelContConfirmCount.loadInfo(lbdcc);
                lbdcc.setPackingNoteLine(pnl);
                pdLaundryBagDelContConfirmCount.store(lbdcc);
            }
        }
    }

    /**
     * Builds a new correction line whose delivered amount is the negated sum of the reject counts.
     * Entries with 2 and 3 rejects give -5.
     */
    private PackingNoteLine createPackingNoteLineForNoDelivery(List<LaundryBagDelContConfirmCount> groupedList, LaundryBagDelivery lbd,
                                                               Timestamp curentTs, PackingNote pn) throws ServerArchipelException {
        PackingNoteLine pnl = new PackingNoteLine();
        pnl.setPackingNote(pn);
        LaundryBagDeliveryContents lbdc = groupedList.get(0).getLaundryBagDeliveryContents();
        pnl.setProduct(lbdc.getProduct());
        pnl.setSizeDefinition(lbdc.getSizeDefinition());
        pnl.setFinishingMethod(lbdc.getFinishingMethod());
        pnl.setPutUpType(1);
        pnl.setDeliveredAmount(groupedList.stream().mapToInt(LaundryBagDelContConfirmCount::getRejectCount).sum() * -1);
        // Customer product settings are read as of today, not as of the confirm date. They supply
        // the custom code and description and feed the COG quantity. setDeliveredCogQty must run
        // after the delivered amount is set, because it copies that amount.
        ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomerLoadInfo(Date.valueOf(LocalDate.now()),
                lbdc.getLaundryBagDelivery().getDepartment().getCustomer().getID(), lbdc.getProduct().getID(),
                lbdc.getSizeDefinition().getID(), lbdc.getFinishingMethod().getID());
        pnl.setCustomCode(plpc.getCustomCode());
        pnl.setCustomDesc(plpc.getCustomDescription());
        setDeliveredCogQty(pnl, lbdc, plpc);
        // Origin 3 here matches the origin that setPackingNoteFields gives no-delivery notes.
        pnl.setOrigin(3);
        pnl.setTimestamp(curentTs);
        pnl.setCreationTimestamp(curentTs);
        pnl.setSystemUserID(lbd.getConfirmSystemUser().getID());
        pnl.setCreationSystemUserId(lbd.getConfirmSystemUser().getID());

        pdPackingNoteLine.create(pnl);
        return pnl;
    }

    /**
     * The COG quantity equals the delivered amount only for merchandise types 1 and 2, and only
     * under one of two setting combinations. The first is billing method 4 with COG setting 3. The
     * second is billing method 3, price usage 3, COG setting 1 and a wash price that
     * isOnlyCOGWashPrice confirms. For example, a delivered -5 under the first combination gives a
     * COG quantity of -5, and any other billing method gives 0.
     */
    private void setDeliveredCogQty(PackingNoteLine pnl, LaundryBagDeliveryContents lbdc,
                                    ProductListPerCustomer plpc) throws ServerArchipelException {
        boolean isLinenOrGarment = lbdc.getProduct().getTypeOfMerchandise() == 1 || lbdc.getProduct().getTypeOfMerchandise() == 2;
        if (isLinenOrGarment && plpc.getBillingMethod() == 4 && plpc.getChargeWashesOnlyForCOG() == 3) {
            pnl.setDeliveredCogQty(pnl.getDeliveredAmount());
        } else if (isLinenOrGarment && plpc.getBillingMethod() == 3 && plpc.getPriceUsage() == 3 &&
                plpc.getChargeWashesOnlyForCOG() == 1 && pdCustomerWashPrice.isOnlyCOGWashPrice(plpc.getID(), lbdc.getProduct().getID(),
                lbdc.getSizeDefinition().getID(), lbdc.getFinishingMethod().getID())) {
            pnl.setDeliveredCogQty(pnl.getDeliveredAmount());
        } else {
            pnl.setDeliveredCogQty(0);
        }
    }


    /**
     * Fields are filled before create so the stored note is complete. Only notes made here are
     * added to the created set and counted in the log.
     */
    private PackingNote createPackingNote(LaundryBagDelivery lbd, boolean actionNoDelivery, ReasonCode serviceExceptionFOC,
                                          PlantDepartment plantDepartmentOfPN, Set<PackingNote> createdPackingNotes) throws ServerArchipelException {
        PackingNote pn = new PackingNote();
        setPackingNoteFields(lbd, actionNoDelivery, serviceExceptionFOC, pn, plantDepartmentOfPN, false);
        pdPackingNote.create(pn);
        createdPackingNotes.add(pn);
        return pn;
    }


    /**
     * Shared by new notes and by updates of existing ones. With update true the two timestamps
     * keep their stored values, while every other field here is rewritten from the delivery.
     */
    private void setPackingNoteFields(LaundryBagDelivery lbd, boolean actionNoDelivery, ReasonCode serviceExceptionFOC,
                                      PackingNote pn, PlantDepartment plantDepartmentOfPN, boolean update) throws ServerArchipelException {
        Timestamp curentTs = Timestamp.valueOf(LocalDateTime.now());
        // For no-delivery notes, the production and delivery dates are both the confirm date.
        if (actionNoDelivery) {
            pn.setProductionDate(new Date(lbd.getConfirmTimestamp().getTime()));
            pn.setDeliveryDate(new Date(lbd.getConfirmTimestamp().getTime()));
        } else {
            DeliverySchemeProcedures deliverySchemeProcedures = Main.getBean(DeliverySchemeProcedures.class);
            // The next delivery date is searched from today for the customer. If it falls on today
            // and the route's packing deadline compares greater than the current time, the search
            // is repeated from tomorrow.
            Date deliveryDate = deliverySchemeProcedures.getNextDeliveryDate(Date.valueOf(LocalDate.now()),
                    lbd.getDepartment().getCustomer().getID(), -1L, 0, false, false);
            RouteStop rs = deliverySchemeProcedures.getRouteStopForCustomer(deliveryDate, lbd.getDepartment().getCustomer().getID(),
                    lbd.getDistributionPoint().getDeliveryPoint().getID());
            if (rs != null &&
                    ABSDateUtils.compareSQLDates(deliveryDate, new Date(System.currentTimeMillis())) == 0 &&
                    ABSDateUtils.compareTimes(rs.getRoute().getPackingDeadLine(), Time.valueOf(LocalTime.now())) > 0) {
                deliveryDate = deliverySchemeProcedures.getNextDeliveryDate(Date.valueOf(LocalDate.now().plusDays(1)), lbd.getDepartment().getCustomer().getID(),
                        -1L, 0, false, false);
            }
            pn.setDeliveryDate(deliveryDate);
            // The route is set only when a route stop was found. The production date comes from
            // the route's packing day when one exists; otherwise it equals the delivery date.
            if (rs != null && rs.getRoute() != null) {
                pn.setRoute(rs.getRoute());
            }

            if (rs != null && rs.getRoute() != null && rs.getRoute().getPackingDay() != null) {
                pn.setProductionDate(calculateProductionDate((int) rs.getRoute().getPackingDay().getID(), deliveryDate));
            } else {
                pn.setProductionDate(deliveryDate);
            }
        }
        // Status type PN with code 20 for no-delivery notes and 10 otherwise, resolved in the
        // session locale.
        long statusInProgress = appServerCache.getStatusID("PN", actionNoDelivery ? "20" : "10", ServerSessionMgr.getCurrentSession().getLocale());
        pn.setStatus(new Status(statusInProgress));

        pn.setDistributionPoint(lbd.getDistributionPoint());
        // The reference is always REJECT BAG. The remark is REJECT BAG for no-delivery notes,
        // while delivery notes copy the distribution point's remark.
        pn.setRemark(actionNoDelivery ? "REJECT BAG" : lbd.getDistributionPoint().getRemarkOnPackingNote());
        pn.setReferenceNumber("REJECT BAG");
        pn.setProcessBU(lbd.getLaundryBag().getBusinessUnit());
        pn.setInvoiceBU(lbd.getLaundryBag().getCustomerActivityInvoiceBU());
        pn.setInternalProcessingBU(lbd.getLaundryBag().getCustomerActivityInternalProcessingBU());
        pn.setPlantDepartment(plantDepartmentOfPN);
        pn.setTransportArticle(pdTransportArticle.getDefaultTransportArticle());
        pn.setDeliveryPoint(lbd.getDistributionPoint().getDeliveryPoint());

        // Origin 3 or 21 matches the origin written on the lines of each pass: 3 in
        // createPackingNoteLineForNoDelivery and 21 in setPnlFields.
        pn.setSequenceNumber((byte) 1);
        pn.setOccupancy((short) 100);
        pn.setCleanReturn(false);
        pn.setOrigin(actionNoDelivery ? 3 : 21);
        // For no delivery, the original and end dates take the bag's entry date; otherwise they
        // take the delivery date set above.
        pn.setOriginalDate(actionNoDelivery ? lbd.getEntryDate() : pn.getDeliveryDate());
        pn.setEndDateForUse(actionNoDelivery ? lbd.getEntryDate() : pn.getDeliveryDate());
        // Week, day and year are derived from the delivery date, so these lines must follow the
        // date assignments.
        pn.setWeek(ABSDateUtils.getWeekNumber(pn.getDeliveryDate()));
        pn.setDayNumber(ABSDateUtils.getABSDayOfWeek(pn.getDeliveryDate()));
        pn.setYear(ABSDateUtils.getYearNumber(pn.getDeliveryDate()));

        // The free-of-charge reason is written even when null, so passing null writes null into
        // the note. When a stop exists for the customer on the delivery date, its route control,
        // that control's packing deadline, the stop and the stop number are copied. With no stop,
        // those fields keep their values.
        if (!actionNoDelivery) {
            pn.setFreeOfChargeReason(serviceExceptionFOC);
            Stop stop = pdStop.getStopForCustomerForDate(lbd.getDepartment().getCustomer().getID(), pn.getDeliveryDate(), false);
            if (stop != null) {
                pn.setRouteControl(stop.getRouteControl());
                pn.setDeadline(stop.getRouteControl().getPackingDeadline());
                pn.setStop(stop);
                pn.setStopNumber(stop.getStopNumber());
            }
        }

        // The confirming user of the delivery is written as both change user and creation user, on
        // updates as well.
        pn.setSystemUserID(lbd.getConfirmSystemUser().getID());
        pn.setCreationSystemUserID(lbd.getConfirmSystemUser().getID());
        if (!update) {
            pn.setTimestamp(curentTs);
            pn.setCreationTimestamp(curentTs);
        }
    }

    /**
     * Moves the delivery date back to the route's packing weekday, using the numbering of
     * getABSDayOfWeek. With packing day 2 and delivery day 5 the date moves 2-5 = -3 days. With
     * packing day 6 and delivery day 2 it moves 6-2-7 = -3 days, into the week before. A packing
     * day of 0 or less keeps the delivery date. If today compares greater than the result, the
     * delivery date is used after all.
     */
    private Date calculateProductionDate(int packingDay, Date deliverDate) {
        Date pnProductionDate = deliverDate;
        if (packingDay > 0) {
            int deliveryDay = ABSDateUtils.getABSDayOfWeek(pnProductionDate);
            if (packingDay < deliveryDay) {
                pnProductionDate = ABSDateUtils.getDatePlusDays(pnProductionDate, packingDay - deliveryDay);
            } else if (packingDay > deliveryDay) {
                pnProductionDate = ABSDateUtils.getDatePlusDays(pnProductionDate, packingDay - deliveryDay - 7);
            }
            if (ABSDateUtils.compareSQLDates(Date.valueOf(LocalDate.now()), pnProductionDate) > 0) {
                pnProductionDate = deliverDate;
            }
        }
        return pnProductionDate;
    }

    /**
     * For each group this pass counts the bags, finds the delivery date, and picks the target
     * notes from the actions of the reject reasons. It then adds lines and non-conformity records
     * and records the deliveries.
     */
    public void processChargedAndFreeOfChargeDeliveryList(ABSResourceBundle res, ScheduledProcessLogFile processingLog, List<LaundryBagDelContConfirmCount> laundryBagDelCountList,
                                                          PlantProcess plantProcess, Set<Long> proccessedBagIDList, Set<LaundryBagDelivery> laundryBagDeliveries,
                                                          Set<PackingNote> createdPackingNotes) throws ServerArchipelException {
        // Unlike the no-delivery pass, the bag and plant department are not in the key. Several
        // bags with the same BUs, distribution point and entry date therefore fill one group. Every
        // bag in the group is counted and finished.
        List<List<LaundryBagDelContConfirmCount>> groupedLaundryBagDelContCofirmCounts =
                laundryBagDelCountList.stream().collect(Collectors.groupingBy(l -> Arrays.asList(
                        l.getLaundryBagDeliveryContents().getLaundryBagDelivery().getLaundryBag().getBusinessUnit().getID(),
                        l.getLaundryBagDeliveryContents().getLaundryBagDelivery().getLaundryBag().getCustomerActivityInvoiceBU().getID(),
                        l.getLaundryBagDeliveryContents().getLaundryBagDelivery().getDistributionPoint().getID(),
                        l.getLaundryBagDeliveryContents().getLaundryBagDelivery().getEntryDate()))).values().
                        stream().toList();
        for (List<LaundryBagDelContConfirmCount> groupedList : groupedLaundryBagDelContCofirmCounts) {
            // The first entry's delivery supplies the customer, distribution point, BUs and
            // confirm user for every note this group writes. The other bags in the group
            // contribute only their counts.
            LaundryBagDelivery lbd = groupedList.get(0).getLaundryBagDeliveryContents().getLaundryBagDelivery();
            for (LaundryBagDelContConfirmCount lbdcc : groupedList) {
                proccessedBagIDList.add(lbdcc.getLaundryBagDeliveryContents().getLaundryBagDelivery().getLaundryBag().getID());
            }

            // Action 1 marks a charged reject and action 2 a free-of-charge reject. A group can
            // set both flags, one flag, or neither when its reasons carry other actions.
            boolean hasRejectReasonForDeliveryCharge = groupedList.stream().anyMatch(lbdc -> lbdc.getRejectReason().getAction() == 1);
            boolean hasRejectReasonForFreeOfCharge = groupedList.stream().anyMatch(lbdc -> lbdc.getRejectReason().getAction() == 2);

            // When no service-exception reason code exists, neither free-of-charge branch is taken
            // and the whole group goes to the general note below.
            ReasonCode serviceExceptionFOC = pdReasonCode.getServiceExceptionFoCReasonCode();
            DeliverySchemeProcedures deliverySchemeProcedures = Main.getBean(DeliverySchemeProcedures.class);
            // This date only serves as the lookup key for an existing note. setPackingNoteFields
            // computes the note's own delivery date again with the same deadline rule.
            Date deliveryDate = deliverySchemeProcedures.getNextDeliveryDate(Date.valueOf(LocalDate.now()),
                    lbd.getDepartment().getCustomer().getID(), -1L, 0, false, false);
            RouteStop rs = deliverySchemeProcedures.getRouteStopForCustomer(Date.valueOf(LocalDate.now()), lbd.getDepartment().getCustomer().getID(),
                    lbd.getDistributionPoint().getDeliveryPoint().getID());
            if (rs != null &&
                    ABSDateUtils.compareSQLDates(deliveryDate, new Date(System.currentTimeMillis())) == 0 &&
                    ABSDateUtils.compareTimes(rs.getRoute().getPackingDeadLine(), Time.valueOf(LocalTime.now())) > 0) {
                deliveryDate = deliverySchemeProcedures.getNextDeliveryDate(Date.valueOf(LocalDate.now().plusDays(1)), lbd.getDepartment().getCustomer().getID(),
                        -1L, 0, false, false);
            }
            // Mixed group: charged and free-of-charge entries are split by action onto two
            // separate notes. Both lists are non-empty here because both flags are true.
            if (serviceExceptionFOC != null && hasRejectReasonForDeliveryCharge && hasRejectReasonForFreeOfCharge) {
                Map<Integer, List<LaundryBagDelContConfirmCount>> groupedListByAction = groupedList.stream().
                        collect(Collectors.groupingBy(lbdcc -> lbdcc.getRejectReason().getAction()));
                List<LaundryBagDelContConfirmCount> deliveryChargedList = groupedListByAction.getOrDefault(1, Collections.emptyList());
                // An existing note is found by distribution point, delivery date, type 1 and the
                // plant department of the first charged entry. Only when none is found is a new
                // one created.
                PackingNote packingNoteForDeliveryCharge = pdPackingNote.getPackingNoteForRejects(deliveryChargedList.get(0).getLaundryBagDeliveryContents().getLaundryBagDelivery()
                        .getDistributionPoint().getID(), deliveryDate, 1, deliveryChargedList.get(0).getPlantDepartment());
                if (packingNoteForDeliveryCharge == null) {
                    packingNoteForDeliveryCharge = createPackingNote(lbd, false, null, deliveryChargedList.get(0).getPlantDepartment(),
                            createdPackingNotes);
                    processingLog.addMessageLinePlusNewLine(MessageFormat.format(res.getString("msgCreatedNoteNumber"), String.valueOf(packingNoteForDeliveryCharge.getNoteNumber())));
                } else {
                    // An existing note is refreshed with update true, so its timestamps stay and
                    // the null free-of-charge reason is written. It is then stored before its
                    // lines change.
                    setPackingNoteFields(lbd, false, null, packingNoteForDeliveryCharge,
                            deliveryChargedList.get(0).getPlantDepartment(), true);
                    pdPackingNote.store(packingNoteForDeliveryCharge);
                    processingLog.addMessageLinePlusNewLine(MessageFormat.format(res.getString("msgUpdatedNoteNumber"), String.valueOf(packingNoteForDeliveryCharge.getNoteNumber())));
                }
                createOrUpdatePNLForDeliveryPerProduct(plantProcess, deliveryChargedList, lbd, packingNoteForDeliveryCharge);

                // The free-of-charge half uses type 2 and carries the service-exception reason on
                // the note, whether the note is new or refreshed.
                List<LaundryBagDelContConfirmCount> deliveryFreeOfChargeList = groupedListByAction.getOrDefault(2, Collections.emptyList());
                PackingNote packingNoteForFreeOfCharge = pdPackingNote.getPackingNoteForRejects(deliveryFreeOfChargeList.get(0).getLaundryBagDeliveryContents()
                        .getLaundryBagDelivery().getDistributionPoint().getID(), deliveryDate, 2, deliveryFreeOfChargeList.get(0).getPlantDepartment());
                if (packingNoteForFreeOfCharge == null) {
                    packingNoteForFreeOfCharge = createPackingNote(lbd, false, serviceExceptionFOC, deliveryFreeOfChargeList.get(0).getPlantDepartment(),
                            createdPackingNotes);
                    processingLog.addMessageLinePlusNewLine(MessageFormat.format(res.getString("msgCreatedNoteNumber"), String.valueOf(packingNoteForFreeOfCharge.getNoteNumber())));
                } else {
                    setPackingNoteFields(lbd, false, serviceExceptionFOC, packingNoteForFreeOfCharge,
                            deliveryFreeOfChargeList.get(0).getPlantDepartment(), true);
                    pdPackingNote.store(packingNoteForFreeOfCharge);
                    processingLog.addMessageLinePlusNewLine(MessageFormat.format(res.getString("msgUpdatedNoteNumber"), String.valueOf(packingNoteForFreeOfCharge.getNoteNumber())));
                }
                createOrUpdatePNLForDeliveryPerProduct(plantProcess, deliveryFreeOfChargeList, lbd, packingNoteForFreeOfCharge);
            } else {
                PackingNote pn;
                // Only free-of-charge reasons and a reason code exists: the whole group goes to a
                // type 2 note that carries that reason.
                if (serviceExceptionFOC != null && !hasRejectReasonForDeliveryCharge && hasRejectReasonForFreeOfCharge) {
                    pn = pdPackingNote.getPackingNoteForRejects(groupedList.get(0).getLaundryBagDeliveryContents().getLaundryBagDelivery()
                            .getDistributionPoint().getID(), deliveryDate, 2, groupedList.get(0).getPlantDepartment());
                    if (pn == null) {
                        pn = createPackingNote(lbd, false, serviceExceptionFOC, groupedList.get(0).getPlantDepartment(), createdPackingNotes);
                        processingLog.addMessageLinePlusNewLine(MessageFormat.format(res.getString("msgCreatedNoteNumber"), String.valueOf(pn.getNoteNumber())));
                    } else {
                        setPackingNoteFields(lbd, false, serviceExceptionFOC, pn,
                                groupedList.get(0).getPlantDepartment(), true);
                        pdPackingNote.store(pn);
                        processingLog.addMessageLinePlusNewLine(MessageFormat.format(res.getString("msgUpdatedNoteNumber"), String.valueOf(pn.getNoteNumber())));
                    }


                } else {
                    // All other cases use type -1 and no free-of-charge reason. These are groups
                    // with only charged reasons, groups with neither action, and any group when
                    // the service-exception code is missing.
                    pn = pdPackingNote.getPackingNoteForRejects(groupedList.get(0).getLaundryBagDeliveryContents().getLaundryBagDelivery()
                            .getDistributionPoint().getID(), deliveryDate, -1, groupedList.get(0).getPlantDepartment());
                    if (pn == null) {
                        pn = createPackingNote(lbd, false, null, groupedList.get(0).getPlantDepartment(), createdPackingNotes);
                        processingLog.addMessageLinePlusNewLine(MessageFormat.format(res.getString("msgCreatedNoteNumber"), String.valueOf(pn.getNoteNumber())));
                    } else {
                        setPackingNoteFields(lbd, false, null, pn, groupedList.get(0).getPlantDepartment(), true);
                        pdPackingNote.store(pn);
                        processingLog.addMessageLinePlusNewLine(MessageFormat.format(res.getString("msgUpdatedNoteNumber"), String.valueOf(pn.getNoteNumber())));
                    }
                }
                // In both single-note cases every entry of the group is booked on this one note.
                createOrUpdatePNLForDeliveryPerProduct(plantProcess, groupedList, lbd, pn);
            }

            // Every delivery in the group is added; the set ignores duplicates.
            for (LaundryBagDelContConfirmCount lbdcc : groupedList) {
                laundryBagDeliveries.add(lbdcc.getLaundryBagDeliveryContents().getLaundryBagDelivery());
            }

        }
    }

    /**
     * Same product, size and finishing split as in the no-delivery pass. Here each triple either
     * adds to an existing line of the note or creates one.
     */
    private void createOrUpdatePNLForDeliveryPerProduct(PlantProcess plantProcess, List<LaundryBagDelContConfirmCount> groupedList,
                                                        LaundryBagDelivery lbd, PackingNote pn) throws ServerArchipelException {
        List<List<LaundryBagDelContConfirmCount>> groupedByProduct = groupedList.stream().
                collect(Collectors.groupingBy(l -> Arrays.asList(l.getLaundryBagDeliveryContents().getProduct().getID(),
                        l.getLaundryBagDeliveryContents().getSizeDefinition().getID(),
                        l.getLaundryBagDeliveryContents().getFinishingMethod().getID()))).values().stream().toList();
        for (List<LaundryBagDelContConfirmCount> lbdccPerProduct : groupedByProduct) {
            PackingNoteLine pnl = createOrUpdatePackingNoteLineForDelivery(lbdccPerProduct, pn, plantProcess.getPlant());
            createOrUpdatePackingNoteLineNonConf(lbdccPerProduct, lbd, pnl);
        }
    }

    /**
     * A line ID above 0 means the note already has a line for this product, size and finishing.
     * That line is loaded and its amounts are raised; otherwise a new line is linked to the note.
     * Repeated runs on the same note therefore add up per triple.
     */
    private PackingNoteLine createOrUpdatePackingNoteLineForDelivery(List<LaundryBagDelContConfirmCount> lbdccList, PackingNote pn, Plant plant) throws ServerArchipelException {
        LaundryBagDeliveryContents lbdc = lbdccList.get(0).getLaundryBagDeliveryContents();
        long pnlID = pdPackingNoteLine.getPackingNoteLine(pn.getID(), lbdc.getProduct().getID(),
                lbdc.getSizeDefinition().getID(), lbdc.getFinishingMethod().getID());

        PackingNoteLine pnl;
        if (pnlID > 0) {
            pnl = new PackingNoteLine(pnlID);
            pdPackingNoteLine.loadInfo(pnl);
            updatePNLFields(lbdccList, plant, lbdc, pnl);
            pdPackingNoteLine.store(pnl);
        } else {
            pnl = new PackingNoteLine();
            pnl.setPackingNote(pn);
            setPnlFields(lbdccList, plant, pnl);
            pdPackingNoteLine.create(pnl);
        }
        return pnl;
    }

    private void updatePNLFields(List<LaundryBagDelContConfirmCount> lbdccList, Plant plant, LaundryBagDeliveryContents lbdc,
                                 PackingNoteLine pnl) throws ServerArchipelException {
        // The group's reject sum is added to the stored variation amount, for example 4 plus 3
        // gives 7, and the to-be-delivered amount becomes 7. The custom code, description,
        // no-charge count, origin and timestamps keep their loaded values.
        pnl.setVariationAmount(pnl.getVariationAmount() + lbdccList.stream().mapToInt(LaundryBagDelContConfirmCount::getRejectCount).sum());
        pnl.setToBeDeliveredAmount(pnl.getVariationAmount());
        int fillDeliveredAmount = systemSettingsAndModulesMgr.getIntSettingValue(plant, "FILLDELIVEREDAMOUNT");
        ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomerLoadInfo(Date.valueOf(LocalDate.now()),
                lbdc.getLaundryBagDelivery().getDepartment().getCustomer().getID(), lbdc.getProduct().getID(),
                lbdc.getSizeDefinition().getID(), lbdc.getFinishingMethod().getID());
        boolean isUniquePoolItem = pnl.getProduct().isUniquePoolItem();
        boolean isCodeUniquely = plpc.isCodeUniquely();
        // The delivered amount is 0 in three cases. The first is a unique pool item coded uniquely
        // with a FILLDELIVEREDAMOUNT other than 3. The second is a unique pool item not coded
        // uniquely with setting 0 or 2. The third is any other item with setting 2 or 3. Otherwise
        // it equals the to-be-delivered amount. For example, an item that is not a unique pool
        // item gets the full amount with setting 0 and gets 0 with setting 2.
        if ((isUniquePoolItem && isCodeUniquely && fillDeliveredAmount != 3) || (isUniquePoolItem && !isCodeUniquely &&
                (fillDeliveredAmount == 0 || fillDeliveredAmount == 2)) || (!isUniquePoolItem &&
                (fillDeliveredAmount == 2 || fillDeliveredAmount == 3))) {
            pnl.setDeliveredAmount(0);
        } else {
            pnl.setDeliveredAmount(pnl.getToBeDeliveredAmount());
        }
        setDeliveredCogQty(pnl, lbdc, plpc);
    }

    /**
     * Fills a new delivery line. Its variation and to-be-delivered amounts are the summed reject
     * counts, for example 3 and 2 give 5, and the delivered amount follows the same setting rule
     * as updatePNLFields.
     */
    private void setPnlFields(List<LaundryBagDelContConfirmCount> lbdccList, Plant plant, PackingNoteLine pnl) throws ServerArchipelException {
        LaundryBagDeliveryContents lbdc = lbdccList.get(0).getLaundryBagDeliveryContents();
        pnl.setProduct(lbdc.getProduct());
        pnl.setSizeDefinition(lbdc.getSizeDefinition());
        pnl.setFinishingMethod(lbdc.getFinishingMethod());
        pnl.setPutUpType(1);
        pnl.setVariationAmount(lbdccList.stream().mapToInt(LaundryBagDelContConfirmCount::getRejectCount).sum());
        pnl.setToBeDeliveredAmount(pnl.getVariationAmount());
        int fillDeliveredAmount = systemSettingsAndModulesMgr.getIntSettingValue(plant, "FILLDELIVEREDAMOUNT");
        ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomerLoadInfo(Date.valueOf(LocalDate.now()),
                lbdc.getLaundryBagDelivery().getDepartment().getCustomer().getID(), lbdc.getProduct().getID(),
                lbdc.getSizeDefinition().getID(), lbdc.getFinishingMethod().getID());
        boolean isUniquePoolItem = pnl.getProduct().isUniquePoolItem();
        boolean isCodeUniquely = plpc.isCodeUniquely();
        if ((isUniquePoolItem && isCodeUniquely && fillDeliveredAmount != 3) || (isUniquePoolItem && !isCodeUniquely &&
                (fillDeliveredAmount == 0 || fillDeliveredAmount == 2)) || (!isUniquePoolItem &&
                (fillDeliveredAmount == 2 || fillDeliveredAmount == 3))) {
            pnl.setDeliveredAmount(0);
        } else {
            pnl.setDeliveredAmount(pnl.getToBeDeliveredAmount());
        }
        pnl.setCustomCode(plpc.getCustomCode());
        pnl.setCustomDesc(plpc.getCustomDescription());
        setDeliveredCogQty(pnl, lbdc, plpc);
        // Only entries whose reason has action 2 count here. On a note from the mixed split, the
        // free-of-charge note's line gets its full sum and the charged note's line gets 0.
        pnl.setNoChargePrevRejected(lbdccList.stream().
                filter(lbdcc -> lbdcc.getRejectReason() != null && lbdcc.getRejectReason().getAction() == 2).
                mapToInt(LaundryBagDelContConfirmCount::getRejectCount).sum());
        // Origin 21 matches the origin that setPackingNoteFields gives the delivery notes of this
        // pass.
        pnl.setOrigin(21);
        Timestamp currentTs = Timestamp.valueOf(LocalDateTime.now());
        pnl.setTimestamp(currentTs);
        pnl.setCreationTimestamp(currentTs);
        pnl.setSystemUserID(lbdc.getLaundryBagDelivery().getConfirmSystemUser().getID());
        pnl.setCreationSystemUserId(lbdc.getLaundryBagDelivery().getConfirmSystemUser().getID());
    }


    /**
     * Creates a soil ticket for the delivery's customer, dated and day-numbered from the confirm
     * timestamp, with status type WN code 20 and origin 2. The last-in date is the real pickup
     * date, and the creating workstation is the delivery's workstation.
     */
    public WeighingTicket createWeighingTicket(LaundryBagDelivery lbd) throws ServerArchipelException {
        WeighingTicket wt = new WeighingTicket();
        wt.setSoilTicket(true);
        wt.setCustomer(lbd.getDepartment().getCustomer());
        wt.setWeighingDate(new Date(lbd.getConfirmTimestamp().getTime()));
        long statusInProgress = appServerCache.getStatusID("WN", "20", ServerSessionMgr.getCurrentSession().getLocale());
        wt.setStatus(new Status(statusInProgress));
        SysUserProfile systemUser = lbd.getConfirmSystemUser();
        // The confirming user's profile is loaded first so that its employee can be put on the
        // ticket.
        pdSysUserProfile.loadInfo(systemUser);
        wt.setEmployee(systemUser.getEmployee());
        wt.setProcessBU(lbd.getLaundryBag().getBusinessUnit());
        wt.setInvoiceBU(lbd.getLaundryBag().getCustomerActivityInvoiceBU());
        wt.setInternalProcessingBu(lbd.getLaundryBag().getCustomerActivityInternalProcessingBU());
        wt.setOrigin(2);
        wt.setLastInDate(lbd.getRealPickUpDate());
        wt.setCreationSystemUserID(lbd.getConfirmSystemUser().getID());
        Timestamp currentTs = Timestamp.valueOf(LocalDateTime.now());
        wt.setCreationTimestamp(currentTs);
        wt.setCreationWorkstation(lbd.getWorkstation());
        wt.setDayNumber(ABSDateUtils.getABSDayOfWeek(new Date(lbd.getConfirmTimestamp().getTime())));
        wt.setSystemUserID(lbd.getConfirmSystemUser().getID());
        wt.setTimestamp(currentTs);
        pdWeighingTicket.create(wt);
        return wt;
    }

    /**
     * Writes the ticket's single line, sequence 1, for the delivery's department, distribution
     * point and the given category. Its decimals come from the plant's WEIGHTDECIMALSMANUALINPUT
     * setting.
     */
    public WeighingTicketLine createWeighingTicketLine(LaundryBagDelivery lbd, WeighingTicket wt, WeighingCategory wc, Plant plant)
            throws ServerArchipelException {
        WeighingTicketLine wtl = new WeighingTicketLine();
        wtl.setWeighingTicket(wt);
        wtl.setSequenceNumber((short) 1);
        wtl.setDepartment(lbd.getDepartment());
        wtl.setWeighingCategory(wc);
        // The receive weight is booked negated, so a received 12 becomes a gross weight of -12.
        wtl.setGrossWeight(lbd.getReceiveWeight() * -1);
        wtl.setWeightDecimals(systemSettingsAndModulesMgr.getIntSettingValue(plant, "WEIGHTDECIMALSMANUALINPUT"));
        wtl.setDistributionPoint(lbd.getDistributionPoint());
        wtl.setSystemUserID(lbd.getConfirmSystemUser().getID());
        wtl.setTimestamp(Timestamp.valueOf(LocalDateTime.now()));
        pdWeighingTicketLine.create(wtl);
        return wtl;
    }

    /**
     * Reloads the delivery and sets the status of type RJ with code 40. The confirming user
     * becomes the processing user, with the current time, and the stored delivery gets a log line
     * naming the bag's ID code.
     */
    public void updateLaundryBag(ABSResourceBundle res, ScheduledProcessLogFile processingLog, LaundryBagDelivery lbd, String idCode) throws ServerArchipelException {
        pdLaundryBagDelivery.loadInfo(lbd);
        long statusProcessed = appServerCache.getStatusID("RJ", "40", ServerSessionMgr.getCurrentSession().getLocale());
        lbd.setStatus(new Status(statusProcessed));
        lbd.setProcessingSystemUser(lbd.getConfirmSystemUser());
        lbd.setProcessingTimestamp(Timestamp.valueOf(LocalDateTime.now()));
        pdLaundryBagDelivery.store(lbd);
        processingLog.addMessageLinePlusNewLine(MessageFormat.format(res.getString("msgProcessedRejectBag"), idCode));
    }


    public void emailRejectBagsProcessed(LaundryBagDelivery lbd, PlantProcess plantProcess) throws ServerArchipelException {
        // Looks up the email settings for document type 41 in the plant and the customer's
        // language. Without settings, no message is written.
        EmailSetting emailSetting = pdEmailSetting.getEmailSettingsForDocType(plantProcess.getPlant().getID(), 41,
                lbd.getDepartment().getCustomer().getLanguage().getID());
        if (emailSetting == null) {
            return;
        }

        // The web user is loaded before its address is read. When it has none, the department
        // contact person's email is used. With neither address, the method ends without writing
        // anything.
        pdwebUser.loadInfo(lbd.getWebUser());
        String email = lbd.getWebUser().getEmailAddress();
        if (email == null) {
            if (lbd.getDepartment().getContactPerson() != null && lbd.getDepartment().getContactPerson().getEMail() != null) {
                email = lbd.getDepartment().getContactPerson().getEMail();
            }
        }
        if (email == null) {
            return;
        }

        // The message row is created first because the email row takes its ID from it and copies
        // its type, user and timestamp.
        Message message = new Message();

        message.setBusinessUnitID(lbd.getLaundryBag().getBusinessUnit().getID());
        message.setMessageType(1); // EMail message
        message.setMessageSource(plantProcess.getProcess().getDescription());
        message.setStatus(0); // OPEN
        message.setToBeSentDateTime(Timestamp.valueOf(LocalDateTime.now())); // Now
        message.setCreationUserID(lbd.getConfirmSystemUser().getID());
        message.setCreationTimeStamp(Timestamp.valueOf(LocalDateTime.now()));
        message.setSystemUserID(lbd.getConfirmSystemUser().getID());
        message.setTimestamp(Timestamp.valueOf(LocalDateTime.now()));
        pdMessage.create(message);

        MessageEmail messageEmail = new MessageEmail(message.getID());

        messageEmail.setMessageType(message.getMessageType());
        messageEmail.setSendDate(Date.valueOf(LocalDate.now()));
        // Sender, CC, BCC, subject and body all come from the email settings; only the recipient
        // comes from the delivery.
        messageEmail.setSender(emailSetting.getFromAccount());
        messageEmail.setTo(email);
        messageEmail.setCc(emailSetting.getToCC());
        messageEmail.setBcc(emailSetting.getToBCC());
        messageEmail.setSubject(emailSetting.getSubject());
        messageEmail.setMessage(emailSetting.getBody());
        messageEmail.setImportance(1); // Normal
        messageEmail.setSystemUserID(message.getSystemUserID());
        messageEmail.setTimestamp(message.getTimestamp());
        pdMessageEmail.create(messageEmail);

        // The link record ties the queued message to the delivery that triggered it.
        LaundryBagMessage lbm = new LaundryBagMessage();
        lbm.setMessage(message);
        lbm.setLaundryBagDelivery(lbd);
        lbm.setSystemUserID(message.getSystemUserID());
        lbm.setTimestamp(message.getTimestamp());
        pdLaundryBagMessage.create(lbm);

    }
}
