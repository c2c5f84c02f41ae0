package obvatia.bl.billing;
import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.invgen.line.InvoiceLineBudgetProtection;
import obvatia.bl.invgen.streamline.CreditFlowService;
import obvatia.bl.price.GenericSpecialChargePrice;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsTransactional;
import obvatia.dal.applicationaccess.PDContact;
import obvatia.dal.billing.PDARTransaction;
import obvatia.dal.billing.PDCreditCardTransaction;
import obvatia.dal.billing.PDCustomerSpecialCharge;
import obvatia.dal.billing.PDInvoiceHeader;
import obvatia.dal.billing.PDInvoiceLineSubType;
import obvatia.dal.billing.PDInvoiceLineTax;
import obvatia.dal.billing.PDPlantInvoiceFrequency;
import obvatia.dal.billing.PDRouteControl;
import obvatia.dal.billing.PDRouteControlExtraInfo;
import obvatia.dal.billing.PDRouteTransaction;
import obvatia.dal.billing.PDSoilTicket;
import obvatia.dal.billing.PDSpecialCharge;
import obvatia.dal.customer.PDCustomerCreditCardHist;
import obvatia.dal.garment.PDReasonCode;
import obvatia.dal.garment.PDWorkOrder;
import obvatia.dal.garment.PDWorkOrderLine;
import obvatia.dal.price.PDPriceListPerCustomer;
import obvatia.dto.DTOAccountsReceivable;
import obvatia.dto.DTONumber;
import obvatia.dto.billing.DTOCashInSummary;
import obvatia.dto.billing.DTOInvoiceHeaderDetails;
import obvatia.dto.delivery.DTORouteCheckInCounts;
import obvatia.dto.delivery.DTORouteCheckInReviewStatus;
import obvatia.dto.invgen.CreditFlowDTO;
import obvatia.dto.webx.WorkOrderLineRouteCheckInDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class BillingMgr extends GenericManager implements IBillingMgr {

    private PDSpecialCharge pdSpecialCharge;
    private PDCustomerSpecialCharge pdCustomerSpecialCharge;
    private PDRouteControl pdRouteControl;
    private PDPlantInvoiceFrequency pdPlantInvoiceFrequency;
    private PDInvoiceHeader pdInvoiceHeader;
    private PDARTransaction pdARTransaction;
    private PDSoilTicket pdSoilTicket;
    private PDCreditCardTransaction pdCreditCardTransaction;
    private PDContact pdContact;
    private PDReasonCode pdReasonCode;
    private PDWorkOrder pdWorkOrder;
    private PDRouteTransaction pdRouteTransaction;
    private PDCustomerCreditCardHist pdCustomerCreditCardHist;
    private PDInvoiceLineTax pdInvoiceLineTax;
    private PDRouteControlExtraInfo pdRouteControlExtraInfo;
    private PDWorkOrderLine pdWorkOrderLine;
    private PDInvoiceLineSubType pdInvoiceLineSubType;
    private PDPriceListPerCustomer pdPriceListPerCustomer;
    private CreditFlowService creditFlowService;

    public boolean hasCreditCardHistory(long customerID) throws ServerArchipelException {
        return pdCustomerCreditCardHist.hasCreditCardHistory(customerID);
    }

    public List<CreditCardTransaction> getUnsettledOrCancelledTransactionsWithNoARTrans(SelectionCriteria sc) throws ServerArchipelException {
        return pdCreditCardTransaction.getUnsettledOrCancelledTransactionsWithNoARTrans(sc);
    }

    public CreditCardTransaction loadCreditCardTransaction(long creditCardTransactionID) throws ServerArchipelException {
        return billingService.loadCreditCardTransaction(creditCardTransactionID);
    }

    @AbsTransactional(doCommit = true)
    public DTOPaymentInfo processEBIZPaymentFailed(Customer cust, long transactionLookupKey, long transRefNum, double authAmount)
            throws ServerArchipelException {
        // The decline is handled by the USA ePay web processor bean, fetched at call time. The
        // result is committed with this method's transaction.
        return Main.getBean(ProcessCreditCardTransactionUSAEPayWeb.class).processingPaymentDeclined(cust, transactionLookupKey,
                transRefNum, authAmount);
    }

    public List<InvoiceLineTax> getInvoiceLineTaxDetails(long invoiceLineID) throws ServerArchipelException {
        return pdInvoiceLineTax.getInvoiceLineTaxDetails(invoiceLineID);
    }

    @AbsTransactional(doCommit = true)
    public void updateRouteTransactionWithNewRouteControlForUndeliverableStop(long stopId, long routeControlId)
            throws ServerArchipelException {
        // The route transaction found for the stop gets the new route control ID written into its
        // numbervalue3 column.
        long routeTransactionID = pdRouteTransaction.getRouteTransactionWithNewRouteControlForUndeliverableStop(stopId);
        this.genericUpdateColumn(RouteTransaction.class, "routeTransaction",
                "numbervalue3", "routetransaction_id", routeTransactionID, routeControlId);
    }

    public DTOCashInSummary getDTOCashInSummary(long routeControlID) throws ServerArchipelException {
        return billingService.getDTOCashInSummary(routeControlID);
    }

    public DTORouteCheckInCounts getTabsCountsForRouteCheckInScreen(long routeControlID, String routeCode) throws ServerArchipelException {
        // The counts from the route transactions come first. The contacts and the A/R count are
        // then added on top of that same object.
        DTORouteCheckInCounts dto = getDTORouteCheckInCounts(routeControlID);

        dto.setContacts(pdContact.getCountForContactsTab(routeControlID, routeCode));
        // The contact count is taken from the size of the list that was just loaded, so the two
        // always agree.
        dto.setNoOfContacts(dto.getContacts().size());

        // The A/R count comes from a separate query, not from the size of a loaded list.
        dto.setNoOfAccountsReceivables(billingService.getOpenDebitARTransactionsCount(routeControlID));

        return dto;
    }

    public DTORouteCheckInCounts getDTORouteCheckInCounts(long routeControlID) throws ServerArchipelException {
        return pdRouteTransaction.getTabsCountsForRouteCheckInScreen(routeControlID);
    }

    public List<CustomerSpecialCharge> getCustomerSpecialCharges(long customerID) throws ServerArchipelException {
        return pdCustomerSpecialCharge.getCustomerSpecialCharges(customerID);
    }

    public GenericSpecialChargePrice findCustomerSpecialChargePrice(SpecialCharge specialCharge, Customer customer,  long lInvoiceDate, boolean searchPriorTo) throws ServerArchipelException {
        // The invoice date arrives as a long and is converted to a SQL date before the price
        // lookup. searchPriorTo is passed through unchanged.
        Date invoiceDate = ABSDateUtils.fromLongToDate(lInvoiceDate);
        InvoiceManualMaintenance invoiceManualMaintenance = Main.getBean(InvoiceManualMaintenance.class);
        return invoiceManualMaintenance.findCustomerSpecialChargePrice(specialCharge, customer, invoiceDate, searchPriorTo);
    }

    public List<InvoiceLineSubType> getDescriptionForInvoiceLineSubtypeBasedOnTypes(int invoicelineType, int invoicelineSubTypeMin, int invoicelineSubTypeMax, long plantLanguageID) throws ServerArchipelException {
        return pdInvoiceLineSubType.getDescriptionForInvoiceLineSubtypeBasedOnTypes(invoicelineType, invoicelineSubTypeMin,
                invoicelineSubTypeMax, plantLanguageID);
    }

    public List<CustomerSpecialCharge> getAllFANotDepOnInvAmtSpecialCharges(InvoiceHeader invoiceHeader) throws ServerArchipelException {
        InvoiceManualMaintenance invoiceManualMaintenance = Main.getBean(InvoiceManualMaintenance.class);
        return invoiceManualMaintenance.getAllFANotDepOnInvAmtSpecialCharges(invoiceHeader);
    }

    public List<? extends SpecialCharge> getAllFASpecialChargeNoManualSpecCharge(InvoiceHeader invoiceHeader, boolean removeManualSpecialCharges)throws ServerArchipelException {
        InvoiceManualMaintenance invoiceManualMaintenance = Main.getBean(InvoiceManualMaintenance.class);
        return invoiceManualMaintenance.getAllFASpecialChargeNoManualSpecCharge(invoiceHeader, removeManualSpecialCharges);
    }

    @AbsTransactional(doCommit = true)
    public void markRouteControlExtraInfoFieldReviewed(DTORouteCheckInReviewStatus.ReviewCategory reviewCategory, long routeControlID, boolean isReviewed) throws ServerArchipelException {
        // An existing row is updated column by column. Otherwise a new row is created that carries
        // only the requested flag, and every other review flag keeps the constructor's default.
        if (pdRouteControlExtraInfo.existsRouteControlExtraInfo(routeControlID)) {
            pdRouteControlExtraInfo.markRouteControlExtraInfoFieldReviewed(reviewCategory, routeControlID, isReviewed);
        }
        else {
            RouteControlExtraInfo routeControlExtraInfo = new RouteControlExtraInfo(routeControlID);
            // A category not listed here still creates the row, but with no flag set from
            // isReviewed.
            switch (reviewCategory) {
                case INVOICEADJUSTMENTREVIEW:
                    routeControlExtraInfo.setInvoiceAdjustmentReview(isReviewed);
                    break;
                case WEARERMAINTENANCEREVIEW:
                    routeControlExtraInfo.setWearerMaintenanceReview(isReviewed);
                    break;
                case SOILCOUNTREVIEW:
                    routeControlExtraInfo.setSoilCountReview(isReviewed);
                    break;
                case CONTACTSREVIEW:
                    routeControlExtraInfo.setContactsReview(isReviewed);
                    break;
                case ARDEBTREVIEW:
                    routeControlExtraInfo.setAccountsReceivableReview(isReviewed);
                    break;
                case NEXTROUTEREVIEW:
                    routeControlExtraInfo.setNextRoutePreview(isReviewed);
                    break;
                case CUSTOMERHOLDREVIEW:
                    routeControlExtraInfo.setCustomerHoldReview(isReviewed);
                    break;
            }

            pdRouteControlExtraInfo.create(routeControlExtraInfo);
        }
    }

    public List<WorkOrderLineRouteCheckInDTO> getWorkOrderLinesForWebOrdersTab(long routeID, SelectionCriteria conditions, String routeCode, long plantID) throws ServerArchipelException {
        return pdWorkOrderLine.getWorkOrderLinesForWebOrdersTab(routeID, conditions, routeCode, plantID);
    }

    @AbsTransactional(doCommit = true)
    public void updateWorkOrdersFromWebX(List<WorkOrderLineRouteCheckInDTO> linesChanged) throws ServerArchipelException {
        billingService.updateWorkOrdersFromWebX(linesChanged);
    }

    public List<DTOAccountsReceivable> getOpenDebitARTransactions(RouteControl rc) throws ServerArchipelException {
        return billingService.getOpenDebitARTransactions(rc);
    }

    public List<ReasonCode> getBillingAdjustmentReasonCodes() throws ServerArchipelException {
        return pdReasonCode.getBillingAdjustmentReasonCodes();
    }

    @AbsTransactional(doCommit = true)
    public void updateRouteTransactionsFromWebX(List<RouteTransaction> linesChanged, List<RouteTransaction> approveRejectRouteTransactionsChanged) throws ServerArchipelException {
        // The approve/reject list is prepared before any update runs. The same list then drives
        // the approve/reject step and the additional step. The reason-code and rebill list is
        // updated in between and is never prepared.
        billingService.prepareRTBeforeUpdateFromWebX(approveRejectRouteTransactionsChanged);
        billingService.updateRouteTransactionsFromWebXReasonCodeAndRebill(linesChanged);
        billingService.updateRouteTransactionsFromWebXApproveReject(approveRejectRouteTransactionsChanged);
        billingService.updateRouteTransactionAdditionalFromWebX(approveRejectRouteTransactionsChanged, true);
    }

    public boolean existsNextRouteControl(String routeCode, long currentDrivingDate) throws ServerArchipelException {
        // This runs the same lookup as getNextRouteControlByCode but only tests it for null, which
        // avoids the reload that method does for the check-in screen.
        return pdRouteControl.getNextRouteControlByCode(routeCode,
                ABSDateUtils.fromLongToDate(currentDrivingDate)) != null;
    }

    public RouteControl getNextRouteControlByCode(String routeCode, long currentDrivingDate) throws ServerArchipelException {
        RouteControl nextDeliveryRoute = pdRouteControl.getNextRouteControlByCode(routeCode, ABSDateUtils.fromLongToDate(currentDrivingDate));
        // When a next route exists, it is reloaded through the check-in screen query so that the
        // caller gets the same fields as that screen. When none exists, null is returned.
        if(nextDeliveryRoute!=null) {
            SelectionCriteria selectionCriteria = new SelectionCriteria();
            selectionCriteria.addCondition("routeControlID", 1, nextDeliveryRoute.getID(), 9);
            List<RouteControl> routeControlList = getRoutesForCheckInScreen(selectionCriteria);
            // The lookup filters on the ID of a route control that was just found, so at least one
            // row is expected. An empty result would throw here instead of returning null.
            return routeControlList.get(0);
        }
        return nextDeliveryRoute;
    }

    @AbsTransactional(doCommit = true)
    public void startCreditFlowProcess(CallbackObject pl, CreditFlowDTO dto) throws ServerArchipelException {
        final ProxyCallbackProgressListenerWithLogger proxyPL;
        // A null callback is allowed. Every progress call below is then skipped and the credit
        // flow runs without reporting.
        if(pl == null) {
            proxyPL = null;
        }
        else {
            proxyPL = new ProxyCallbackProgressListenerWithLogger(pl, "CreditFlow", "CreditFlowLog", getSession());
        }
        try {
            if(proxyPL != null) {
                proxyPL.startProcess();
            }
            // The negative manual invoice flow and the regular credit flow are mutually exclusive
            // and share the same listener.
            if(dto.isNegativeManualInvoiceFlow()) {
                creditFlowService.startNegativeManualInvoiceFlowProcess(proxyPL, dto);
            }
            else {
                creditFlowService.startCreditFlowProcess(proxyPL, dto);
            }
        }
        catch(ProcessCancelledException | ServerArchipelException ex) {
            // The listener gets the failure message before the exception is logged and replaced.
            // Callers only see an unchecked exception with no message or cause, and that exception
            // also rolls back the committing transaction.
            if(proxyPL != null) {
                proxyPL.setMessage(ex.getMessage());
            }
            ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
            throw new RuntimeException();
        } finally {
            // The process is ended on success, on cancellation and on failure alike, so the
            // progress log is always closed once it has been started.
            if(proxyPL != null) {
                proxyPL.endProcess(getSession());
            }
        }
    }

    public boolean hasAllInvoicesTaxed(long selectedRouteControlID) throws ServerArchipelException {
        return pdInvoiceHeader.hasAllInvoicesTaxed(selectedRouteControlID);
    }

    public boolean hasAllInvoicesGeneratedAndTaxComplete(long selectedRouteID) throws ServerArchipelException {
        return pdInvoiceHeader.hasAllInvoicesGeneratedAndTaxComplete(selectedRouteID);
    }

    public boolean existsInvoiceNotSuccessfullyTaxed(List<RouteControl> routeList) throws ServerArchipelException {
        return pdInvoiceHeader.existsInvoiceNotSuccessfullyTaxed(routeList);
    }

    @AbsTransactional(doCommit = true)
    public void updateInvoiceCommentsForCredit(String originalComment, String internalRemark, long invoiceHeaderID)
            throws ServerArchipelException {
        pdInvoiceHeader.updateInvoiceCommentsForCredit(originalComment, internalRemark, invoiceHeaderID);
    }

    public boolean existsCustomerSpecificPriceListPerCustomerForType(long customerID, int priceType) throws ServerArchipelException {
        return pdPriceListPerCustomer.existsCustomerSpecificPriceListPerCustomerForType(customerID, priceType);
    }

    @AbsTransactional(doCommit = true)
    public void updateRouteControlPackingStatus(long routeControlID, int packingStatus) throws ServerArchipelException {
        pdRouteControl.updateRouteControlPackingStatus(routeControlID, packingStatus);
    }

    public List<InvoiceHeader> loadPrintDate(List<InvoiceHeader> invoices) throws ServerArchipelException {
        return pdInvoiceHeader.loadPrintDate(invoices);
    }

    public List<CustomerSpecialCharge> refreshAllSpecialCharges(long customerID) throws ServerArchipelException {
        return pdCustomerSpecialCharge.refreshAllSpecialCharges(customerID);
    }

    public boolean existsCustomerUsingSpecialCharge(long specialChargeID) throws ServerArchipelException {
        return pdCustomerSpecialCharge.existsCustomerUsingSpecialCharge(specialChargeID);
    }

    public boolean existsSpecialChargeWithEnableBillAssure() throws ServerArchipelException {
        return pdSpecialCharge.existsSpecialChargeWithEnableBillAssure();
    }

    public long existsSpecialChargeForBM6MultipleDeliveryDays(int deliveriesPerWeek) throws ServerArchipelException {
        return pdSpecialCharge.existsSpecialChargeForBM6MultipleDeliveryDays(deliveriesPerWeek);
    }

    public boolean hasCustomerOpenPaymentsAndIsBeingProcessed(long customerID) throws ServerArchipelException {
        // The open-payment check runs first. The route lookup is done only when the customer has
        // open payments.
        return pdARTransaction.hasCustomerOpenPayments(customerID) &&
                pdRouteControl.hasCustomerAnUnsettledGeneratedInvoiceOnARouteOnRA(customerID);
    }

    public boolean isInvoiceHeaderSalesType(long invoiceHeaderID) throws ServerArchipelException {
        return pdWorkOrder.isInvoiceHeaderSalesType(invoiceHeaderID);
    }

    public List<InvoiceLineSubType> getSubtypesForOveruse(long customerID, long productID, long sizeID, long finishingMethodID, long plantLanguageID) throws ServerArchipelException {
        return pdInvoiceLineSubType.getSubtypesForOveruse(customerID, productID, sizeID, finishingMethodID, plantLanguageID);
    }

    public List<InvoiceLineSubType> getSubtypesForRuin(long plantLanguageID) throws ServerArchipelException {
        return pdInvoiceLineSubType.getSubtypesForRuin(plantLanguageID);
    }

    public Double getBudgetProtectionPrice(Customer customer, InvoiceHeader invoiceHeader, ProductListPerCustomer plpc, int budgetProtectionType) throws ServerArchipelException {
        InvoiceLineBudgetProtection invoiceLineBudgetProtection = Main.getBean(InvoiceLineBudgetProtection.class);
        return invoiceLineBudgetProtection.getBudgetProtectionPrice(customer, invoiceHeader, plpc, budgetProtectionType);
    }

    public boolean existNullTaxAreaIdsForInvoiceHeader(long invoiceHeaderID) throws ServerArchipelException {
        return pdInvoiceHeader.existNullTaxAreaIdsForInvoiceLines(invoiceHeaderID);
    }

    public List<DTONumber> getInvoiceNumberLinkedToCustomerForMissingPO(RouteControl routeControl) throws ServerArchipelException {
        // The single route control is wrapped in a list to reuse the multi-route query. The false
        // flag matches the one used in areInvoicesWithPrebillingTaxFailedOrInprogress.
        List<InvoiceHeader> invoices = pdInvoiceHeader.getInvoicesToPrintForRouteControls(Collections.singletonList(routeControl), false);
        return pdInvoiceHeader.getCustomerAndInvoiceNumberForMissingPO(invoices);
    }

    public boolean areInvoicesWithPrebillingTaxFailedOrInprogress(List<RouteControl> routeControls) throws ServerArchipelException {
        // Any tax status other than 2, 4, 5 or 6 counts as failed or still in progress. One such
        // invoice is enough to return true, and an empty invoice list returns false.
        return pdInvoiceHeader.getInvoicesToPrintForRouteControls(routeControls, false).stream()
                .anyMatch(invoice ->    invoice.getTaxStatus() != 2 &&
                                        invoice.getTaxStatus() != 5 &&
                                        invoice.getTaxStatus() != 4 &&
                                        invoice.getTaxStatus() != 6);
    }

    @AbsTransactional(doCommit = true)
    public void updateRouteControlRouteListPrinted(long routeControlID) throws ServerArchipelException {
        // The flag is stored as the character "Y". Nothing here ever writes it back to another
        // value.
        pdRouteControl.updateColumn("ROUTECONTROL", "ROUTELISTPRINTED", routeControlID, "Y");
    }

    public int getRouteNumberForCancelInvoiceMoveToSelectedDay(final List<Long> routeControlIDs) throws ServerArchipelException {
        // The first route control, in list order, with a positive route number wins. The remaining
        // IDs are not queried.
        for (long routeControlID : routeControlIDs) {
            int routeNumber = getRouteNumberForCancelInvoiceMoveToSelectedDay(routeControlID);
            if (routeNumber > 0){
                return routeNumber;
            }
        }

        // -1 means no route control gave a positive number, which also covers an empty list.
        return -1;
    }

    public int getRouteNumberForCancelInvoiceMoveToSelectedDay(long routeControlID) throws ServerArchipelException {
        return pdInvoiceHeader.getRouteNumberForCancelInvoiceMoveToSelectedDay(routeControlID);
    }

    public List<RouteControl> getMissingSoilTicketRouteControls(List<Long> routeControls) throws ServerArchipelException {
        return pdSoilTicket.getMissingSoilTicketRouteControls(routeControls);
    }

    public boolean hasCreditedInvoiceLines(List<Long> invoiceLineIds) throws ServerArchipelException {
        // Any exception, not only the declared one, is logged and reported as "no credited lines".
        // A lookup failure therefore cannot be told apart from a clean false.
        try {
            return pdInvoiceHeader.hasCreditedInvoiceLines(invoiceLineIds);
        }
        catch (Exception ex){
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
            return false;
        }
    }

    public List<DTOInvoiceHeaderDetails> getInvoicesWithRouteControlStatus(List<Long> idOfselectedInvoicesToAssign) throws ServerArchipelException{
        return pdRouteControl.getInvoicesWithRouteControlStatus(idOfselectedInvoicesToAssign);
    }

    public List<InvoiceFrequency> getInvoiceFrequenciesForCurrentPlant() throws ServerArchipelException {
        return pdPlantInvoiceFrequency.getInvoiceFrequenciesForCurrentPlant();
    }

    public Timestamp getBulkPutUpTimestampOneWeekEarlier(RouteControl routeControl) throws ServerArchipelException {
        return pdRouteControl.getBulkPutUpTimestampOneWeekEarlier(routeControl);
    }
    public boolean existsInvoiceLineLossAdjustmentTransaction(long stopID, long wearerInventoryID) throws ServerArchipelException {
        return pdRouteTransaction.existsInvoiceLineLossAdjustmentTransaction(stopID, wearerInventoryID);
    }

    public boolean isRouteControlSettled(long routeControlID) throws ServerArchipelException {
        return pdRouteControl.isRouteControlSettled(routeControlID);
    }
    public List<RouteControl> getRouteControlsWithAttachedInvoiceForCustomer(long customerID, List<Long> routeIDs) throws ServerArchipelException {
        return pdRouteControl.getRouteControlsWithAttachedInvoiceForCustomer(customerID, routeIDs);
    }

    public RouteControl getRouteControlForSettlementFromRSC(long routeControlId) throws ServerArchipelException{
        return billingService.getRouteControlForSettlementForm(routeControlId);
    }

    public void validateStatementsExportPathOnServer(final String exportPath) throws ServerArchipelException {
        Main.getBean(StatementExportPathValidator.class).validatePath(exportPath);
    }
}
