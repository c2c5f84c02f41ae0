package obvatia.bl.billing;

import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.ReportParam;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Status;
import obvatia.bl.invgen.InvoiceGeneratorDirectClientInvoicesForBatches;
import obvatia.bl.invgen.InvoiceParametersForDirectInvoiceEUDTO;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.pwb.Batch;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.billing.PDARTransaction;
import obvatia.dal.billing.PDARTransactionType;
import obvatia.dal.billing.PDBankInstitution;
import obvatia.dal.billing.PDCSVExport;
import obvatia.dal.billing.PDFinanceCharge;
import obvatia.dal.billing.PDGenericInvoiceHeaderForExport;
import obvatia.dal.billing.PDInvoiceCorrectionType;
import obvatia.dal.billing.PDInvoiceHeader;
import obvatia.dal.billing.PDInvoiceJobSchedule;
import obvatia.dal.billing.PDInvoiceLine;
import obvatia.dal.billing.PDPlantInvoiceFrequency;
import obvatia.dal.billing.PDRemitBatch;
import obvatia.dal.billing.PDRouteControl;
import obvatia.dal.billing.PDStop;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.delivery.PDRoute;
import obvatia.dal.delivery.PDStatus;
import obvatia.dal.garment.PDWorkOrder;
import obvatia.dal.product.PDWeekStatistics;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSCalendar;
import obvatia.util.ABSDateUtils;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

/**
 * Billing manager service: queries, updates and exports invoices, AR
 * transactions, remittance batches, route and stop data, and finance charges,
 * delegating the work to the persistence objects held in its fields.
 */
