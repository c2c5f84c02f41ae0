package obvatia.bl.billing;
import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.ContextAbsLogProcessJobCreation;
import obvatia.bl.applicationaccess.LogProcessJob;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.billing.teapps.TeappsExport;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.invgen.InvoiceGeneratorClientExcessAmounts;
import obvatia.bl.invgen.InvoiceParametersForDirectInvoiceEUDTO;
import obvatia.bl.plant.BusinessUnit;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsTransactional;
import obvatia.dal.billing.PDARTransaction;
import obvatia.dal.billing.PDARTransactionType;
import obvatia.dal.billing.PDCreditCardTransaction;
import obvatia.dal.billing.PDGenericInvoiceHeaderForExport;
import obvatia.dal.billing.PDInvoiceAppendix;
import obvatia.dal.billing.PDInvoiceHeader;
import obvatia.dal.billing.PDInvoiceLine;
import obvatia.dal.billing.PDPaymentTransaction;
import obvatia.dal.billing.PDRemitBatch;
import obvatia.dal.billing.PDRouteAssistantTransaction;
import obvatia.dal.billing.PDRouteTransaction;
import obvatia.dal.delivery.PDRouteStop;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.dto.invgen.CreditIHinstallDateLoggingDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.ABSDateUtils;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;
import java.io.IOException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

/**
 * Billing facade over the PD* data-access objects and the billing helper beans. Class-level
 * AbsTransactional applies to every method; the ones that write override it with doCommit = true.
 */
