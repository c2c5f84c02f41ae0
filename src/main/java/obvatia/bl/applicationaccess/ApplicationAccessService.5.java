package obvatia.bl.applicationaccess;
import obvatia.bl.GenericService;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceAppendix;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceJob;
import obvatia.bl.billing.InvoiceJobBusinessUnit;
import obvatia.bl.billing.InvoiceJobGenerator;
import obvatia.bl.billing.InvoiceJobSchedule;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.WEBUser;
import obvatia.bl.delivery.WeighingTicket;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.applicationaccess.PDPlantProcess;
import obvatia.dal.applicationaccess.PDWebUserGridSettings;
import obvatia.dal.applicationaccess.PDWebUserSearchSettings;
import obvatia.dal.billing.PDInvoiceHeader;
import obvatia.dal.billing.PDInvoiceJob;
import obvatia.dal.billing.PDInvoiceJobBusinessUnit;
import obvatia.dal.billing.PDInvoiceJobSchedule;
import obvatia.dal.billing.PDRemitBatch;
import obvatia.dal.delivery.PDDeliveryHistory;
import obvatia.dal.delivery.PDWeighingTicket;
import obvatia.dal.garment.PDPurchaseOrderHeader;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStringUtils;
import obvatia.util.SelectionCriteria;
import obvatia.util.SendReportsFromServer;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * Spring service for scheduled invoice jobs, invoice-appendix export and per-web-user settings;
 * the private process methods forward to their data-access objects.
 */
@Service
public class ApplicationAccessService extends GenericService {

    private PDInvoiceJob pdInvoiceJob;
    private PDPlantProcess pdPlantProcess;
    private PDInvoiceJobBusinessUnit pdInvoiceJobBusinessUnit;
    private PDInvoiceHeader pdInvoiceHeader;
    private PDWeighingTicket pdWeighingTicket;
    private PDWebUserGridSettings pdWebUserGridSettings;
    private PDPurchaseOrderHeader pdPurchaseOrderHeader;
    private PDWebUserSearchSettings pdWebUserSearchSettings;
    private PDInvoiceJobSchedule pdInvoiceJobSchedule;
    private PDDeliveryHistory pdDeliveryHistory;
    private PDRemitBatch pdRemitBatch;
    private ServerSessionMgr serverSessionMgr;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    /**
     * Exports the printable appendixes of an invoice and returns a two-element list: index 0 holds
     * the total page count, index 1 the list of exported file names. If the appendixes cannot be
     * retrieved, the result is 0 and an empty list.
     */
    public ArrayList<?> exportInvoiceAppendixes(SendReportsFromServer sendReportsFromServer, InvoiceHeader ih, Language language, boolean filterOnCustomerLanguage, int copyNumber, String sysSettingWeighingUnit) {
        ArrayList<Object> returnedData = new ArrayList<>(2); // pageCount, pdfList
        int totalPages = 0;
        ArrayList<String> allPdfFiles = new ArrayList<>();

        List<InvoiceAppendix> appendixes = null;
        InvoiceAppendix invoiceAppendix = null;
        try {
            appendixes = retrieveInvoiceAppendixes(ih.getID());
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
            appendixes = null;
        }
        if (appendixes != null && !appendixes.isEmpty()) {
            Iterator<InvoiceAppendix> itIa = appendixes.iterator();
            while (itIa.hasNext()) {
                invoiceAppendix = itIa.next();
                // appendix type 18 is only exported with the original, not with copies
                if ((invoiceAppendix.getInvoiceAppendixType() == 18) && copyNumber > 0) {
                    continue;
                }
                try {
                    String aFileName = sendReportsFromServer.exportInvoiceAppendix(ih, invoiceAppendix, language, filterOnCustomerLanguage, ih.getDebtor().getNumber(), sysSettingWeighingUnit, null);
                    if (aFileName != null && !"".equalsIgnoreCase(aFileName.trim())) {
                        // The page count is read right after this export, so it must reflect only
                        // this appendix. Exports that return a blank file name add no pages and no
                        // file.
                        int aPages = sendReportsFromServer.getPageCount();
                        totalPages = totalPages + aPages;
                        allPdfFiles.add(aFileName);
                    }
                } catch (Exception e) {
                    // A failing appendix is logged and skipped; the others are still exported.
                    ExceptionHandlerServer.handleWithLogOnly(e, "");
                }
            }

        }
        returnedData.add(0, totalPages);
        returnedData.add(1, allPdfFiles);
        return returnedData;
    }