@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class BillingMgr extends GenericManager implements IBillingMgr {

    private PDRouteControl pdRouteControl;
    private PDPlantInvoiceFrequency pdPlantInvoiceFrequency;
    private PDStatus pdStatus;
    private PDInvoiceHeader pdInvoiceHeader;
    private PDInvoiceLine pdInvoiceLine;
    private PDARTransaction pdARTransaction;
    private PDRemitBatch pdRemitBatch;
    private PDARTransactionType pdARTransactionType;
    private PDCustomer pdCustomer;
    private PDProductListPerCustomer pdProductListPerCustomer;
    private PDFinanceCharge pdFinanceCharge;
    private PDInvoiceJobSchedule pdInvoiceJobSchedule;
    private PDBankInstitution pdBankInstitution;
    private PDStop pdStop;
    private PDRoute pdRoute;
    private PDGenericInvoiceHeaderForExport pdGenericInvoiceHeaderForExport;
    private PDInvoiceCorrectionType pdInvoiceCorrectionType;
    private PDWorkOrder pdWorkOrder;
    private PDCSVExport pdCSVExport;
    private PDWeekStatistics pdWeekStatistics;

    /**
     *
     * @param sc SelectionCriteria structure
     * @return List with two elements. In the first position is the list with
     * results and in the second position is a list holding the stop number and
     * the route for the delivery date ("<multiple>" when there are several)
     * @throws ServerArchipelException
     */
    public List getPendingDeliveries(SelectionCriteria sc, long distributionPointID, long customerID,
            long deliveryPointID, long fromVisitDateL, long toVisitDateL) throws ServerArchipelException {
        List data = null;
        // Two placeholders, one per slot: slot 0 becomes the stop number, slot 1 the Route. Each
        // slot keeps "" when no matching stop or route is found, so callers always receive a
        // two-element list.
        List<Object> stopRouteInfo = new ArrayList<Object>(2);
        stopRouteInfo.add("");
        stopRouteInfo.add("");
        ArrayList<Object> result = new ArrayList<Object>(2);

        Date fromVisitDate = ABSDateUtils.fromLongToDate(fromVisitDateL);
        Date toVisitDate = ABSDateUtils.fromLongToDate(toVisitDateL);

        data = pdProductListPerCustomer.getPendingDeliveries(sc, distributionPointID, customerID, fromVisitDate, toVisitDate);

        // The stop lookup takes the end of the visit-date range, round-tripped through Date. Stops
        // and routes are resolved for the last visit date only, not for every date in the range.
        List<Stop> stopInfo = getStopsForPendingDeliveries(ABSDateUtils.fromDateToLong(toVisitDate),
                customerID, deliveryPointID);

        // Exactly one stop yields its number as a String. Several stops collapse to "<multiple>"
        // instead of any one number.
        if (stopInfo != null && !stopInfo.isEmpty()) {
            if (stopInfo.size() == 1) {
                Stop s = stopInfo.get(0);
                stopRouteInfo.set(0, String.valueOf(s.getStopNumber()));
            } else {
                stopRouteInfo.set(0, "<multiple>");
            }
        }
        // Unlike the stop lookup, this passes the raw long, so both lookups must keep the same
        // date conversion.
        List<Route> routeInfo = getRoutesForPendingDeliveries(toVisitDateL, customerID, deliveryPointID);
        
        if (routeInfo != null && !routeInfo.isEmpty()) {
            if (routeInfo.size() == 1) {
                Route r = routeInfo.get(0);
                // Slot 1 holds the Route object itself when there is a single route, but a String
                // otherwise. Readers of this list must check the type before casting.
                stopRouteInfo.set(1, r);
            } else {
                stopRouteInfo.set(1, "<multiple>");
            }
        }
        // The order is fixed: query results at index 0, stop and route info at index 1.
        result.add(data);
        result.add(stopRouteInfo);
        return result;
    }

    public BankInstitution getDefaultLaundryBankInstitution() throws ServerArchipelException {
        return pdBankInstitution.getDefaultLaundryBankInstitution();
    }

    public List<InvoiceHeader> getChildInvoicesForPrintInvoiceJob(long consInvoiceID) throws ServerArchipelException {
        return pdGenericInvoiceHeaderForExport.getChildInvoicesForPrintInvoiceJob(consInvoiceID);
    }

    public List<InvoiceHeader> getInvoicesForPrintInvoiceJob(String minInvoiceJobCode, String maxInvoiceJobCode,
            String minBUCode, String maxBUCode, long minDateL, long maxDateL) throws ServerArchipelException {

        Date minDate = ABSDateUtils.fromLongToDate(minDateL);
        Date maxDate = ABSDateUtils.fromLongToDate(maxDateL);

        return pdGenericInvoiceHeaderForExport.getInvoicesForPrintInvoiceJob(minInvoiceJobCode, maxInvoiceJobCode,
                minBUCode, maxBUCode, getSession().getSysUserProfile().getID(), minDate, maxDate);
    }

    public List<InvoiceJobSchedule> getInvoiceJobSchedules(SelectionCriteria sc, long processingDate, boolean onlyScheduledJobs) throws ServerArchipelException {
        return pdInvoiceJobSchedule.getInvoiceJobSchedules(sc, ABSDateUtils.fromLongToDate(processingDate), onlyScheduledJobs);
    }

    public boolean existsARTransactionsForCustomer(long customerID) throws ServerArchipelException {
        return pdARTransaction.existsARTransactionsForCustomer(customerID);
    }

    public int checkOpenARTransactionsForCustomer(long customerID) throws ServerArchipelException {
        return pdARTransaction.checkOpenARTransactionsForCustomer(customerID);
    }

    public List<Stop> getStopsForPendingDeliveries(long deliveryDate, long customerID, long deliveryPointID)
            throws ServerArchipelException {
        return pdStop.getStopsForPendingDeliveries(ABSDateUtils.fromLongToDate(deliveryDate), customerID, deliveryPointID);
    }

    public void updatePrintDate(List invoiceHeaders, boolean updateExternalRUN) throws ServerArchipelException {
        // Calling through the proxy is needed so the REQUIRES_NEW annotation on the inner method
        // takes effect. A direct this-call would bypass the proxy and stay in the caller's
        // transaction.
        runThroughProxy(this).innerUpdatePrintDate(invoiceHeaders, updateExternalRUN);
    }

    /**
     * The print date commits in its own transaction, so it persists even if the surrounding work
     * later rolls back.
     */
    @AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
    public void innerUpdatePrintDate(List<InvoiceHeader> invoiceHeaders, boolean updateExternalRUN) throws ServerArchipelException {
        pdInvoiceHeader.updatePrintDate(invoiceHeaders, updateExternalRUN);
    }

    public long getNoOfCreditedChildrenForConsolidatedInvoices(long parentInvoiceID) throws ServerArchipelException {
        // Failures are logged and swallowed, and the method then returns 0. A 0 result therefore
        // cannot tell "no credited children" apart from a failed lookup.
        try {
            return pdInvoiceHeader.getNoOfCreditedChildrenForConsolidatedInvoices(parentInvoiceID);
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }
        return 0;
    }

    public boolean checkNotFinalizedInvoices(long customerID, long fromBUID, long invoiceFrequencyID) throws ServerArchipelException {
        //If there are no NotFinalized Invoices we can load Invoices for payment
        //otherwise we can not load Invoices for payment
        List lst = pdInvoiceHeader.getNotFinalizedInvoices(customerID, fromBUID, invoiceFrequencyID);
        // A null list counts the same as an empty one, so true means that invoices may be loaded
        // for payment.
        return ((lst == null) || (lst.isEmpty()));
    }

    public boolean getNotFinalizedInvoicesPerActivity(long customerID, long fromBUID, long activityID) throws ServerArchipelException {
        return pdInvoiceHeader.getNotFinalizedInvoicesPerActivity(customerID, fromBUID, activityID);
    }

    public boolean existsInvoiceWithEndDateBiggerThanCutOffDate(long cutOffDate,
            long customerID, long invoiceFreqID, long buID) throws ServerArchipelException {
        return pdInvoiceHeader.existsInvoiceWithEndDateBiggerThanCutOffDate(
                ABSDateUtils.fromLongToDate(cutOffDate), customerID, invoiceFreqID, buID);
    }

    public boolean existsInvoicePerActivWithEndDateBiggerThanCutOffDate(
            long cutOffDate, long customerID, long activityID, long buID) throws ServerArchipelException {
        return pdInvoiceHeader.existsInvoicePerActivWithEndDateBiggerThanCutOffDate(
                ABSDateUtils.fromLongToDate(cutOffDate), customerID, activityID, buID);
    }

    @AbsTransactional(doCommit = true)
    public void updateRouteControlSortingStatus(List<Long> routes, int option) throws ServerArchipelException {
        pdRouteControl.updateRouteControlSortingStatus(routes, option);
    }

    public PersistentObject getInvoiceCorrectionType(long id) throws ServerArchipelException {
        InvoiceCorrectionType ilt = new InvoiceCorrectionType(id);
        pdInvoiceCorrectionType.loadInfo(ilt);
        return ilt;
    }

    @AbsTransactional(doCommit = true)
    public void swapSequence(List<InvoiceCorrectionType> invCorrectionTypes) throws ServerArchipelException {
        pdInvoiceCorrectionType.swapSequence(invCorrectionTypes);
    }

    //Delegated functions to Billing Service, preparing the data for reporting
    public long getARAgingDueDate(long invoiceHeaderID) throws ServerArchipelException {
        return ABSDateUtils.fromDateToLong(billingService.getARAgingDueDate(invoiceHeaderID));
    }

    public List<ReportParam> calculateCancellationFee(long dateCancellation, long custID,
            long minDepartmentCode, long maxDepartmentCode, long minDistPoinCode, long maxDistPoinCode,
            String minProdCode, String maxProdCode, String minSizeCode, String maxSizeCode, String minFMCode, String maxFMCode) throws ServerArchipelException {
        List<ReportParam> result = new ArrayList<ReportParam>();
        try {
            // Any exception is only logged, and the caller then gets the empty list created above
            // instead of an error.
            result = Main.getBean(CalculateCancellationFee.class).calculateCancellationFee(dateCancellation,
                    custID, minDepartmentCode, maxDepartmentCode, minDistPoinCode, maxDistPoinCode, minProdCode, maxProdCode, minSizeCode, maxSizeCode, minFMCode, maxFMCode);
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
        }
        return result;
    }

    public List<ARTransaction> getPaymentForUnapply(long arTransactionID) throws ServerArchipelException {
        return pdARTransaction.getPaymentForUnapply(arTransactionID);
    }

    @AbsTransactional(doCommit = true)
    public void unapplySelectedPayment(long artransactionID, long paymentID, Map debitTransWithNeutralizingWriteOffs,
            long cashApplicationID) throws ServerArchipelException {
        pdARTransaction.unapplySelectedPayment(artransactionID, paymentID, debitTransWithNeutralizingWriteOffs, cashApplicationID);
    }

    public CostCenter getFirstCostCenterInvLineForInvHeader(InvoiceHeader invoiceHeader) throws ServerArchipelException {
        return pdInvoiceLine.getFirstCostCenterInvLineForInvHeader(invoiceHeader);
    }

    @AbsTransactional(doCommit = true)
    public void updateCostCenterInvLines(long invoiceHeaderID, long costCenterID) throws ServerArchipelException {
        pdInvoiceLine.updateCostCenterInvLines(invoiceHeaderID, costCenterID);
    }

    public List<ReportParam> paramReportsPrintDirectInvoice(List invoices, boolean passNumbers, boolean useInvoiceCopies, boolean sampleInvoice) throws ServerArchipelException {
        return paramReportsPrintDirectInvoice(invoices, passNumbers, useInvoiceCopies, 0, sampleInvoice);
    }

    public List<ReportParam> paramReportsPrintDirectInvoice(List invoices,
            boolean passNumbers, boolean useInvoiceCopies, int noOfCopies, boolean sampleInvoice) throws ServerArchipelException {
        return billingService.paramReportsPrintDirectInvoice(invoices, passNumbers, useInvoiceCopies, noOfCopies, sampleInvoice);
    }

    public List<Double> getFinancialAmountsForInvoice(long invoiceNumber) throws ServerArchipelException {
        Customer cust = pdInvoiceHeader.getCustInfoForFinancialDetails(invoiceNumber);
        return billingService.getFinancialAmounts(cust);
    }

    public boolean checkInvoicesForPayByCustomer(long customerID) throws ServerArchipelException {
        return pdInvoiceHeader.checkInvoicesForPayByCustomer(customerID);
    }

    public List<String> getWorkOrdersAndPackNotesForCancelStop(long stopID) throws ServerArchipelException {
        return pdWorkOrder.getWorkOrdersAndPackNotesForCancelStop(stopID);
    }

    public List<ARTransactionType> getARTransactionTypesForWriteOff(boolean credit) throws ServerArchipelException {
        return pdARTransactionType.getARTransactionTypesForWriteOff(credit);
    }

    public List<Route> getRoutesForPendingDeliveries(long deliveryDate, long customerID, long deliveryPointID) throws ServerArchipelException {
        return pdRoute.getRoutesForPendingDeliveries(ABSDateUtils.fromLongToDate(deliveryDate), customerID, deliveryPointID);
    }

    public List<PlantInvoiceFrequency> getInfoForComboBox(SelectionCriteria sc) throws ServerArchipelException {
        return pdPlantInvoiceFrequency.getInfoForComboBox(sc);
    }

    public long getBillToCustomerID(long delToCustomerID) throws ServerArchipelException {
        // A failed lookup is logged only and yields -1. Callers must treat -1 as "no bill-to
        // customer".
        try {
            return pdCustomer.getBillToCustomerID(delToCustomerID);
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }
        return -1;
    }

    public List<ARTransaction> getARTransSimpleCollection(SelectionCriteria sc) throws ServerArchipelException {
        return pdARTransaction.getARTransSimpleCollection(sc);
    }

    public Customer getCustomerFromInvoiceNumber(long invoiceNr) throws ServerArchipelException {
        return pdInvoiceHeader.getCustomerFromInvoiceNumber(invoiceNr);
    }

    public boolean isValidCombination(SelectionCriteria sc) throws ServerArchipelException {
        // A combination is valid only when no AR transaction matches the criteria.
        return (!pdARTransaction.existsARTransactions(sc));
    }

    public List<InvoiceHeader> getSimpleCollection(SelectionCriteria sc, long customerID, boolean allBusinessUnits) throws ServerArchipelException {
        return pdInvoiceHeader.getSimpleCollection(sc, customerID, allBusinessUnits);
    }

    @AbsTransactional(doCommit = true)
    public RemitBatch addAndGetRemitBatch(long statusID) throws ServerArchipelException {
        RemitBatch rb = new RemitBatch();
        rb.setBusinessUnit(getSession().getCurrentBusinessUnit());
        rb.setStatus(new Status(statusID));
        rb.setBatchDate(new Date(ABSCalendar.getInstance().getTime().getTime()));
        rb.setTotalAmount(0.0);

        long id = 0;
        id = pdRemitBatch.create(rb);

        // The ID from create must be set before loadInfo, because the reload is keyed by it.
        rb.setID(id);

        pdRemitBatch.loadInfo(rb);
        pdStatus.loadInfo(rb.getStatus());

        return rb;
    }

    public RemitBatch getRemitBatchWithRoute(long remitBatchID) throws ServerArchipelException {
        RemitBatch rb = new RemitBatch(remitBatchID);
        pdRemitBatch.load(rb);
        // Run after load, so the minimum route is added to an already-populated batch.
        pdRemitBatch.getMinRouteForRemitBatch(rb);
        return rb;
    }

    public List<InvoiceHeader> generateDirectClientInvoicesForBatches(CallbackObject pl,
            BusinessUnit invoiceBU, List batches, long linvoiceDate, String calledFromDialog) throws ServerArchipelException {
        try {
            InvoiceGeneratorDirectClientInvoicesForBatches invoiceGenerator = Main.getBean(InvoiceGeneratorDirectClientInvoicesForBatches.class);

            InvoiceParametersForDirectInvoiceEUDTO invoiceParametersDTO = new InvoiceParametersForDirectInvoiceEUDTO();
            //Set the Callback
            invoiceParametersDTO.setCallbackobject(pl);
            //Set the Date
            invoiceParametersDTO.setInvoiceDate(ABSDateUtils.fromLongToDate(linvoiceDate));
            //Set the Process File Name
            invoiceParametersDTO.setProcessingFileName("GenerateTestInvoices");
            //Set the Business Unit
            invoiceParametersDTO.setInvoiceBU(invoiceBU);
            //Set the calling dialog code
            invoiceParametersDTO.setDialogcode(calledFromDialog);

            //Call the actual Generation
            invoiceGenerator.doGenerate(batches, invoiceParametersDTO);
            // Invoices are read from the generator after doGenerate, so the same bean instance
            // must be used for both calls.
            return invoiceGenerator.getInvoices();
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return null;
        }
    }

    public List<InvoiceHeader> getInvoicesToPrintForBatches(List<Batch> batches) throws ServerArchipelException {
        return pdInvoiceHeader.getInvoicesToPrintForBatches(batches);
    }

    public Map<Long, List<ARTransaction>> getWriteOffTransForUnappyPayment(long artransID, boolean isPayment,
            long debitARTransactionID) throws ServerArchipelException {
        // The result stays null when the non-payment lookup returns null. In the payment case it
        // is an empty map when nothing is found.
        Map<Long, List<ARTransaction>> debitTransWithWriteOffs = null;
        List<ARTransaction> arWriteOffs = null;
        // For a payment, every debit it was applied to is checked. Only debits that actually have
        // write-offs get an entry, keyed by the debit's ID.
        if (isPayment) {
            debitTransWithWriteOffs = new HashMap<Long, List<ARTransaction>>();
            // Must find debit here
            List<ARTransaction> appliedDebits = pdARTransaction.getAppliedDebits(artransID, 0L);
            if (appliedDebits != null) {
                Iterator<ARTransaction> it = appliedDebits.iterator();
                while (it.hasNext()) {
                    ARTransaction at = it.next();
                    arWriteOffs = pdARTransaction.getWriteOffTransaction(at.getID(), false);
                    if (arWriteOffs != null && !arWriteOffs.isEmpty()) {
                        debitTransWithWriteOffs.put(at.getID(), arWriteOffs);
                    }
                }
            }
        } else {
            // For a non-payment only the given debit is checked. Its entry is added even when the
            // returned list is empty.
            List<ARTransaction> atCredit = pdARTransaction.getWriteOffTransaction(debitARTransactionID, false);
            if (atCredit != null) {
                debitTransWithWriteOffs = new HashMap<Long, List<ARTransaction>>();
                debitTransWithWriteOffs.put(debitARTransactionID, atCredit);
            }
        }

        return debitTransWithWriteOffs;
    }

    public List<ARTransaction> getARTransactionsForOpenChargesInApplyCash(SelectionCriteria sc) throws ServerArchipelException {
        return pdARTransaction.getARTransactionsForOpenChargesInApplyCash(sc);
    }

    @AbsTransactional(doCommit = true)
    public void prepareCSVExport(InvoiceHeader invoiceHeader, long csvExportSessionNo,
            int decimals, int appendixCsvType) throws ServerArchipelException {
        ExportInvoiceAppendixToCSV exportInvoiceAppendixToCSV = Main.getBean(ExportInvoiceAppendixToCSV.class);
        exportInvoiceAppendixToCSV.prepareExport(
                invoiceHeader,
                csvExportSessionNo,
                decimals,
                appendixCsvType
        );
    }

    @AbsTransactional(doCommit = true)
    public void exportToCSV(long csvExportSessionNo) throws ServerArchipelException {
        // The values are reset before exporting, so each export starts from a fresh state on the
        // bean returned by Main.getBean.
        ExportInvoiceAppendixToCSV exportInvoiceAppendixToCSV = Main.getBean(ExportInvoiceAppendixToCSV.class);
        exportInvoiceAppendixToCSV.resetValuesForExportToCostsPerWearerCSV();
        exportInvoiceAppendixToCSV.exportToCSV(csvExportSessionNo);
    }

    public long getCsvExportSessionNo() throws ServerArchipelException {
        return pdCSVExport.getCsvExportSessionNo();
    }

    public DTOExportData getRecordsForExportWeekStatistics(CallbackObject co, List<BusinessUnit> allBuIDs,
            long minBillTo, long maxBillTo, int rWeek, int year) throws ServerArchipelException {
        // Set up first so the progress listener exists before the query runs.
        ProxyCallbackProgressListenerWithLogger proxy = null;
        DTOExportData data = null;
        try {
            proxy = new ProxyCallbackProgressListenerWithLogger(co,
                    "ExportWeekStatistics",
                    "ExportWeekStatistics", getSession(), true);

            data = pdWeekStatistics.getRecordsForExportWeekStatistics(allBuIDs, minBillTo, maxBillTo, rWeek, year);
        } catch (Exception ex) {
            // On failure the progress process is ended and the error handled only if the proxy was
            // created. An exception thrown while building the proxy is swallowed, and null is
            // returned.
            if (proxy != null) {
                proxy.endProcess(getSession());
                ExceptionHandlerServer.handle(ex);
            }
        }

        // This is null when the query failed and the handler did not throw.
        return data;
    }

    public List<CostCenterInvoiceLine> getCostCenterInvoiceLines(long invoiceLineID) throws ServerArchipelException {
        return pdInvoiceLine.getCostCenterInvoiceLines(invoiceLineID);
    }

    public long getCostCenterIdFromCostCenterInvoiceLines(long invoiceHeaderID) throws ServerArchipelException {
        return pdInvoiceLine.getCostCenterIdFromCostCenterInvoiceLines(invoiceHeaderID);
    }

    @AbsTransactional(doCommit = true)
    public void removeFinanceChargesForCustomer() throws ServerArchipelException {
        pdFinanceCharge.removeFinanceChargesForCustomer();
    }

    public long existOutstandingFinanceChargesForCustomer() throws ServerArchipelException {
        // The outstanding-charge result is converted from a Date to a long for the caller, not
        // returned as a count or a flag.
        return ABSDateUtils.fromDateToLong(pdFinanceCharge.existOutstandingFinanceChargesForCustomer());
    }
}