@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class BillingMgr extends GenericManager implements IBillingMgr {
    private PDRouteStop pdRouteStop;
    private PDInvoiceHeader pdInvoiceHeader;
    private PDInvoiceLine pdInvoiceLine;
    private PDARTransaction pdARTransaction;
    private PDRemitBatch pdRemitBatch;
    private PDARTransactionType pdARTransactionType;
    private PDInvoiceAppendix pdInvoiceAppendix;
    private PDCreditCardTransaction pdCreditCardTransaction;
    private PDBusinessUnit pdBusinessUnit;
    private PDGenericInvoiceHeaderForExport pdGenericInvoiceHeaderForExport;

    private PDRouteAssistantTransaction pdRouteAssistantTransaction;
    private PDPaymentTransaction pdPaymentTransaction;
    private PDRouteTransaction pdRouteTransaction;

    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;


    @Override
    public RouteAssistantTransaction loadRATforPermanentStopChange(long ratID)
            throws ServerArchipelException {
        return pdRouteAssistantTransaction.loadRATforPermanentStopChange(ratID);
    }

    @Override
    public List<RouteStop> getRouteStops(long routeID, long dateActive)
            throws ServerArchipelException {
        // The date arrives as a long and is converted with ABSDateUtils before the query, as in
        // the other date-taking methods here.
        return pdRouteAssistantTransaction.getRouteStops(routeID, ABSDateUtils
                .fromLongToDate(dateActive));
    }

    @AbsTransactional(doCommit = true)
    @Override
    public void createNewPermanentRouteStop(RouteAssistantTransaction rat)
            throws ServerArchipelException {
        pdRouteStop.createNewPermanentRouteStop(rat);

    }

    @Override
    public PersistentObject getPaymentTransaction(long id)
            throws ServerArchipelException {
        // The object is created with only its ID and filled in place by load, so the returned
        // instance is the one passed to the DAO.
        PaymentTransaction pt = new PaymentTransaction(id);
        pdPaymentTransaction.load(pt);
        return pt;
    }

    @Override
    public List<PaymentTransaction> getAllPaymentTransactions(
            SelectionCriteria sc, boolean isNew, boolean isCorrected,
            boolean isError, boolean isProcessed)
            throws ServerArchipelException {
        return pdPaymentTransaction.getCollection(sc, isNew, isCorrected,
                isError, isProcessed);
    }

    @AbsTransactional(doCommit = true)
    @Override
    public void updatePaymentTransaction(PersistentObject obj)
            throws ServerArchipelException {
        // The cast throws ClassCastException for any PersistentObject that is not a
        // PaymentTransaction.
        PaymentTransaction pt = (PaymentTransaction) obj;
        pdPaymentTransaction.store(pt);
    }


    public void importReconciliationFile(String remark, long dialogID)
            throws ServerArchipelException {
        pdInvoiceHeader.importReconciliationFile(remark, dialogID);
    }

    public void importNotReconciliatedPayments(String remark, long dialogID)
            throws ServerArchipelException {
        pdInvoiceHeader.importNotReconciliatedPayments(remark, dialogID);
    }


    public long exportCustomerData(long dialogID, boolean notexported,
                                   String minbucode, String maxbucode, long mincustomer,
                                   long maxcustomer, long mindate, long maxdate)
            throws ServerArchipelException {

        return pdInvoiceHeader.exportCustomerData(dialogID, notexported,
                minbucode, maxbucode, mincustomer, maxcustomer, ABSDateUtils
                        .fromLongToDate(mindate), ABSDateUtils.fromLongToDate(maxdate));

    }

    public void exportInvoiceData(boolean notexported, String minbucode,
                                  String maxbucode, long mincustomer, long maxcustomer, long mindate,
                                  long maxdate, long abslogprocessjobid)
            throws ServerArchipelException {
        pdGenericInvoiceHeaderForExport.exportInvoiceData(notexported, minbucode, maxbucode, mincustomer, maxcustomer, ABSDateUtils
                .fromLongToDate(mindate), ABSDateUtils.fromLongToDate(maxdate), abslogprocessjobid);

    }

    @Override
    public void processPaymentTransaction(CallbackObject pl,
                                          List<PaymentTransaction> paymentTransactions, String remark)
            throws ServerArchipelException {
        new PaymentTransactionProcedures(getSession())
                .processPaymentTransaction(pl, paymentTransactions, remark, pdInvoiceHeader);

    }

    @Override
    public void processOpenCredit(CallbackObject pl,
                                  List<PaymentTransaction> paymentTransactions, String remark)
            throws ServerArchipelException {
        new PaymentTransactionProcedures(getSession())
                .processOpenCredit(paymentTransactions, remark, pdInvoiceHeader);
    }

    @Override
    public boolean hasCreditedInvoiceLines(long parentInvoiceID,
                                           boolean useForPartialCrediting) throws ServerArchipelException {
        // Any failure is logged and reported as false, so a caller cannot tell "no credited lines"
        // from a failed lookup.
        try {
            return pdInvoiceHeader.hasCreditedInvoiceLines(parentInvoiceID,
                    useForPartialCrediting);
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
            return false;
        }
    }

    /**
     * Creates a credit invoice header for the given original invoice header.
     * If the original invoice header has no invoice lines, nothing is created.
     *
     * @param originalInvoiceHeader
     * @param creditReasonCode      Credit reason code.
     */
    @AbsTransactional(doCommit = true)
    @Override
    public CreditIHinstallDateLoggingDTO addManualCreditInvoiceHeader(InvoiceHeader originalInvoiceHeader,
                                                                      List<String> invoiceComments, ReasonCode creditReasonCode) throws ServerArchipelException {
        // An original invoice without lines yields a DTO holding -1 instead of a credit header,
        // and CreditInvoiceService is never called.
        if (ABSCollectionsUtils.isEmpty(originalInvoiceHeader.getInvoiceLines())) {
            return new CreditIHinstallDateLoggingDTO(-1L);
        }
        return Main.getBean(CreditInvoiceService.class).addManualCreditInvoiceHeader(originalInvoiceHeader, false,
                true, invoiceComments, true, creditReasonCode);


    }


    @Override
    public ARTransactionType getARTransactionTypeForUsage(int usage,
                                                          boolean credit) throws ServerArchipelException {
        // Stays null when the lookup throws, so callers get null both for a missing type and for
        // an error.
        ARTransactionType tt = null;
        try {
            tt = pdARTransactionType.getARTransactionTypeForUsage(usage,
                    credit);

        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }
        return tt;
    }

    @AbsTransactional(doCommit = true)
    @Override
    public void resendBatch(CallbackObject pl, List credicardTransactions,
                            long buID, RemitBatch rb, String dialogCode)
            throws ServerArchipelException {
        // Cancellation by the user is logged and then rethrown, so the caller still sees the
        // ProcessCancelledException. Other exceptions pass through unlogged here.
        try {
            ProcessCreditCardTransactionsFactory.getProcessCreditCardTransaction()
                    .resendBatch(pl, credicardTransactions, buID, rb, null, dialogCode);
        } catch (ProcessCancelledException pce) {
            ExceptionHandlerServer.addToLog("Process ResendBatch cancelled by user!");
            throw pce;
        }


    }

    @AbsTransactional(doCommit = true)
    @Override
    public void refundTransactions(CallbackObject pl, List<Long> transactions,
                                   long buID, List<ARTransaction> refundARTrans, boolean fullRefund,
                                   double refundAmount, String remark, String dialogCode) throws ServerArchipelException {
        // Same cancellation handling as resendBatch: log, then rethrow.
        try {
            ProcessCreditCardTransactionsFactory.getProcessCreditCardTransaction().refundTransactions(pl,
                    transactions, buID, refundARTrans, fullRefund, refundAmount, remark, null, dialogCode);
        } catch (ProcessCancelledException pce) {
            ExceptionHandlerServer.addToLog("Process RefundTransactions cancelled by user!");
            throw pce;
        }
    }

    @Override
    public <T extends PersistentObject> String testCreditCardCredentials(T creditCardDto)
            throws ServerArchipelException {
        return ProcessCreditCardTransactionsFactory.getProcessCreditCardTransaction().testCredentials(creditCardDto);
    }

    @AbsTransactional(doCommit = true)
    public boolean changePasswordForSFTPAccount(long buID, String password,
                                                String oldPassword, Timestamp currentTimestamp) throws ServerArchipelException {

        return pdBusinessUnit.changePasswordForSFTPAccount(buID, password,
                oldPassword, currentTimestamp);

    }

    public boolean existNotExportedInvStralfors(long oldDebtorID) throws ServerArchipelException {

        return pdInvoiceHeader.existNotExportedInvStralfors(oldDebtorID);

    }

    public boolean existNotExportedInvItella(long oldDebtorID) throws ServerArchipelException {

        return pdInvoiceHeader.existNotExportedInvItella(oldDebtorID);

    }

    public boolean isInvoiceLineCredited(long invLineID) throws ServerArchipelException {

        return pdInvoiceLine.isInvoiceLineCredited(invLineID);

    }

    public boolean checkIfExistsRouteStop(int stopNumber, long dateActive,
                                          long routeID) throws ServerArchipelException {
        return pdRouteStop.checkIfExistsRouteStop(stopNumber, ABSDateUtils
                .fromLongToDate(dateActive), routeID);

    }


    @AbsTransactional(doCommit = true)
    @Override
    public List<InvoiceHeader> finalizeInvoices(CallbackObject pl, List selectedManualInvoices,
                                                boolean hasWeekStatistics, boolean fromMaintainInvoices,
                                                boolean includeExternalInvoices,
                                                boolean shouldExportToTEAPPS) throws ServerArchipelException {

        // The proxy wraps the caller's listener so progress can be driven here and by the
        // finalization and export steps.
        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
        try {
            proxyPL.startProcess();
            // One bar unit for finalization and one more only when the TEAPPS export runs, so the
            // bar reaches its end in both cases.
            proxyPL.setNoOfUnitsBar(shouldExportToTEAPPS ? 2 : 1);
            InvoiceFinalization invoiceFinalization = Main.getBean(InvoiceFinalization.class);
            // The export below receives exactly the headers returned by finalization, so it runs
            // only after finalization completes.
            List<InvoiceHeader> result = invoiceFinalization.finalizeInvoices(proxyPL, selectedManualInvoices, -1, -1, -1, -1,
                    null, true, true, false, null, true, false, -1, -1, includeExternalInvoices,
                    false, false, -1, null, false, false, hasWeekStatistics, fromMaintainInvoices);
            if (shouldExportToTEAPPS) {
                TeappsExport teapps = Main.getBean(TeappsExport.class);
                teapps.exportToTeapps(proxyPL, result);
                proxyPL.incrementBar();
            }
            return result;
        } catch (IOException e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "Finalize Invoices");
            return null;
        }
    }

    @Override
    public List<ARTransaction> getARTransactionForComboBox(long cctArtransID)
            throws ServerArchipelException {

        // Errors are logged and answered with null instead of an empty list.
        try {
            return pdARTransaction.getARTransactionForComboBox(cctArtransID);
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
            return null;
        }
    }

    @Override
    public int checkInvoiceNumber(long invoiceNumber, long customerID)
            throws ServerArchipelException {
        // On failure this returns 1, the same value the DAO may return for a real result, so an
        // error is not distinguishable by the caller.
        try {
            return pdInvoiceHeader.checkInvoiceNumber(invoiceNumber, customerID);

        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
            return 1;
        }
    }

    @Override
    public RemitBatch checkRemitBatchContainingNewCCT(Map<RemitBatch, Integer> noOfCCTPerRB)
            throws ServerArchipelException {
        try {
            // Returns the first batch, in map iteration order, whose stored count is now exceeded.
            // The order is whatever the map's implementation gives.
            if (!noOfCCTPerRB.isEmpty()) {
                Iterator iterator = noOfCCTPerRB.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<RemitBatch, Integer> pairs = (Map.Entry) iterator.next();
                    // If the count lookup fails, x stays -1, so that batch is returned only if its
                    // expected count is below -1, which effectively skips it.
                    int x = -1;
                    try {
                        x = pdCreditCardTransaction.getNumberOfNewCCTInARemitBatch(pairs.getKey().getID());
                    } catch (Exception ex) {
                        ExceptionHandlerServer.handleWithLogOnly(ex, "");
                    }
                    // the first remit batch that now holds more new transactions than counted
                    if (pairs.getValue() < x) {
                        return pairs.getKey();
                    }


                }
            }

        } catch (Exception ex) {
            // Any other failure, such as a null map, is logged and ends in the null return below.
            ExceptionHandlerServer.handleWithLogOnly(ex, "");

        }
        // Null means no batch gained new transactions, or the check could not run.
        return null;
    }

    @Override
    public BusinessUnit loadBUforCreditCard(long buID)
            throws ServerArchipelException {
        return pdBusinessUnit.loadBUforCreditCard(buID);
    }

    @AbsTransactional(doCommit = true)
    public void cancelCreditCardTransaction(CallbackObject pl, CreditCardTransaction parentCreditCardTrans,
                                            ARTransactionType arTransType, String remarkText, int action,
                                            boolean cancelStatement, long buID) throws ServerArchipelException {
        try {
            ProcessCreditCardTransactionsFactory.getProcessCreditCardTransaction()
                    .cancelTransaction(pl, parentCreditCardTrans, arTransType, remarkText, action, cancelStatement, buID);
        } catch (ProcessCancelledException pce) {
            ExceptionHandlerServer.addToLog("Process CancelCreditCardTransaction cancelled by user!");
            throw pce;
        }


    }

    @Override
    public SoilCount getSoilCountForInternalCalc(long dipID, long customerID, long ldate,
                                                 boolean calledFromCleanroomBatch, long washingProcessID,
                                                 long cleanroomBatchID, boolean fromInscan) throws ServerArchipelException {

        SettlementAndSoilCountProcessing settlementAndSoilCountProcessing =
                Main.getBean(SettlementAndSoilCountProcessing.class);

        return settlementAndSoilCountProcessing.getSoilCountForInternalCalc(dipID, customerID, ldate,
                calledFromCleanroomBatch, washingProcessID, cleanroomBatchID, fromInscan);

    }

    @Override
    public List<InvoiceAppendix> getCollectionForDirectInvoiceAppendixes(SelectionCriteria sc)
            throws ServerArchipelException {
        return pdInvoiceAppendix.getCollectionForDirectInvoiceAppendixes(sc);

    }

    @Override
    public void exportAccPac(CallbackObject pl) throws ServerArchipelException {
        // Starts at -1 and keeps that value if no job object is created; the log file is then
        // opened with -1 as its job ID.
        long absLogProcessJobID = -1L;
        int settingLogDestination = -1;
        ScheduledProcessLogFile logProcessing = null;
        String folderName = null;
        // The start time is taken before any work so the log file name or header reflects when the
        // export began.
        Timestamp startTimestamp = Timestamp
                .valueOf(LocalDateTime.now());
        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
        try {
            proxyPL.startProcess();
            proxyPL.setNoOfUnitsBar(1);
            // The log destination comes from the plant of the current session's business unit.
            settingLogDestination = ScheduledProcessLogFile
                    .getSettingLogDestination(getSession()
                            .getCurrentBusinessUnit().getPlant());

            folderName = systemSettingsAndModulesMgr
                    .getStringSettingValue("FINEXPORTDIRECTORY");

            LogProcessJob logProcessJob = Main.getBean(LogProcessJob.class);
            ContextAbsLogProcessJobCreation contextAbsLogprocess = new ContextAbsLogProcessJobCreation("MaintainARInvoices");
            AbsLogProcessJob absLogProcessJob = logProcessJob.createAbsLogProcessJobObject(contextAbsLogprocess);
            if (absLogProcessJob != null) {
                absLogProcessJobID = absLogProcessJob.getID();
            }
            // A failure to open the log file is only logged, so the export still runs without a
            // log file.
            try {
                logProcessing = new ScheduledProcessLogFile(
                        "Export invoices to Accpac",
                        String.valueOf(startTimestamp), null,
                        0, absLogProcessJobID,
                        settingLogDestination, folderName);
            } catch (ServerArchipelException e) {
                ExceptionHandlerServer.handleWithLogOnly(e, "");
            }
            // Without a log file the export is called with part ID -1.
            long absLogProcessJobPartID = logProcessing != null ? logProcessing.getAbsLogProcessJobPartID() : -1L;
            Map<Integer, Object> mapResult = pdInvoiceHeader.callAccPacExport(absLogProcessJobPartID);
            //result MO_OK 0
            int result = (Integer) mapResult.get(5);
            if (result != 0) {
                // On failure key 4 holds the message shown to the user.
                proxyPL.setMessage((String) mapResult.get(4));
            } else {
                // On success key 6 is shown after the export file message and key 7 after the
                // invoice message.
                proxyPL.setMessage(getResourceBundle()
                        .getString("msgCreateExportFile")
                        + " "
                        + mapResult.get(6)
                        + ".");
                proxyPL.setMessage(getResourceBundle().getString(
                        "msgInvoiceExp")
                        + mapResult.get(7));
            }
            proxyPL.incrementBar();
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            // Runs on success and failure alike so the progress dialog is closed and an opened log
            // file is ended.
            proxyPL.endProcess(getSession());
            if (logProcessing != null) {
                logProcessing.end();
            }
        }
    }

    @Override
    public boolean isBuDefinedInBusinessUnitsPerUserGroupForCurrentUser(
            long businessUnitID, long customerID)
            throws ServerArchipelException {
        return pdRemitBatch
                .isBuDefinedInBusinessUnitsPerUserGroupForCurrentUser(
                        businessUnitID, customerID);

    }

    @Override
    public List<InvoiceHeader> getCollectionForClientRestExcessAmounts(SelectionCriteria sc)
            throws ServerArchipelException {
        try {
            // Errors are logged and answered with null instead of an empty list.
            return pdInvoiceLine.getCollectionForClientRestExcessAmounts(sc);


        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
            return null;
        }
    }

    @Override
    public void generateClientExcessAmountInvoices(CallbackObject pl, List customers,
                                                   long invoiceDate) throws ServerArchipelException {
        try {
            InvoiceGeneratorClientExcessAmounts invoiceGeneratorClientExcessAmounts =
                    Main.getBean(InvoiceGeneratorClientExcessAmounts.class);

            // The direct-invoice EU parameter DTO is reused to carry the excess-amount settings.
            // The dialog code and file name identify this run.
            InvoiceParametersForDirectInvoiceEUDTO invoiceParametersForClientExcessAmountsDTO =
                    new InvoiceParametersForDirectInvoiceEUDTO();
            invoiceParametersForClientExcessAmountsDTO.setCallbackobject(pl);
            invoiceParametersForClientExcessAmountsDTO.setInvoiceDate(ABSDateUtils.fromLongToDate(invoiceDate));
            invoiceParametersForClientExcessAmountsDTO.setProcessingFileName("ClientExcessAmountInvoices");
            invoiceParametersForClientExcessAmountsDTO.setDialogcode("ClientExcessAmount");

            invoiceGeneratorClientExcessAmounts.doGenerate(customers, invoiceParametersForClientExcessAmountsDTO);

        } catch (Exception ex) {
            // Unlike the lookups, errors here go to the full handler instead of being logged only.
            ExceptionHandlerServer.handle(ex);
        }
    }

    @Override
    public List<InvoiceLineExcessAmount> getCollectionInvoiceLineExcessAmount(SelectionCriteria sc)
            throws ServerArchipelException {
        try {
            // Errors are logged and answered with null.
            return pdInvoiceLine.getCollectionInvoiceLineExcessAmount(sc);


        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
            return null;
        }
    }

    @AbsTransactional(doCommit = true)
    @Override
    public void saveApprovalStatusForRouteTransactions(List<RouteTransaction> list) throws ServerArchipelException {
        // Transactions are grouped by status so each status needs one bulk update instead of one
        // update per row.
        List<RouteTransaction> approvedRouteTransactions = new ArrayList<>();
        List<RouteTransaction> rejectedRouteTransactions = new ArrayList<>();
        List<RouteTransaction> pendingRouteTransactions = new ArrayList<>();

        // approval status: 1 approved, 2 rejected, 0 pending
        for (RouteTransaction rt :
                list) {
            // Statuses other than 0, 1 and 2 fall into no list and are not written.
            if (rt.getApprovalStatus() == 1) {
                approvedRouteTransactions.add(rt);
            }
            if (rt.getApprovalStatus() == 2) {
                rejectedRouteTransactions.add(rt);

            }

            if (rt.getApprovalStatus() == 0) {
                pendingRouteTransactions.add(rt);

            }

        }
        // Empty groups are skipped so no update is issued with an empty list.
        if (!approvedRouteTransactions.isEmpty()) {
            pdRouteTransaction.updateRouteTransactionsApprovalStatus(approvedRouteTransactions, 1);
        }
        if (!rejectedRouteTransactions.isEmpty()) {
            pdRouteTransaction.updateRouteTransactionsApprovalStatus(rejectedRouteTransactions, 2);

        }
        if (!pendingRouteTransactions.isEmpty()) {
            pdRouteTransaction.updateRouteTransactionsApprovalStatus(pendingRouteTransactions, 0);

        }

    }

    @Override
    public InvoiceLineExcessAmount getInvoiceLineExcessAmountDummy(long ihID) throws ServerArchipelException {
        return pdInvoiceLine.getInvoiceLineExcessAmountDummy(ihID);
    }

    @Override
    public PersistentObject getSoilCountAfterProcessingForInternalCalc(SoilHeader soilCount,
                                                                       boolean loadCirculatingInventory, boolean fromSoilCountEntryPerConsPoint,
                                                                       boolean calledFromCleanroomBatch, long washingProcessID,
                                                                       long cleanroomBatchID) throws ServerArchipelException {
        // Delegates to the overload, passing false as its last argument.
        return getSoilCountAfterProcessingForInternalCalc(soilCount, loadCirculatingInventory,
                fromSoilCountEntryPerConsPoint, calledFromCleanroomBatch,
                washingProcessID, cleanroomBatchID, false);

    }

}