    /**
     * May return null or an empty list; the caller treats both as nothing to export.
     */
    private List<InvoiceAppendix> retrieveInvoiceAppendixes(long invoiceId) throws ServerArchipelException {
        List<InvoiceAppendix> cachedInvoiceAppendixes = null;
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("reporttype", 2, 2, 9);
        cachedInvoiceAppendixes = pdInvoiceHeader.getAppendixesToPrintForInvoiceWithSC(invoiceId, sc, true, false, false);
        return cachedInvoiceAppendixes;
    }

    /**
     * Handles all invoice-job schedules due today. Generation runs per business unit; after that,
     * every handled schedule goes through the closing step (step 3) and a summary is written.
     */
    private void invoiceJob(PlantProcess plantprocess, BusinessUnit firstBU) throws ServerArchipelException {
        // One start timestamp is shared by the generators, the start message and the summary, so
        // all of them report the same start time.
        Timestamp startTimestamp = Timestamp.valueOf(LocalDateTime.now());
        ABSResourceBundle res = ABSResourceBundle.getBundle("InvoiceJob_Res", getSession().getLocale());
        Date startDate = Date.valueOf(LocalDate.now());
        boolean isCreateInvoice = false;
        // Get log directory from settings
        String invoiceJobLogDir = systemSettingsAndModulesMgr.getStringSettingValue(plantprocess.getPlant(), "INVOICEJOBLOGDIR");
        logger.debug("invoiceJobLogDir = " + invoiceJobLogDir);
        boolean settingStoreTestInvoiceJob = systemSettingsAndModulesMgr.getBooleanSettingValue(plantprocess.getPlant(), "STORETESTINVINVOICEJOB");

        int settingLogDestination = ScheduledProcessLogFile.getSettingLogDestination(plantprocess.getPlant());
        long absLogProcessJobID = -1;
        // The log-process job ID is passed on only for log destinations above -1 other than 1;
        // otherwise it stays -1.
        if (settingLogDestination > -1 && settingLogDestination != 1) {
            AbsLogProcessJob absLogProcessJob = plantprocess.getAbsLogProcessJob();
            if (absLogProcessJob != null)
                absLogProcessJobID = absLogProcessJob.getID();
        }

        ScheduledProcessLogFile logProcessInvoiceJob = new ScheduledProcessLogFile(plantprocess.getProcess().getLogFileName(), ABSStringUtils.getTimestampToString(plantprocess.getLastRun()), null, 3, absLogProcessJobID, settingLogDestination);

        try {
            // Only schedules due on today's date are picked up.
            ArrayList<InvoiceJobSchedule> invoicejobSchedules = pdInvoiceJob.getInvoiceJobScheduleForProcess(startDate);

            ArrayList<InvoiceJobSchedule> invoicejobSchedules_copy = new ArrayList<>(); // in here we store the processed jobs to create the general log
            Hashtable<String, ArrayList<ScheduledProcessLogFile>> filesPerBU = new Hashtable<>(); // generated log files, keyed by e-mail address and invoice-job business unit id
            String folder = "";
            boolean existSQProcess = false;
            boolean useOldSQ = false;
            int i = 0;

            logProcessInvoiceJob.addMessageLinePlusNewLine(res.getString("msgInvJob_processing"));
            logProcessInvoiceJob.addMessageLinePlusNewLine(res.getString("msgStartDateTime") + " " + DateFormat.getDateTimeInstance().format(startTimestamp));

            // The loop ends only once every schedule has been removed from the list. A schedule
            // blocked by an SQ process stays in the list with status 6, so the whole pass repeats
            // every 300 seconds until that process is gone.
            while (!invoicejobSchedules.isEmpty()) {
                InvoiceJobSchedule invoiceJobSchedule = invoicejobSchedules.get(i);
                InvoiceJob ij = new InvoiceJob(invoiceJobSchedule.getInvoiceJob().getID());
                pdInvoiceJobSchedule.load(invoiceJobSchedule);
                pdInvoiceJob.loadInfo(ij);
                // Invoice-related info is loaded only for type-run 1 schedules that are not in
                // status 1.
                if (invoiceJobSchedule.getStatus() != 1 && invoiceJobSchedule.getTypeRun() == 1) {
                    pdInvoiceJobSchedule.loadInvoiceRelatedInfo(invoiceJobSchedule);
                }

                // Schedules already in status 3 are not generated again, but they still go through
                // the closing step below.
                if (invoiceJobSchedule.getStatus() == 3) {
                    pdInvoiceJob.loadDetails(ij);
                    invoiceJobSchedule.setInvoiceJob(ij);
                    invoicejobSchedules_copy.add(invoiceJobSchedule);
                    // Removing the schedule at index i moves the next one into position i, so i is
                    // left unchanged here.
                    invoicejobSchedules.remove(invoiceJobSchedule);
                } else {
                    //check if there is an SQ process

                    useOldSQ = ij.getInvoiceType() == 3 && invoiceJobSchedule.getTypeRun() == 0;

                    existSQProcess = pdPlantProcess.checkExistSQProcessForInvoiceJob(invoiceJobSchedule.getInvoiceJob(), useOldSQ);
                    // Status 6 is written to storage, but the schedule object stays in the local
                    // list and is checked again on the next pass.
                    if (existSQProcess && !useOldSQ) {
                        // update the status such that the schedule will pick up this one later.
                        Main.getBean(ApplicationAccessServiceProcessor.class).updateStatusInvoiceJobSchedule(6L, invoiceJobSchedule);
                        // Blocked schedules are skipped by moving i forward. Once every remaining
                        // schedule has been skipped, i equals the size, which triggers the wait
                        // and a restart from index 0.
                        i++;
                        if (invoicejobSchedules.size() == i) {// wait 300 sec and go back to first element
                            Thread.sleep(300000);
                            i = 0;
                        }
                        continue;
                    }
                    // Status 2 is stored before generation starts; status 3 follows only when the
                    // generator reports that an invoice was created.
                    Main.getBean(ApplicationAccessServiceProcessor.class).updateStatusInvoiceJobSchedule(2L, invoiceJobSchedule);
                    SelectionCriteria sc = new SelectionCriteria();
                    sc.addCondition("invoiceJob", 1, invoiceJobSchedule.getInvoiceJob().getID(), 9);
                    List<InvoiceJobBusinessUnit> invoiceJobBusinessUnits = pdInvoiceJobBusinessUnit.getCollection(sc);

                    if (invoiceJobBusinessUnits != null && !invoiceJobBusinessUnits.isEmpty()) {
                        pdInvoiceJob.loadDetails(ij);
                        logProcessInvoiceJob.addMessageLinePlusNewLine(res.getString("titleInvoiceJob") + " " + ij.getCode() + " " + (invoiceJobSchedule.getTypeRun() != 0 ? res.getString("msgStep1") : res.getString("msgGenerate")) + " " + res.getString("msgStartAt") + " " + DateFormat.getDateTimeInstance().format(new Time(System.currentTimeMillis())));
                        invoiceJobSchedule.setInvoiceJob(ij);
                        Iterator<InvoiceJobBusinessUnit> it = invoiceJobBusinessUnits.iterator();
                        while (it.hasNext()) {
                            InvoiceJobBusinessUnit ijbu = it.next();
                            boolean processForBU = pdInvoiceJob.getInvoiceFrequencyID(ijbu.getBusinessUnit().getID()) != -999L; // -999 means no invoice frequency found for this bu
                            if (!processForBU && invoiceJobSchedule.getInvoiceJob().getCluster() != null) { // check for cluster
                                // Fallback when the business unit has no invoice frequency of its
                                // own: the cluster's frequency is used, where 0 means none.
                                processForBU = pdInvoiceJob.getInvoiceFrequencyFromCluster(invoiceJobSchedule.getInvoiceJob().getCluster().getID()) != 0L;
                            }
                            if (processForBU) {
                                Session ds = serverSessionMgr.createDummySession(ijbu.getBusinessUnit().getPlant());
                                try {
                                    // The nested session must always be ended in the finally
                                    // block, so the outer session is restored even when generation
                                    // throws.
                                    ServerSessionMgr.startNestedSession(ds);
                                    ds.setBusinessUnit(ijbu.getBusinessUnit());
                                    InvoiceJobGenerator invoiceJobGenerator = Main.getBean(InvoiceJobGenerator.class);
                                    invoiceJobGenerator.setStartTimestamp(startTimestamp);
                                    isCreateInvoice = invoiceJobGenerator.generateInvoice(invoiceJobSchedule, ijbu, invoiceJobLogDir, absLogProcessJobID, settingStoreTestInvoiceJob);
                                    // combine the file lists of this business unit with the ones collected so far
                                    Hashtable<String, ArrayList<ScheduledProcessLogFile>> fbu = invoiceJobGenerator.getFilesPerBU();

                                    ArrayList<ScheduledProcessLogFile> files = null;
                                    // Files from earlier business units under the same key are
                                    // kept and this run's files are appended. Repeated runs for
                                    // one e-mail address and id therefore accumulate in a single
                                    // list.
                                    if (filesPerBU.containsKey(ijbu.getEmailAddress() + "||" + ijbu.getID())) {
                                        files = filesPerBU.get(ijbu.getEmailAddress() + "||" + ijbu.getID());
                                    } else {
                                        files = new ArrayList<>();
                                    }
                                    if (fbu.get(ijbu.getEmailAddress() + "||" + ijbu.getID()) != null) {
                                        files.addAll(fbu.get(ijbu.getEmailAddress() + "||" + ijbu.getID()));
                                    }
                                    filesPerBU.put(ijbu.getEmailAddress() + "||" + ijbu.getID(), files);
                                    // Each business unit overwrites this value, so only the folder
                                    // of the last one processed reaches closeInvoiceJob.
                                    folder = invoiceJobGenerator.getFolder();
                                } finally {
                                    ServerSessionMgr.endNestedSession();
                                }

                            }
                        }
                    }

                    if (isCreateInvoice) {
                        Main.getBean(ApplicationAccessServiceProcessor.class).updateStatusInvoiceJobSchedule(3L, invoiceJobSchedule); // done
                    }
                    // Every handled schedule, whether generated or not, is kept for the closing
                    // step and the summary.
                    invoicejobSchedules_copy.add(invoiceJobSchedule);
                    invoicejobSchedules.remove(invoiceJobSchedule);
                    // Restart from the front, because the removal above shifts the indexes of the
                    // schedules skipped earlier.
                    i = 0;// take first element
                }

            }

            Hashtable<InvoiceJob, List<InvoiceJobSchedule>> allInvoiceJobSchedForInvJob = new Hashtable<>();
            // close the invoice-job (step 3)
            Iterator<InvoiceJobSchedule> iterInvoiceJobSched = invoicejobSchedules_copy.iterator();
            while (iterInvoiceJobSched.hasNext()) {
                InvoiceJobSchedule invoiceJobSched = iterInvoiceJobSched.next();
                // Only schedules whose type-run is neither 0 nor 2 are moved to status 4.
                if (invoiceJobSched.getTypeRun() != 0 && invoiceJobSched.getTypeRun() != 2) {
                    Main.getBean(ApplicationAccessServiceProcessor.class).updateStatusInvoiceJobSchedule(4L, invoiceJobSched);
                    // The in-memory status is set to match the stored one, so the summary and
                    // closing steps see status 4.
                    invoiceJobSched.setStatus((byte) 4);
                }

                List<InvoiceJobSchedule> invJobSchedForInvJob = new ArrayList<>();
                logProcessInvoiceJob.addMessageLinePlusNewLine(res.getString("titleInvoiceJob") + " " + invoiceJobSched.getInvoiceJob().getCode() + " " + res.getString("msgStep3") + " " + res.getString("msgStartAt") + " " + DateFormat.getDateTimeInstance().format(new Time(System.currentTimeMillis())));
                long invjobID = invoiceJobSched.getInvoiceJob().getID();
                // Schedules are grouped by invoice-job ID, so the summary gets one list per job. A
                // job seen for the first time starts a new list.
                Enumeration<InvoiceJob> allInvJob = allInvoiceJobSchedForInvJob.keys();
                while (allInvJob.hasMoreElements()) {
                    InvoiceJob invoiceJob = allInvJob.nextElement();
                    if (invjobID == invoiceJob.getID()) {
                        invJobSchedForInvJob = allInvoiceJobSchedForInvJob.get(invoiceJobSched.getInvoiceJob());
                    }
                }

                invJobSchedForInvJob.add(invoiceJobSched);
                allInvoiceJobSchedForInvJob.put(invoiceJobSched.getInvoiceJob(), invJobSchedForInvJob);
                pdInvoiceJobSchedule.updateAfterGeneratingProcess(invoiceJobSched);
            }
            // The summary and closing step run once, in a dummy session on the plant with the
            // first business unit set.
            Session ds = serverSessionMgr.createDummySession(plantprocess.getPlant());
            try {
                ServerSessionMgr.startNestedSession(ds);
                ds.setBusinessUnit(firstBU);
                InvoiceJobGenerator invoiceJobGenerator = Main.getBean(InvoiceJobGenerator.class);
                invoiceJobGenerator.writeSummary(startTimestamp, allInvoiceJobSchedForInvJob, invoiceJobLogDir, absLogProcessJobID);
                if (filesPerBU != null) {
                    invoiceJobGenerator.setFilesPerBU(filesPerBU);
                }
                invoiceJobGenerator.setFolder(folder);
                invoiceJobGenerator.closeInvoiceJob(invoicejobSchedules_copy, logProcessInvoiceJob, settingStoreTestInvoiceJob);
            } finally {
                ServerSessionMgr.endNestedSession();
            }
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                if (logProcessInvoiceJob != null) {
                    logProcessInvoiceJob.end();
                }
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex, " ");
            }
        }

    }

    private void processImportContractPurchaseOrder() throws SQLException {
        pdPurchaseOrderHeader.processImportContractPurchaseOrder();
    }

    private void processCloseRemitBatchPortal() throws ServerArchipelException {
        pdRemitBatch.closeAllRemitBatchPortal();
    }

    private void processDeliveredQuantitiesPlannedData(long plantId, long plantProcessId, long systemUserId) throws SQLException {
        pdDeliveryHistory.processDeliveredQuantitiesPlannedData(plantId, plantProcessId, systemUserId);
    }

    private void processRecalculateNormStockLevels(PlantProcess plantprocess) throws SQLException, ServerArchipelException {
        pdDeliveryHistory.processRecalculateNormStockLevels(plantprocess);
    }

    private void processRecalculateStandardDeliveries(PlantProcess plantprocess) throws SQLException, ServerArchipelException {
        pdDeliveryHistory.processRecalculateStandardDeliveries(plantprocess);
    }

    private void processFillSizeRatio(long plantId, long plantProcessId) throws SQLException {
        pdPlantProcess.processFillSizeRatio(plantId, plantProcessId);
    }

    private void processUpdateDeliveryVariationsLLG(long plantProcessId) throws SQLException {
        pdPlantProcess.processUpdateDeliveryDate(plantProcessId);
    }

    private void processScrutiny(long plantId, long plantProcessId) throws SQLException {
        pdPlantProcess.processScrutiny(plantId, plantProcessId);
    }

    private void processAddORDVToExistingPN(long plantId) throws SQLException {
        pdPlantProcess.processAddORDVToExistingPN(plantId);
    }

    private void processAutoCompleteCleanroomCharges(PlantProcess plantProcess) throws SQLException, ServerArchipelException {
        pdPlantProcess.processAutoCompleteCleanroomCharges(plantProcess);
    }

    public PrintQueueResidentialItem createResidentialPrinterQueueRecordFromWeb(PersistentObject po, long labelPrinterID, long labelLayoutID, long clientDeliveryNoteID, int quantity, String stationNumber) throws ServerArchipelException {
        return createResidentialPrinterQueueRecord(po, labelPrinterID, labelLayoutID, clientDeliveryNoteID, quantity, false, false, false, stationNumber, true);
    }

    private void processDetermineSlowFastMovers(long plantProcessId) throws SQLException {
        pdPlantProcess.processDetermineSlowFastMovers(plantProcessId);
    }

    /**
     * Loads the plant's departments when none are set, then processes the weighing tickets
     * selected for cleanup as of today.
     */
    public void processCompleteWeighingTickets(Plant plant) throws ServerArchipelException {
        try {
            if (ABSCollectionsUtils.isEmpty(plant.getAllPlantDepartments())) {
                plant.setAllPlantDepartments(genericLoadAll(plant.getID(), PlantDepartment.class));
            }

            List<WeighingTicket> weighingTicketsNotProcessed = pdWeighingTicket.getCollectionForCleanUpAndBlockForUpdate(Date.valueOf(LocalDate.now()));
            // The loop sits inside the single try block, so an exception escaping for one ticket
            // stops the remaining tickets.
            for (WeighingTicket weighingTicket: weighingTicketsNotProcessed) {
                deliveryService.processWeighingTicketWithinTrans(weighingTicket);
            }
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
    }

    /**
     * Keeps one record per web user and page: an existing record gets the new value, otherwise a
     * new record is created.
     */
    public void saveWebUserGridSettings(long webUserID, String page, String value) throws ServerArchipelException {
        try {
            WebUserGridSettings wugs = pdWebUserGridSettings.getByWebUserIDAndPage(webUserID, page);
            if (wugs != null){
                wugs.setValue(value);
                pdWebUserGridSettings.store(wugs);
            } else {
                wugs = new WebUserGridSettings();
                wugs.setWebUser(new WEBUser(webUserID));
                wugs.setPage(page);
                wugs.setValue(value);
                pdWebUserGridSettings.create(wugs);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
    }

    /**
     * Same pattern as the grid settings, but keyed by web user, page and property.
     */
    public void saveWebUserSearchSettings(long webUserID, String page, String property, String value) throws ServerArchipelException {
        try {
            WebUserSearchSettings wugs = pdWebUserSearchSettings.getByWebUserIDPageAndProperty(webUserID, page, property);
            if (wugs != null){
                wugs.setValue(value);
                pdWebUserSearchSettings.store(wugs);
            } else {
                wugs = new WebUserSearchSettings();
                wugs.setWebUser(new WEBUser(webUserID));
                wugs.setPage(page);
                wugs.setProperty(property);
                wugs.setValue(value);
                pdWebUserSearchSettings.create(wugs);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
    }

    private void processFillWeightBasedDeliveryHistory(long plantId, long systemUserID, long plantProcessId) throws SQLException {
        pdPlantProcess.processFillWeightBasedDeliveryHistory(plantId, systemUserID, plantProcessId);

    }

}
