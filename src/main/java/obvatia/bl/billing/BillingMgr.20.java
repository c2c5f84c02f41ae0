package obvatia.bl.billing;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericManager;
import obvatia.bl.HelperService;
import obvatia.bl.garment.ReasonCode;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.billing.PDARTransaction;
import obvatia.dal.billing.PDCreditCardTransaction;
import obvatia.dal.billing.PDInvoiceHeader;
import obvatia.dal.billing.PDRouteControl;
import obvatia.dal.billing.PDRouteControlExtraInfo;
import obvatia.dal.billing.PDRouteTransaction;
import obvatia.dal.billing.PDStop;
import obvatia.dal.customer.PDCustomerActivities;
import obvatia.dal.garment.PDReasonCode;
import obvatia.dto.DTONumber;
import obvatia.dto.billing.DTOBlockSettlement;
import obvatia.dto.billing.DTOInvoiceHeaderForInvoiceAdj;
import obvatia.dto.billing.DTOInvoiceLineForInvoiceAdj;
import obvatia.dto.billing.DTOServiceRouteTransaction;
import obvatia.dto.billing.DTOStatement;
import obvatia.dto.delivery.DTOUndeliverableInfo;
import obvatia.dto.ra.RouteTransactionForCountDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

/**
 * Loaded through a class-based proxy so the transaction settings on each method take effect when
 * callers use the bean; methods marked doCommit commit their changes, and the others only read.
 */
