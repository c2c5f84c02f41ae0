package obvatia.bl.billing;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Currency;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.price.PriceListPerCustomer;
import obvatia.dal.AbsTransactional;
import obvatia.dal.billing.PDInvoiceHeader;
import obvatia.dal.billing.PDInvoiceHeaderCurrency;
import obvatia.dal.billing.PDInvoiceLine;
import obvatia.dal.customer.PDCurrency;
import obvatia.dal.price.PricesPDHelper;
import obvatia.dto.invgen.CreditIHinstallDateLoggingDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.RecordChangedException;
import obvatia.exceptions.SeqNextValFailure;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.SelectionCriteria;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class BillingMgr extends GenericManager implements IBillingMgr {

    private PDInvoiceHeader pdInvoiceHeader;
    private PDInvoiceLine pdInvoiceLine;
    private PDCurrency pdCurrency;
    private PDInvoiceHeaderCurrency pdInvoiceHeaderCurrency;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    /**
     * *******************************************
     * Manual Invoice & Credit Invoice Operation
     */
    //////////////
    // Add manual credit invoice header
    //////////////
    @AbsTransactional(doCommit = true)
    @Override
    public CreditIHinstallDateLoggingDTO addManualCreditInvoiceHeader(List<InvoiceHeader> invoiceHeaders,
            boolean restoreCutOff) throws ServerArchipelException {
        long id = -1;
        List<InvoiceHeader> temp = new ArrayList<>();
        Iterator<InvoiceHeader> iterator = invoiceHeaders.iterator();
        boolean restoreCutOffDate = false;
        String invoiceRemark = null;
        String internalRemark = null;
        ReasonCode creditReasonCode = null;
        CreditIHinstallDateLoggingDTO creditIHinstallDateLoggingDTO = null;

        while (iterator.hasNext()) {
            // The values the caller edited (already-paid flag, both remarks, credit reason) are
            // captured before load(), because load() refreshes the header from the database and
            // would overwrite them.
            InvoiceHeader originalInvoiceHeader = iterator.next();
            //get Cut off date
            restoreCutOffDate = originalInvoiceHeader.isAlreadyPaid();
            //keep comments
            invoiceRemark = originalInvoiceHeader.getInvoiceComments();
            internalRemark = originalInvoiceHeader.getInternalRemark();
            creditReasonCode = originalInvoiceHeader.getInvoiceHeaderReason() != null
                    ? originalInvoiceHeader.getInvoiceHeaderReason().getCreditReasonCode() : null;

            // refresh the inv. header from DB
            pdInvoiceHeader.load(originalInvoiceHeader);
            // update the cut off date to have the previous date
            originalInvoiceHeader.setAlreadyPaid(restoreCutOffDate);
            //restore comments
            originalInvoiceHeader.setInvoiceComments(invoiceRemark);
            originalInvoiceHeader.setInternalRemark(internalRemark);

            //set credit reason code
            if (creditReasonCode != null) {
                // A reason object is created only when there is a credit reason to store, so
                // headers without one keep a null reason.
                if (originalInvoiceHeader.getInvoiceHeaderReason() == null) {
                    originalInvoiceHeader.setInvoiceHeaderReason(new InvoiceHeaderReason());
                }
                originalInvoiceHeader.getInvoiceHeaderReason().setCreditReasonCode(creditReasonCode);
            }
            temp.add(originalInvoiceHeader);
        }

        // Headers that billingService reports as split-up invoices of another header in the list
        // are dropped, so each split group is credited only once. A Set is used so a header
        // matched several times is removed only once.
        Set<InvoiceHeader> splitInvoicesToRemove = new HashSet<>();
        for (int i = 0; i < temp.size(); i++) {
            for (int y = 1; y < temp.size(); y++) {
                if (billingService.isSplitUpInvoice(temp.get(i), temp.get(y))) {
                    splitInvoicesToRemove.add(temp.get(y));
                }
            }
        }
        if (!splitInvoicesToRemove.isEmpty()) {
            temp.removeAll(splitInvoicesToRemove);
        }

        iterator = temp.iterator();

        List<String> comments = new ArrayList<>();
        while (iterator.hasNext()) {
            InvoiceHeader originalInvoiceHeader = iterator.next();
            // The same list instance is reused for every header, so it is cleared first to hold
            // exactly [invoice comments, internal remark] for this header.
            comments.clear();
            comments.add(originalInvoiceHeader.getInvoiceComments());
            comments.add(originalInvoiceHeader.getInternalRemark());
            creditReasonCode = null;
            if (originalInvoiceHeader.getInvoiceHeaderReason() != null && originalInvoiceHeader.getInvoiceHeaderReason().getCreditReasonCode() != null) {
                creditReasonCode = originalInvoiceHeader.getInvoiceHeaderReason().getCreditReasonCode();
            }

            // A header whose ID equals its own parent ID is the consolidated parent; its children
            // are credited first, and the parent itself is credited last with the third argument
            // false, while every other header passes true.
            if (originalInvoiceHeader.getID() == originalInvoiceHeader.getParentInvoiceHeaderID()) {//invoice must be consolidated
                // if there is parent - credit also child
                List childInvoices = pdInvoiceHeader.getChildsOfConsolidatedInvoice(originalInvoiceHeader.getID());
                if (childInvoices != null && !childInvoices.isEmpty()) {
                    Iterator iteratorChild = childInvoices.iterator();
                    while (iteratorChild.hasNext()) {
                        // The list from getChildsOfConsolidatedInvoice is read two values at a
                        // time: a long child ID, then one value that is skipped. An odd-length
                        // list would make the second next() throw NoSuchElementException.
                        long childInvoiceID = (long) iteratorChild.next();
                        // each child ID is followed by a second value that is skipped
                        iteratorChild.next();
                        InvoiceHeader currIH = new InvoiceHeader(childInvoiceID);
                        pdInvoiceHeader.load(currIH);
                        List<String> commentsChild = new ArrayList<>();
                        //calculate invoice comments for child invoices
                        String invoiceCommentsChild = originalInvoiceHeader.getInvoiceComments().
                                replace(String.valueOf(originalInvoiceHeader.getInvoiceNumber()), String.valueOf(currIH.getInvoiceNumber()));
                        String internalRemarkChild = originalInvoiceHeader.getInternalRemark().
                                replace(String.valueOf(originalInvoiceHeader.getInvoiceNumber()), String.valueOf(currIH.getInvoiceNumber()));
                        commentsChild.add(invoiceCommentsChild);
                        commentsChild.add(internalRemarkChild);

                        billingService.addManualCreditInvoiceHeaderAndAddInvoices(currIH,
                                originalInvoiceHeader.isAlreadyPaid(), true, commentsChild, creditReasonCode);
                    }

                }
                // Only the DTO from the last credited non-child header is returned. It stays null
                // when the input list is empty.
                creditIHinstallDateLoggingDTO = billingService.addManualCreditInvoiceHeaderAndAddInvoices(originalInvoiceHeader,
                        originalInvoiceHeader.isAlreadyPaid(), false, comments, creditReasonCode);
            } else {
                creditIHinstallDateLoggingDTO = billingService.addManualCreditInvoiceHeaderAndAddInvoices(originalInvoiceHeader,
                        originalInvoiceHeader.isAlreadyPaid(), true, comments, creditReasonCode);
            }
        }
        return creditIHinstallDateLoggingDTO;
    }

    /**
     * This method will update the invoice line and then recalculate invoice
     * header amounts only if the flag(with corresponding param) is true
     *
     * @param obj
     * @param updateForMinimumInvoiceAmount
     * @param updateSpecialCharges
     * @param updateTaxLines
     * @param updateCreditSqueezeAmount
     * @throws ServerArchipelException
     */
    @AbsTransactional(doCommit = true)
    @Override
    public void updateManualInvoiceLine(InvoiceLine obj, boolean updateForMinimumInvoiceAmount, boolean updateSpecialCharges,
            boolean updateTaxLines, boolean updateCreditSqueezeAmount) throws ServerArchipelException {
        try {
            InvoiceLine invoiceLine = obj;
            InvoiceManualMaintenance invoiceManualMaintenance = Main.getBean(InvoiceManualMaintenance.class);
            //---------------Clearing the map to get fresh object from DB---------------------
            invoiceManualMaintenance.refreshDBInfoForManualIH(invoiceLine.getInvoiceHeader().getCustomer().getID());

            //---------------Initialize Local info - START----------------------------------
            if (invoiceLine.getInvoiceHeader().getCustomer().getStates() != null) {
                invoiceManualMaintenance.loadStatesTaxGroup(invoiceLine.getInvoiceHeader().getCustomer().getStates());
            }
            //---------------Initialize Local info - END------------------------------------
            pdInvoiceHeader.checkTimestamp(invoiceLine.getInvoiceHeader());
            boolean isPWBClientInvoice = invoiceLine.getInvoiceHeader().getInvoiceHeaderClient() != null;
            //Save the previous Cost Center
            CostCenter oldCostCenter = null;
            // The old cost center is read only for non-client lines of type 15 when settlement is
            // off. When it differs from the new one, the stored cost center info is deleted before
            // store(), so the new one can be added as a fresh record.
            if (!isPWBClientInvoice && !invoiceManualMaintenance.isSettlementActive() && invoiceLine.getInvoiceLineType().getType() == 15) {
                oldCostCenter = pdInvoiceLine.getCostCenter(invoiceLine.getID());
                if (oldCostCenter != null && invoiceLine.getCostCenter() != null && !oldCostCenter.equals(invoiceLine.getCostCenter())) {
                    // CostCenter has changed and should be updated (deleted first, than added as a new one)
                    pdInvoiceLine.deleteCostCenterInfo(invoiceLine.getID());
                }
            }

            // The line is stored before any currency, special-charge, minimum-amount or tax
            // recalculation, because those steps work from the saved line.
            pdInvoiceLine.store(invoiceLine);

            // check currencies
            Currency plantCountryCurrency = null;
            Currency customerInvoiceCurrency = null;
            ArrayList<Currency> currencies = null;
            if (systemSettingsAndModulesMgr.hasModule(ABSModules.INVOICECURRENCY)) {

                // invoice currency for customer
                customerInvoiceCurrency = invoiceLine.getInvoiceHeader().getCustomer().getInvoiceCurrency();
                // plant country - should be from Plant (in BU)
                plantCountryCurrency = pdCurrency.getPlantCurrencyByBU(invoiceLine.getInvoiceHeader().getInvoiceBusinessUnit().getID());

                invoiceManualMaintenance.setRoundTotalAmntInvoice(invoiceLine.getInvoiceHeader().getCustomer());
                invoiceManualMaintenance.setCustomerInvoiceCurrency(customerInvoiceCurrency);
                invoiceManualMaintenance.setPlantCountryCurrency(plantCountryCurrency);

                currencies = new ArrayList<>();
                currencies.add(invoiceLine.getInvoiceHeader().getCurrency());
                currencies.add(customerInvoiceCurrency);
                currencies.add(plantCountryCurrency);

                // ----- CREATE 3 and/or 2 currencies for the Invoice Header
                for (int i = 0; i <= 2; i++) {
                    Currency currency = currencies.get(i);
                    if (currency != null) {
                        // same currency ?
                        boolean sameCurrency = currency.equals(invoiceLine.getInvoiceHeader().getCurrency());
                        // reload the invoice currency again
                        InvoiceHeaderCurrency ihc = new InvoiceHeaderCurrency(invoiceLine.getInvoiceHeader().getID());
                        ihc.setCurrency(currency);
                        ihc.setInvoiceCurrencyType(i);
                        pdInvoiceHeaderCurrency.load(ihc);
                        // set the exchange rate
                        currency.setExchangeRate(ihc.getExchangeRate());
                        invoiceManualMaintenance.createOrUpdateInvoiceLineCurrency(invoiceLine, false, currency, i, sameCurrency);
                    }
                }
            }

            if (!isPWBClientInvoice) {
                // Only for service sites - Create also record in table invoice line cost center when exist cost center
                if (!invoiceManualMaintenance.isSettlementActive() && invoiceLine.getCostCenter() != null) {
                    invoiceManualMaintenance.createCostCenterRecords(invoiceLine);
                }
                // set all special charges related to this invline
                invoiceLine.setAllSpecialCharges(invoiceManualMaintenance.getSpecialChargeCollection(invoiceLine));

                if (updateSpecialCharges) {
                    List<PriceListPerCustomer> specialChargePriceLists
                            = Main.getBean(PricesPDHelper.class).getAllActivePriceLists(invoiceLine.getInvoiceHeader().getCustomer(),
                                    10, invoiceLine.getInvoiceHeader().getEndDate(), PriceListPerCustomer.class);

                    //------------------------ START: update special charge lines for credit invoice line -------------
                    // and Add new Special Charge invoice lines to the invoice header
                    invoiceManualMaintenance.updateSpecialChargesForInvoiceLine(invoiceLine, true, updateTaxLines,
                            specialChargePriceLists, false);
                    //------------------------ END: update special charge lines for cr -------------------------------
                    //-------- START: add/update the special charges applied on previously created other special charges for cr
                    boolean isPartialCredit = false;
                    if (invoiceLine.getInvoiceHeader().getCreditedInvoiceHeader() != null) {
                        // The credit counts as partial only when the credited header's credited
                        // value is 3.
                        isPartialCredit = invoiceLine.getInvoiceHeader().getCreditedInvoiceHeader().getCredited() == 3;

                    }
                    // The processing business unit falls back to the header's invoice business
                    // unit when the line has none.
                    long processBUid = invoiceLine.getProcessingBusinessUnit() == null
                            ? invoiceLine.getInvoiceHeader().getInvoiceBusinessUnit().getID()
                            : invoiceLine.getProcessingBusinessUnit().getID();

                    invoiceManualMaintenance.updateSpChargeAppliedToSpecialChargeInvLine(invoiceLine.getInvoiceHeader(),
                            true, updateTaxLines, specialChargePriceLists, processBUid, isPartialCredit);
                    //-------- END: add/update the special charges applied on previously created other special charges for cr inv
                    //--------------- Start: Special Charges Inv Amount Dependent: ADD/UPDATE/DELETE when needed for cr invoice
                    invoiceManualMaintenance.updateSpecialChargeInvoiceLineInvAmtDependent(invoiceLine.
                            getInvoiceHeader(), true, updateTaxLines, specialChargePriceLists);
                    //-------------- End: Special Charges Inv Amount Dependent: ADD/UPDATE/DELETE when needed for cr invoice
                }
            }
            //Create/update the minimum amount line for the invoice header again after add line
            if (updateForMinimumInvoiceAmount) {
                // Runs after the special-charge updates so that the minimum-amount line sees their
                // amounts. currencies is null when the invoice-currency module is off.
                invoiceManualMaintenance.updateMinimumInvoiceAmountLines(invoiceLine.getInvoiceHeader(), true,
                        updateTaxLines, false, false, currencies);
            }

            if (!isPWBClientInvoice) {
                // Only for service sites - Create also record in table invoice line cost center when exist cost center
                if (!invoiceManualMaintenance.isSettlementActive() && invoiceLine.getCostCenter() != null) {
                    // Cost center records are created again after the special-charge and
                    // minimum-amount steps, under the same non-client and no-settlement
                    // conditions.
                    invoiceManualMaintenance.createCostCenterRecords(invoiceLine);
                }
            }
            // create/update TAX group lines - if necessary
            if (updateTaxLines) {
                // oldCostCenter is passed so tax group lines can be moved off a replaced cost
                // center. It is null unless the type 15 branch above set it.
                invoiceManualMaintenance.createOrUpdateTaxGroupLines(invoiceLine, true, true, oldCostCenter, currencies);
            }
            //--------Vertex integration---------------------
            actionsForVertexWhenChangingAnInvoice(invoiceLine);
            //---------------------------------------------------------------
            // Calculate invoice header amounts after add lines
            pdInvoiceHeader.updateInvoiceHeaderAmounts(invoiceLine.getInvoiceHeader(), true, true,
                    true, updateCreditSqueezeAmount);
            InvoiceHeader invoiceHeader = invoiceLine.getInvoiceHeader();
            if (systemSettingsAndModulesMgr.hasModule(ABSModules.INVOICECURRENCY)) {
                //---------RELOAD INVOICE HEADER----------
                pdInvoiceHeader.load(invoiceHeader);
                // update invoice header currency and related and Invoice Line Currency only when needed
                invoiceManualMaintenance.createOrUpdateInvoiceHeaderCurrencyWithLines(invoiceHeader, false);
            }
        } catch (RecordChangedException ex) {
            // The exception is rethrown with the localized invoice-changed message while keeping
            // the update info and the cause.
            throw new RecordChangedException(ex.getPOUpdateInfo(),
                    getResourceBundle().getString("msgInvoiceChanged"), ex);
        }
    }

    /**
     * Does nothing unless the VERTEXTAX module is enabled; otherwise it notifies the Vertex tax
     * service with the header ID.
     */
    public void actionsForVertexWhenChangingAnInvoice(InvoiceLine invoiceLine) throws ServerArchipelException {
        if (systemSettingsAndModulesMgr.hasModule(ABSModules.VERTEXTAX)) {
            Main.getBean(VertexCalculateTaxService.class).actionsWhenChangingAnInvoice(invoiceLine.getInvoiceHeader().getID());
        }

    }

    /**
     * ---------Add manual product invoice line to invoice------------------
     * Start manual product Invoice Line algorithm, based on model
     * @param invoiceLineProduct
     * @param updateForMinimumInvoiceAmount
     * @param updateSpecialCharges
     * @param updateTaxLines
     * @return
     * @throws ServerArchipelException
     */
    @AbsTransactional(doCommit = true)
    @Override
    public InvoiceLineProduct addManualInvoiceLineProduct(InvoiceLineProduct invoiceLineProduct, boolean updateForMinimumInvoiceAmount,
            boolean updateSpecialCharges, boolean updateTaxLines) throws ServerArchipelException {
        InvoiceLineProduct ilp = null;
        ArrayList<Currency> currencies = null;
        try {
            pdInvoiceHeader.checkTimestamp(invoiceLineProduct.getInvoiceHeader());

            boolean isPWBClientInvoice = invoiceLineProduct.getInvoiceHeader().getInvoiceHeaderClient() != null;

            // This must be checked before the new line is added; afterwards the check would also
            // count lines created by this call.
            boolean hasSpecialChargesLine = updateSpecialCharges && this.hasInvoiceLineSpecialChargeAlreadyCreated(invoiceLineProduct);

            InvoiceManualMaintenance invoiceManualMaintenance = Main.getBean(InvoiceManualMaintenance.class);
            //---------------Clearing the map to get fresh object from DB---------------------
            invoiceManualMaintenance.refreshDBInfoForManualIH(invoiceLineProduct.getInvoiceHeader().getCustomer().getID());
            if (systemSettingsAndModulesMgr.hasModule(ABSModules.INVOICECURRENCY)) {
                invoiceManualMaintenance.setRoundTotalAmntInvoice(invoiceLineProduct.getInvoiceHeader().getCustomer());
                //----Reload plant country currency and customer invoice currency ONLY if they are NULL
                if (invoiceManualMaintenance.getPlantCountryCurrency() == null) {
                    // plant country - should be from Plant (in BU)
                    Currency plantCountryCurrency = pdCurrency.getPlantCurrencyByBU(invoiceLineProduct.getInvoiceHeader().getInvoiceBusinessUnit().getID());
                    invoiceManualMaintenance.setCustomerInvoiceCurrency(invoiceLineProduct.getInvoiceHeader().getCustomer().getInvoiceCurrency());
                    invoiceManualMaintenance.setPlantCountryCurrency(plantCountryCurrency);
                }
                // The list order header, customer, plant must match the currency type indexes used
                // elsewhere.
                currencies = new ArrayList<>();
                currencies.add(invoiceLineProduct.getInvoiceHeader().getCurrency());
                currencies.add(invoiceManualMaintenance.getCustomerInvoiceCurrency());
                currencies.add(invoiceManualMaintenance.getPlantCountryCurrency());
            }
            //--------------Load TAX state for customer state - START-------------
            if (invoiceLineProduct.getInvoiceHeader().getCustomer().getStates() != null) {
                invoiceManualMaintenance.loadStatesTaxGroup(invoiceLineProduct.getInvoiceHeader().getCustomer().getStates());
            }
            //--------------Load TAX state for customer state - END-------------
            ilp = invoiceManualMaintenance.addManualInvoiceLineProduct(invoiceLineProduct, updateTaxLines,
                    systemSettingsAndModulesMgr.hasModule(ABSModules.INVOICECURRENCY));
            if (!isPWBClientInvoice) {
                if (updateSpecialCharges) {
                    List<PriceListPerCustomer> specialChargePriceLists
                            = Main.getBean(PricesPDHelper.class).getAllActivePriceLists(invoiceLineProduct.getInvoiceHeader().getCustomer(),
                                    10, invoiceLineProduct.getInvoiceHeader().getEndDate(), PriceListPerCustomer.class);

                    //------ START: update special charge lines for this invoice line ----
                    invoiceManualMaintenance.updateSpecialChargesForInvoiceLine(ilp, true, updateTaxLines,
                            specialChargePriceLists, false);

                    //------ END: update special charge lines for this invoice line -----
                    //------ START: System should add following lines (again) which are dependent on the amount of this new invoice line ----
                    if (updateSpecialCharges && !hasSpecialChargesLine) {
                        invoiceManualMaintenance.updateSpecialChargesForInvoiceLine(ilp, false, updateTaxLines,
                                specialChargePriceLists, false);
                    }

                    // add/update the special charges applied on previously created other special charges
                    invoiceManualMaintenance.updateSpChargeAppliedToSpecialChargeInvLine(invoiceLineProduct.getInvoiceHeader(),
                            true, updateTaxLines, specialChargePriceLists, false);
                    //------------------------START - Special Charges Inv Amount Dependent: add/update/delete (having into consideration the invoice amount) ----------------
                    invoiceManualMaintenance.updateSpecialChargeInvoiceLineInvAmtDependent(invoiceLineProduct.getInvoiceHeader(),
                            true, updateTaxLines, specialChargePriceLists);
                    //------------------------END - Special Charges Inv Amount Dependent: add/update/delete (having into consideration the invoice amount) ----------------
                }
            }
            //------------Create/update the minimum amount line for the invoice header again after add line
            if (updateForMinimumInvoiceAmount) {
                invoiceManualMaintenance.updateMinimumInvoiceAmountLines(invoiceLineProduct.
                        getInvoiceHeader(), true, updateTaxLines, false, false, currencies);
            }
            // create/update TAX group lines - if necessary
            if (updateTaxLines) {
                invoiceManualMaintenance.createOrUpdateTaxGroupLines(invoiceLineProduct, true,
                        updateTaxLines, null, currencies);
            }
            //--------Vertex integration---------------------
            actionsForVertexWhenChangingAnInvoice(invoiceLineProduct);
            //---------------------------------------------------------------
            //------------RELOAD INVOICE HEADER-------------------------
            pdInvoiceHeader.load(invoiceLineProduct.getInvoiceHeader());
            // updateTaxLines is passed where updateManualInvoiceLine passes
            // updateCreditSqueezeAmount.
            pdInvoiceHeader.updateInvoiceHeaderAmounts(invoiceLineProduct.getInvoiceHeader(), true, true,
                    true, updateTaxLines);
            if (systemSettingsAndModulesMgr.hasModule(ABSModules.INVOICECURRENCY)) {
                // update invoice header currency and related and Invoice Line Currency only when needed
                invoiceManualMaintenance.createOrUpdateInvoiceHeaderCurrencyWithLines(invoiceLineProduct.getInvoiceHeader(), false);
            }
            return ilp;
        } catch (RecordChangedException ex) {
            throw new RecordChangedException(ex.getPOUpdateInfo(),
                    getResourceBundle().getString("msgInvoiceChanged"), ex);
        } catch (SeqNextValFailure snvfe) {
            // SeqNextValFailure is rethrown unchanged, so it is not wrapped by the
            // RecordChangedException handler above.
            throw snvfe;
        }
    }
    // End manual Invoice product Line algorithm ***************************************************************

    public boolean hasInvoiceLineSpecialChargeAlreadyCreated(InvoiceLineProduct invoiceLineProduct) {
        // Checks whether the header already has lines of type 16.
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("invoiceHeader", 1, Long.valueOf(invoiceLineProduct.getInvoiceHeader().getID()), 9);
        sc.addCondition("invoiceLineType", 1, Integer.valueOf(16), 9);

        List<?> allSpecialChargeLines = null;
        try {
            // A lookup failure is only logged, so the method returns false and the caller treats
            // the header as having no such lines.
            allSpecialChargeLines = pdInvoiceLine.getCollection(sc);
        } catch (ServerArchipelException e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
        }

        return allSpecialChargeLines != null && !allSpecialChargeLines.isEmpty();
    }

}