@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class BillingMgr extends GenericManager implements IBillingMgr {

    private PDRouteControl pdRouteControl;
    private PDInvoiceHeader pdInvoiceHeader;
    private PDARTransaction pdARTransaction;
    private PDCustomerActivities pdCustomerActivities;
    private PDStop pdStop;
    private PDCreditCardTransaction pdCreditCardTransaction;
    private PDReasonCode pdReasonCode;
    private PDRouteTransaction pdRouteTransaction;
    private PDRouteControlExtraInfo pdRouteControlExtraInfo;
    private RouteControlFinalizationService routeControlFinalizationService;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    private HelperService helperService;

    /**
     * The result joins the loads for types 2 and 9, type 2 entries first.
     */
    public List<RouteTransactionType> loadReasonCodesListForRouteTransactionOrdersAndGarmentScans() throws ServerArchipelException {
        // route transaction types 2 and 9 (orders and garment scans)
        List<RouteTransactionType> data = genericLoadAll(2L, RouteTransactionType.class);
        // The list from the first load has entries appended here, so it must be a modifiable list.
        data.addAll(genericLoadAll(9L, RouteTransactionType.class));
        return data;
    }

    @Override
    public List<CreditCardTransaction> getCreditCardTransactionList(SelectionCriteria sc)
            throws ServerArchipelException {
        return pdCreditCardTransaction.getCreditCardTransactionList(sc);
    }

    @Override
    public List<Long> getCustomersBusinessUnitIDsFromRoute(long routeID, java.util.Date drivingDate)
            throws ServerArchipelException {
        return pdRouteControl.getCustomersBusinessUnitIDsFromRoute(routeID, drivingDate);
    }

    @Override
    public boolean isArTransHugeDebtorWithActiveDelCustomer(long customerID)
            throws ServerArchipelException {
        return pdARTransaction.isArTransHugeDebtorWithActiveDelCustomer(customerID);
    }

    @Override
    public List<DTOStatement> getStatementsForCustomerFinancialDetails(long fromDate, long customerID,
            boolean allBusinessUnits) throws ServerArchipelException {
        // The date arrives as a long and is converted before the query; the same conversion is
        // used for the cut-off date below.
        return pdInvoiceHeader.getStatementsForCustomerFinancialDetails(ABSDateUtils.fromLongToDate(fromDate), customerID,
                allBusinessUnits);
    }

    @Override
    public int getRouteControlSettlementstatus(long rcID) throws ServerArchipelException {
        // The settlement status is read straight from the ROUTECONTROL row and narrowed from long
        // to int.
        return (int) helperService.getFirstID("ROUTECONTROL", "SETTLEMENTSTATUS", "ROUTECONTROL_ID", rcID);
    }

    @Override
    public DTOBlockSettlement getDTOBlockSettlement(List<Long> routeControlIDList)
            throws ServerArchipelException {
        return billingService.getDTOBlockSettlement(routeControlIDList);
    }

    @Override
    public List<DTOInvoiceHeaderForInvoiceAdj> getInvoiceHeaderForInvoiceAdjustmentsFromWebX(
            long routeControlId) throws ServerArchipelException {
        return pdInvoiceHeader.getInvoiceHeaderForInvoiceAdjustementsFromWebX(routeControlId);
    }

    @Override
    public List<DTOInvoiceLineForInvoiceAdj> getInvoiceLinesForInvoiceAdjustmentsFromWebX(
            long routeControlId, boolean showAdjustedLinesOnly, boolean showTaxLines)
            throws ServerArchipelException {
        return pdInvoiceHeader.getInvoiceLinesForInvoiceAdjustmentsFromWebX(routeControlId,
                showAdjustedLinesOnly, showTaxLines);
    }

    @Override
    public Map<RouteTransactionForCountDTO.Type, Long> getCountsForReviewedDialog(long routeControlId)
            throws ServerArchipelException {
        // Each row counts once under the type mapToType gives it, so a type with no rows has no
        // key in the map rather than a zero entry.
        return pdRouteTransaction.getCountsForReviewedDialog(routeControlId).parallelStream().collect(
                Collectors.groupingBy(RouteTransactionForCountDTO::mapToType, Collectors.counting()));
    }

    @Override
    public Map<Integer, RouteTransactionType> getRTTypesForAddModifyDialog()
            throws ServerArchipelException {
        return pdRouteTransaction.getRTTypesForAddModifyDialog();
    }

    @Override
    @AbsTransactional(doCommit = true)
    public long createRouteTransactionFromWebX(RouteTransaction obj, long origRouteTransactionId)
            throws ServerArchipelException {
        // The current session user becomes both approver and creator, with approval stamped now;
        // the mobile device is cleared because this transaction comes from WebX, not from a
        // device.
        long sysUserID = getSession().getSysUserProfile().getID();
        obj.setApprovedBySystemUserID(sysUserID);
        obj.setApprovalTimestamp(LocalDateTime.now());
        obj.setCreationSystemUserID(sysUserID);
        obj.setMobileDevice(null);

        // The new ID is taken before the follow-up updates, and the original route transaction's
        // approval status changes only after the new one exists.
        long id = pdRouteTransaction.create(obj);

        // The percentage special charge adjustment runs only with the UNFCUSTOM module and only
        // when the invoice line type ID is 16; a missing invoice line or line type skips it
        // instead of failing.
        if (systemSettingsAndModulesMgr.hasModule(ABSModules.UNFCUSTOM)) {
            if (obj.getInvoiceLine() != null && obj.getInvoiceLine().getInvoiceLineType() != null
                    && obj.getInvoiceLine().getInvoiceLineType().getID() == 16L) {
                billingService.processAdjustmentOnPercentageSpecialCharge(obj);
            }
        }
        billingService.updateRouteTransactionAdditionalFromWebX(List.of(obj), false);
        // The approval status change is made on origRouteTransactionId, not on the transaction
        // just created.
        pdRouteTransaction.updateApprovalStatusRouteTransaction(origRouteTransactionId);
        return id;
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void storeRouteTransactionFromWebX(RouteTransaction obj, long origRouteTransactionId)
            throws ServerArchipelException {
        // Only the approver and approval time are set here; the creator recorded at creation stays
        // as it was.
        long sysUserID = getSession().getSysUserProfile().getID();
        obj.setApprovedBySystemUserID(sysUserID);
        obj.setApprovalTimestamp(LocalDateTime.now());
        pdRouteTransaction.updateInvoiceAdjustmentRouteTransaction(obj);
        billingService.updateRouteTransactionAdditionalFromWebX(List.of(obj), false);
        pdRouteTransaction.updateApprovalStatusRouteTransaction(origRouteTransactionId);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void updateRouteTransactionStringValue10(List<Long> routeTransactionRebillIDList)
            throws ServerArchipelException {
        pdRouteTransaction.updateRouteTransactionStringValue10(routeTransactionRebillIDList);
    }

    @Override
    public List<ReasonCode> getAdjustmentReasonCodes(boolean filterTransaction)
            throws ServerArchipelException {
        return pdReasonCode.getAdjustmentReasonCodes(filterTransaction);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void processAdjustAllTo0(RouteTransaction routeTransaction) throws ServerArchipelException {
        billingService.processAdjustAllTo0(routeTransaction);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public double cancelFullCreditTransaction(DTOInvoiceHeaderForInvoiceAdj invoiceHeaderDto)
            throws ServerArchipelException {
        return billingService.cancelFullCreditTransaction(invoiceHeaderDto);
    }

    @Override
    public boolean areRouteControlsFinalized(Set<Long> routeControlIDs) throws ServerArchipelException {
        return pdRouteControlExtraInfo.areRouteControlsFinalized(routeControlIDs);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void updateOrdersReview(long routeControlID) throws ServerArchipelException {
        pdRouteControl.updateOrdersReview(routeControlID);
    }

    @Override
    public List<DTOInvoiceWithSignature> getInvoicesWithSignaturePerStop(long stopID)
            throws ServerArchipelException {
        return pdInvoiceHeader.getInvoicesWithSignaturePerStop(stopID);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void updateServiceRouteTransactionsFromWebX(
            List<DTOServiceRouteTransaction> approveRejectRouteTransactionsChanged)
            throws ServerArchipelException {
        pdRouteTransaction
                .updateRouteTransactionsMultipleApprovalStatus(approveRejectRouteTransactionsChanged);
    }

    @Override
    public double getInvoiceHeaderPayThisAmount(long invoiceHeaderId) throws ServerArchipelException {
        return billingService.getInvoiceHeaderPayThisAmount(invoiceHeaderId);
    }

    @Override
    public List<DTONumber> getDTOCountsOfRouteTransactionsToBeCancelledList(long stopID)
            throws ServerArchipelException {
        return pdRouteTransaction.getDTOCountsOfRouteTransactionsToBeCancelledList(stopID);
    }

    @Override
    public boolean isSettlementNotStarted(long routeControlID) throws ServerArchipelException {
        // Only a status of exactly 1 means settlement has not started; any other value returns
        // false.
        return pdRouteControl.getUpdatedSettlementStatus(routeControlID) == 1;
    }

    @Override
    public List<DTOUndeliverableInfo> checkAndUpdateUndeliverableStopsWithWrongNewRoute(long routeControlID)
            throws ServerArchipelException {
        // The stops are returned whether or not any were found; the update runs only when the list
        // is non-empty, so an empty result causes no write.
        List<DTOUndeliverableInfo> undeliverableWithWrongNewRoute = pdStop
                .getUndeliverableWithWrongNewRoute(routeControlID);
        if (ABSCollectionsUtils.isNotEmpty(undeliverableWithWrongNewRoute)) {
            // Called through the proxy rather than directly so the REQUIRES_NEW transaction on
            // updateNewRouteForUndeliverableStop applies; a plain this-call would skip the proxy
            // and run in the caller's transaction. The repair commits separately, while the list
            // returned here still holds the stops as they were found.
            runThroughProxy(this).updateNewRouteForUndeliverableStop(
                    DTOUndeliverableInfo.extractRTIds(undeliverableWithWrongNewRoute));
        }
        return undeliverableWithWrongNewRoute;
    }

    /**
     * Runs in its own committed transaction, so the route updates persist even if the caller's
     * transaction later rolls back.
     */
    @Override
    @AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
    public void updateNewRouteForUndeliverableStop(List<Long> rtIds) throws ServerArchipelException {
        billingService.updateNewRouteForUndeliverableStop(rtIds);
    }

    @Override
    public Map<Integer, List<Long>> getCustomerNumbersByRouteTransactionCategory(long rcId)
            throws ServerArchipelException {
        return pdRouteTransaction.getCustomerNumbersByRouteTransactionCategory(rcId);
    }

    @Override
    public Long getMinutesInProgressForActiveFinalization(long routeControlID)
            throws ServerArchipelException {
        return routeControlFinalizationService.getMinutesInProgressForActiveFinalization(routeControlID);
    }

    @Override
    public boolean areThereCustomerActivitiesNotInvocedForWI(long businessUnitId, long cutOffDate,
            long wearerInventoryId) throws ServerArchipelException {
        return pdCustomerActivities.areThereCustomerActivitiesNotInvocedForWI(businessUnitId,
                ABSDateUtils.fromLongToDate(cutOffDate), wearerInventoryId);
    }

    @Override
    public List<RouteControl> loadRouteControlChooser(SelectionCriteria sc) throws ServerArchipelException {
        return pdRouteControl.loadRouteControlChooser(sc);
    }
}
