/*
 * Creates a credit invoice for an existing invoice, marks the original as credited, and moves
 * contract, wearer and first-service dates off the credited invoice's date where they matched it.
 * addManualCreditInvoiceHeader is the entry point. When asked, it calls createCreditInvoice, which
 * copies the original header, persists it and re-creates the copied lines in two passes: ordinary
 * extended lines first, then lines of type ID 16, whose amounts can depend on totals summed in the
 * first pass. Module checks and settings decide whether the currency, line-tax, Vertex and HPL
 * branches run. The date steps run after the credited flag is stored and share one logging DTO,
 * which is returned to the caller.
 */
package obvatia.bl.billing;

import obvatia.bl.ABSModules;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.contract.ContractDTO;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.invgen.costcenter.CostCenterReportProcess;
import obvatia.bl.invgen.cust.InvoiceHeaderCreator;
import obvatia.bl.price.PriceListPerCustomer;
import obvatia.dal.billing.PDCustomerSpecialCharge;
import obvatia.dal.billing.PDInvoiceHeader;
import obvatia.dal.billing.PDInvoiceHeaderCurrency;
import obvatia.dal.billing.PDInvoiceLine;
import obvatia.dal.billing.PDInvoiceLineCurrency;
import obvatia.dal.billing.PDInvoiceLineExtraInfo;
import obvatia.dal.billing.PDInvoiceLineTax;
import obvatia.dal.billing.PDInvoiceLineVariousCurrency;
import obvatia.dal.billing.PDSpecialCharge;
import obvatia.dal.billing.PDTaxGroup;
import obvatia.dal.contract.PDContract;
import obvatia.dal.contract.PDContractCustomer;
import obvatia.dal.customer.PDAddress;
import obvatia.dal.customer.PDCostCenter;
import obvatia.dal.customer.PDCurrency;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDCustomerBillingInfo;
import obvatia.dal.delivery.PDStatus;
import obvatia.dal.garment.PDWearer;
import obvatia.dal.price.PricesPDHelper;
import obvatia.dto.invgen.ContractCustomerInstallDateDTO;
import obvatia.dto.invgen.CreditIHinstallDateLoggingDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSNumberUtils;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * Spring service bean. Per-call state such as the special-charge totals and tax-group caches is
 * passed between methods as parameters, so the class's own fields are only data-access objects.
 */
@Service
public class CreditInvoiceService implements MethodObject {

    /**
     * Data-access objects for invoice headers, header currencies and lines. The methods reach the
     * database through these fields, through beans fetched per call with getBean, and through
     * HelperService or getObjectByCode lookups.
     */
    private PDInvoiceHeader pdInvoiceHeader;
    private PDInvoiceHeaderCurrency pdInvoiceHeaderCurrency;
    private PDInvoiceLine pdInvoiceLine;
    private PDCurrency pdCurrency;
    private PDCustomer pdCustomer;
    private PDAddress pdAddress;
    private PDCostCenter pdCostCenter;
    /**
     * Used only to load the debtor's billing info while building the credit header.
     */
    private PDCustomerBillingInfo pdCustomerBillingInfo;
    /**
     * Line currency, various-currency and tax DAOs are read in loadInvoiceLineInfo and, for taxes,
     * copied again in the Vertex branch.
     */
    private PDInvoiceLineCurrency pdInvoiceLineCurrency;
    private PDInvoiceLineVariousCurrency pdInvoiceLineVariousCurrency;
    private PDInvoiceLineTax pdInvoiceLineTax;
    /**
     * Used only by getStatusUnsettled, to load the status given to every new credit header.
     */
    private PDStatus pdStatus;
    private PDCustomerSpecialCharge pdCustomerSpecialCharge;
    /**
     * Used only by the HPL tax-code renaming, to check whether a renamed tax group exists in the
     * customer's country.
     */
    private PDTaxGroup pdTaxGroup;
    private PDInvoiceLineExtraInfo pdInvoiceLineExtraInfo;
    private PDSpecialCharge pdSpecialCharge;
    /**
     * Contract, contract-customer and wearer DAOs serve only the date rollbacks that follow the
     * credit.
     */
    private PDContractCustomer pdContractCustomer;
    private PDContract pdContract;
    private PDWearer pdWearer;

    /**
     * Add manual credit invoice header
     * @param originalInvoiceHeader The original invoice header
     * @param restoreCutOff If the invoice is to be restored from a cut off.
     * @param createCreditInvoice If a credit invoice is to be created
     * @param childComments If a credit invoice is to be created a child comments are needed
     * @param creditReasonCode the reason specified by the user for the creation of the manual credit invoice
     * @return the logging info of the credit invoice, or null if no credit invoice was created
     * @throws ServerArchipelException Exception
     */
    public CreditIHinstallDateLoggingDTO addManualCreditInvoiceHeader(InvoiceHeader originalInvoiceHeader, boolean restoreCutOff,
            boolean createCreditInvoice, List<String> childComments, ReasonCode creditReasonCode) throws ServerArchipelException {
        // Delegates with isPartlyCredited false, so the original is flagged 1 or 2 and treated as
        // fully credited in every date step.
        return addManualCreditInvoiceHeader(originalInvoiceHeader, restoreCutOff, createCreditInvoice, childComments, false, creditReasonCode);
    }

    /**
     * Add manual credit invoice header
     * @param originalInvoiceHeader The original invoice header
     * @param restoreCutOff If the invoice is to be restored from a cut off.
     * @param createCreditInvoice If a credit invoice is to be created
     * @param childComments If a credit invoice is to be created a child comments are needed
     * @param isPartlyCredited is partly credited
     * @param creditReasonCode the reason specified by the user for the creation of the manual credit invoice
     * @return the logging info of the credit invoice, or null if no credit invoice was created
     * @throws ServerArchipelException Exception
     */
    public CreditIHinstallDateLoggingDTO addManualCreditInvoiceHeader(InvoiceHeader originalInvoiceHeader, boolean restoreCutOff,
            boolean createCreditInvoice, List<String> childComments, boolean isPartlyCredited, ReasonCode creditReasonCode)
            throws ServerArchipelException {
        // Both stay null when no credit invoice is requested. The null header makes the wearer
        // step do nothing and the method return null.
        InvoiceHeader creditInvoiceHeader = null;
        CreditIHinstallDateLoggingDTO creditIHinstallDateLoggingDTO = null;

        if (createCreditInvoice) {
            creditInvoiceHeader = createCreditInvoice(originalInvoiceHeader, childComments, isPartlyCredited, creditReasonCode);
            // The DTO is keyed on the new credit header's ID and collects the date changes made by
            // the steps below.
            creditIHinstallDateLoggingDTO = new CreditIHinstallDateLoggingDTO(creditInvoiceHeader.getID());
        }

        // Credited flag: 2 when restoring from a cut-off, otherwise 1. A partial credit then
        // overrides either value with 3; for example, restoreCutOff true with isPartlyCredited
        // true stores 3.
        if (restoreCutOff) {
            originalInvoiceHeader.setCredited(2);
        } else {
            originalInvoiceHeader.setCredited(1);
        }

        // partly credited (credit invoice doesn't include all invoice lines)
        if (isPartlyCredited) {
            originalInvoiceHeader.setCredited(3);
        }

        // Stores the flag chosen above. updateWearerInstallDate later reads the same in-memory
        // value and acts only on 1, so a cut-off restore (2) or a partial credit (3) never changes
        // wearer install dates.
        pdInvoiceHeader.updateCredited(originalInvoiceHeader.getID(), originalInvoiceHeader.getCredited());

        // A full credit skips the query. A partial credit counts as full only when
        // pdInvoiceHeader.existNonCreditedInvoiceLine returns false for the original's ID.
        boolean invoiceIsFullyCredited = !isPartlyCredited || !pdInvoiceHeader.existNonCreditedInvoiceLine(originalInvoiceHeader.getID());
        if (invoiceIsFullyCredited) {
            // Contract and install dates are rolled back only for a full credit, and before the
            // wearer and first-service steps.
            updateContractDates(originalInvoiceHeader, creditIHinstallDateLoggingDTO);
        }
        // Runs for full and partial credits alike; its own checks decide whether anything changes.
        updateWearerInstallDate(creditInvoiceHeader, originalInvoiceHeader, creditIHinstallDateLoggingDTO);
        if (invoiceIsFullyCredited) {
            // The first-service date follows the same full-credit rule as the contract dates.
            updateFirstServiceDate(originalInvoiceHeader, creditIHinstallDateLoggingDTO);
        }
        // The number is read only now, from the header that createCreditInvoice returned after all
        // line processing.
        if (creditInvoiceHeader != null) {
            creditIHinstallDateLoggingDTO.setInvoiceNumber(creditInvoiceHeader.getInvoiceNumber());
        }
        return creditIHinstallDateLoggingDTO;
    }


    /**
     * Runs only when SETTLEMENTACTIVE is on. If the contract-customer install date equals the
     * original invoice's date, it is moved to the oldest remaining settled invoice date, or
     * cleared when none is left. The contract start and end dates are then handled the same way.
     */
    public void updateContractDates(InvoiceHeader originalInvoiceHeader, CreditIHinstallDateLoggingDTO creditIHinstallDateLoggingDTO) throws ServerArchipelException {
        boolean settlementActive = getBooleanSettingValue("SETTLEMENTACTIVE");

        if (settlementActive) {
            ContractCustomerInstallDateDTO contractCustomerInstallDateDTO = pdContractCustomer.getContractCustomerInstallDate(originalInvoiceHeader.getID(), originalInvoiceHeader.getInvoiceDate());
            // A missing DTO yields ID 0, which in turn makes installDate null below.
            long contractCustomerID = contractCustomerInstallDateDTO != null ? contractCustomerInstallDateDTO.getContractCustomerID() : 0;

            Date installDate = (contractCustomerID > 0) ? contractCustomerInstallDateDTO.getInstallDate() : null;

            // Proceeds only when the install date equals the original invoice's date. With a null
            // install date, the outcome is whatever ABSDateUtils.compareSQLDates returns for a
            // null argument.
            if (ABSDateUtils.compareSQLDates(originalInvoiceHeader.getInvoiceDate(), installDate) == 0) {
                // A null result means no other settled invoice date was found for this original.
                Date foundInvoiceDate = pdInvoiceHeader.getOldestSettledInvoiceDate(originalInvoiceHeader);

                if (foundInvoiceDate == null) {
                    // With no settled invoice left, the install date is set to null. The trailing
                    // 91 is passed to updateColumn as it stands, and null is logged as the new
                    // date.
                    pdContractCustomer.updateColumn("CONTRACTCUSTOMER", "INSTALLDATE", contractCustomerID, null, 91);
                    creditIHinstallDateLoggingDTO.setContractCustomerInstallDate(foundInvoiceDate);
                } else {
                    // Writes only when the found date differs from the credited invoice's date, so
                    // an unchanged value is not rewritten.
                    if (ABSDateUtils.compareSQLDates(originalInvoiceHeader.getInvoiceDate(), foundInvoiceDate) != 0) {
                        pdContractCustomer.updateColumn("CONTRACTCUSTOMER", "INSTALLDATE", contractCustomerID, foundInvoiceDate);
                        creditIHinstallDateLoggingDTO.setContractCustomerInstallDate(foundInvoiceDate);
                    }
                }
                // The contract code and customer number are copied to the log whenever the dates
                // matched and a DTO exists.
                if (contractCustomerInstallDateDTO != null) {
                    creditIHinstallDateLoggingDTO.setUpdatedContractCustomerInstallDate(true);
                    creditIHinstallDateLoggingDTO.setContractCode(contractCustomerInstallDateDTO.getContractCode());
                    creditIHinstallDateLoggingDTO.setCustomerNumber(contractCustomerInstallDateDTO.getCustomerNumber());
                }
            }
            // Start and end dates are checked whenever settlement is active, whether or not the
            // install date matched.
            updateContractStartEndDates(originalInvoiceHeader);
        }
    }

    /**
     * Acts only when CONTRACTSTARTDATECONTROL or CONTRACTENDDATECONTROL is 1. Each setting is
     * passed on as a boolean, so pdContract.updateContractDates changes only the enabled dates.
     */
    private void updateContractStartEndDates(InvoiceHeader originalInvoiceHeader) throws ServerArchipelException {
        int ssContractStartDateControl = getIntSettingValue("CONTRACTSTARTDATECONTROL");
        int ssContractEndDateControl = getIntSettingValue("CONTRACTENDDATECONTROL");
        if (ssContractStartDateControl == 1 || ssContractEndDateControl == 1) {
            // Looks up the primary contract of the original's customer that applies on the invoice
            // date.
            long contractID = pdContract.getPrimaryContractForCustomerID(originalInvoiceHeader.getCustomer().getID(), originalInvoiceHeader.getInvoiceDate());
            ContractDTO contractDTO = pdContract.getContractMinimalInfo(contractID);
            // Only a contract whose start date equals the credited invoice's date is moved.
            if (contractDTO != null && ABSDateUtils.compareSQLDates(originalInvoiceHeader.getInvoiceDate(), contractDTO.getStartDate()) == 0){
                // Finds the oldest invoice date across the contract's customers, passing the
                // original's ID and date to the query.
                Date foundInvoiceDate = pdInvoiceHeader.getOldestInvoiceDateForAllContractCustomers(contractID, originalInvoiceHeader.getID(), originalInvoiceHeader.getInvoiceDate());
                // Skips when nothing is found or when the found date equals the invoice date. The
                // new date goes to the contract as a long from ABSDateUtils.fromDateToLong.
                if (foundInvoiceDate != null && ABSDateUtils.compareSQLDates(foundInvoiceDate, originalInvoiceHeader.getInvoiceDate()) != 0) {
                    pdContract.updateContractDates(contractDTO,ABSDateUtils.fromDateToLong(foundInvoiceDate),ssContractStartDateControl == 1, ssContractEndDateControl == 1);
                }
            }
        }
    }

    /**
     * Passes the wearer employments found on the credit lines to pdWearer, which updates their
     * install dates against the original header. This needs settlement to be active,
     * PREPANDEMBCHARGEON1STINV to be 1 or 2, the original to be flagged 1 and a credit header to
     * exist.
     */
    private void updateWearerInstallDate(InvoiceHeader creditInvoiceHeader, InvoiceHeader originalInvoiceHeader, CreditIHinstallDateLoggingDTO creditIHinstallDateLoggingDTO) throws ServerArchipelException {
        int credited = originalInvoiceHeader.getCredited();
        boolean settlementActive = getBooleanSettingValue("SETTLEMENTACTIVE");

        // The same setting is read twice, once for each accepted value.
        if (settlementActive && (getIntSettingValue("PREPANDEMBCHARGEON1STINV") == 1 || getIntSettingValue("PREPANDEMBCHARGEON1STINV") == 2)) {
            if (credited == 1 && creditInvoiceHeader != null) {
                try {
                    List<Long> wearerEmploymentIDs = getWearerEmploymentIdsFromCreditInvoiceLines(creditInvoiceHeader);

                    if (!wearerEmploymentIDs.isEmpty()) {
                        pdWearer.updateWearerInstallDateForCreditedWearerEmployments(originalInvoiceHeader, wearerEmploymentIDs, creditIHinstallDateLoggingDTO);
                    }
                } catch (ServerArchipelException e) {
                    ExceptionHandlerServer.handle(e);
                }
            }
        }
    }

    /**
     * Gathers wearer employment IDs from the credit's product lines only, that is, lines that are
     * InvoiceLineProduct instances. Other line kinds are ignored.
     */
    private static List<Long> getWearerEmploymentIdsFromCreditInvoiceLines(InvoiceHeader creditInvoiceHeader) {
        List<Long> wearerEmploymentIds = new ArrayList<>();
        for (Object ilObject : creditInvoiceHeader.getInvoiceLines()) {
            if (ilObject instanceof InvoiceLineProduct ilp) {
                // A line qualifies when its line type is 1 or 2, it is extended, it has a wearer
                // employment and its checked amount is negative. The checked amount is the
                // adjustment amount when an adjustment reason is set, otherwise the plain amount.
                // For example, amount -12.5 with no reason qualifies, but a reason with adjustment
                // amount 0 does not. Duplicate IDs are kept.
                if (ilp.getInvoiceLineType() != null && (ilp.getInvoiceLineType().getType() == 1 || ilp.getInvoiceLineType().getType() == 2) && ilp.isExtend() && (ilp.getAdjustmentReason() != null ? ilp.getAdjustmentAmount() : ilp.getAmount()) < 0 && ilp.getWearerEmployment() != null) {
                    wearerEmploymentIds.add(ilp.getWearerEmployment().getID());
                }
            }
        }
        return wearerEmploymentIds;
    }

    /**
     * Compares the customer's FIRSTSERVICEDATE with the credited invoice's date. On a match it
     * lets pdInvoiceHeader.updateFirstServiceDate record the change in the DTO; failures are
     * handled and not rethrown.
     */
    private void updateFirstServiceDate(InvoiceHeader invoiceHeader, CreditIHinstallDateLoggingDTO creditIHinstallDateLoggingDTO) throws ServerArchipelException {
        boolean settlementActive = getBooleanSettingValue("SETTLEMENTACTIVE");

        if (settlementActive) {
            Date firstServiceDate = retrieveCustomerFirstServiceDate(invoiceHeader.getCustomer().getID());
            if (ABSDateUtils.compareSQLDates(invoiceHeader.getInvoiceDate(), firstServiceDate) == 0) {
                try {
                    pdInvoiceHeader.updateFirstServiceDate(invoiceHeader, creditIHinstallDateLoggingDTO);
                } catch (ServerArchipelException e) {
                    ExceptionHandlerServer.handle(e);
                }
            }
        }
    }

    /**
     * Builds the credit invoice in two passes over the copied lines. The first pass persists
     * extended lines other than type ID 16 and sums their amounts per non-fixed special charge.
     * The second pass persists type ID 16 lines, and a partial credit recomputes their amounts
     * from those sums. Vertex tax lines and header totals are recomputed last.
     */
    public InvoiceHeader  createCreditInvoice(InvoiceHeader originalInvoiceHeader, List<String> childComments,
            boolean isPartlyCredited, ReasonCode creditReasonCode) throws ServerArchipelException {

        // The HPL branch is chosen by comparing the company short name with CustomerCode.HPL's
        // code; a null short name disables it.
        boolean isCustomerHPL = getCompanyShortName() != null && CustomerCode.HPL.getCode().equals(getCompanyShortName());
        boolean hasInvoiceCurrency = hasModule(ABSModules.INVOICECURRENCY);
        boolean hasInvoiceLineTax = hasModule(ABSModules.INVOICELINETAX);
        boolean hasVertexTax = hasModule(ABSModules.VERTEXTAX);

        // Loads cost-center, addition, currency and tax rows onto the original's lines before the
        // header is copied. processInvoiceLine later writes these same collections again under the
        // new line IDs.
        loadInvoiceLineInfo(originalInvoiceHeader, hasInvoiceLineTax);

        if (hasInvoiceCurrency) {
            loadInvoiceHeaderCurrencies(originalInvoiceHeader);
        }

        // One InvoiceManualMaintenance bean is shared by every step below. It holds state set
        // here, such as the customer and plant currencies, and spChargeAppliedToSpChargeInvLine,
        // which the second pass reads.
        InvoiceManualMaintenance invoiceManualMaintenance = getBean(InvoiceManualMaintenance.class);

        // The credit header is already persisted when this returns, so line creation below can use
        // its ID.
        InvoiceHeader creditInvoiceHeader = createCreditInvoiceHeader(originalInvoiceHeader, childComments,
                invoiceManualMaintenance, creditReasonCode, hasInvoiceCurrency);

        // currencies stays null unless the currency module is on and the credit header carries
        // header currencies.
        ArrayList<Currency> currencies = configureCurrencies(hasInvoiceCurrency, invoiceManualMaintenance, creditInvoiceHeader);
        // Per-call caches for the HPL tax-group lookups, plus the summed line amount for each
        // percentage special charge.
        Map<String, Boolean> taxCodesPerCustomer = new HashMap<>();
        Map<String, String> taxDescrPerTaxGroupCode = new HashMap<>();
        Map<SpecialCharge, Double> overAmountPerSpecialCharge = new HashMap<>();
        int noOfSpecialChargeInvoiceLine = 0;

        // With no lines, the persisted credit header is returned without any line, special-charge,
        // tax or header-total processing.
        if (creditInvoiceHeader.getInvoiceLines() != null) {
            Iterator itInvLines = creditInvoiceHeader.getInvoiceLines().iterator();
            while (itInvLines.hasNext()) {
                InvoiceLine invLine = (InvoiceLine) itInvLines.next();

                // HPL tax-code renaming runs on every copied line, including lines that are not
                // re-created afterwards.
                if (isCustomerHPL) {
                    processingForCustomerHPL(originalInvoiceHeader, taxCodesPerCustomer, taxDescrPerTaxGroupCode, invLine);
                }

                // Extended lines other than type ID 16 are persisted now. Type ID 16 lines are
                // only counted here and persisted in the second pass. Non-extended lines of other
                // types are not re-created.
                if (invLine.isExtend() && invLine.getInvoiceLineType().getID() != 16) {
                    // Captured before processInvoiceLine replaces the ID with the new line's ID,
                    // so the original line can be linked to its credit line.
                    long origInvoiceLineID = invLine.getID();
                    processInvoiceLine(originalInvoiceHeader, isPartlyCredited, isCustomerHPL, hasInvoiceCurrency, hasVertexTax,
                            invoiceManualMaintenance, creditInvoiceHeader, currencies, overAmountPerSpecialCharge, invLine, origInvoiceLineID);
                } else if (invLine.getInvoiceLineType().getID() == 16) {
                    ++noOfSpecialChargeInvoiceLine;
                }
            }

            // Must run after the first pass, because partial credits of percentage lines use the
            // totals in overAmountPerSpecialCharge.
            processingForSpecialChargeLines(originalInvoiceHeader, isPartlyCredited, creditInvoiceHeader, currencies,
                    overAmountPerSpecialCharge, noOfSpecialChargeInvoiceLine, invoiceManualMaintenance, isCustomerHPL,
                    hasInvoiceCurrency, hasInvoiceLineTax, hasVertexTax);

            if (hasVertexTax) {
                // Runs once all lines exist: the credit header's existing tax lines are deleted,
                // then the Vertex service regenerates them.
                createTaxLinesForVertex(creditInvoiceHeader);
            }

            // Header totals are recomputed only here, after the tax lines are final.
            updateInvoiceHeader(isPartlyCredited, invoiceManualMaintenance, creditInvoiceHeader, isCustomerHPL, hasInvoiceCurrency);
        }

        return creditInvoiceHeader;
    }

    private void processInvoiceLine(InvoiceHeader originalInvoiceHeader, boolean isPartlyCredited, boolean isCustomerHPL,
            boolean hasInvoiceCurrency, boolean hasVertexTax, InvoiceManualMaintenance invoiceManualMaintenance,
            InvoiceHeader creditInvoiceHeader, ArrayList<Currency> currencies, Map<SpecialCharge, Double> overAmountPerSpecialCharge,
            InvoiceLine invLine, long origInvoiceLineID) throws ServerArchipelException {

        // Re-parents the copied line to the credit header. An unset processing business unit
        // defaults to the current one.
        invLine.setInvoiceHeader(creditInvoiceHeader);
        if (invLine.getProcessingBusinessUnit() == null) {
            invLine.setProcessingBusinessUnit(getCurrentBusinessUnit());
        }

        // create returns the new ID, which replaces the original's ID on the in-memory line. Every
        // child record below is written under this new ID.
        invLine.setID(pdInvoiceLine.create(invLine));

        // Links the original line to its credit line, using the ID captured before create.
        pdInvoiceLine.updateCreditInvoiceLine(origInvoiceLineID, invLine.getID());

        pdInvoiceLine.createCostCenterInvoiceLines(invLine.getID(), invLine.getAllCostCenterInvoiceLines());

        pdInvoiceLine.createCostCenterReport(invLine.getID(), invLine.getAllCostCenterReportLines());

        pdInvoiceLine.createInvoiceLineAddition(invLine.getID(), invLine.getAllInvoiceLineAdditions());

        pdInvoiceLine.createCostReportExtraInfo(invLine.getID(), invLine.getAllCostReportExtraInfoLines());

        // Vertex tax and extra-info rows are copied from the original line rather than
        // recalculated per line.
        if (hasVertexTax) {
            copyInvoiceLineInfoForVertex(invLine, origInvoiceLineID, isPartlyCredited);
        }

        if (hasInvoiceCurrency) {
            createInvoiceLineCurrency(invLine);
        }

        // For partial credits outside HPL, and only when the original's parent ID is -999L or
        // equals its own ID, tax group lines are refreshed (unless Vertex handles tax) and the
        // header is stored after each line.
        if (isPartlyCredited && !isCustomerHPL
                && (originalInvoiceHeader.getParentInvoiceHeaderID() == -999L || originalInvoiceHeader.getID() == originalInvoiceHeader.getParentInvoiceHeaderID())) {
            if (!hasVertexTax) {
                createOrUpdateTaxGroupLines(currencies, invLine, invoiceManualMaintenance);
            }

            pdInvoiceHeader.storeUS(creditInvoiceHeader);
        }

        // Adds this line's amount to the running total of each non-fixed special charge on the
        // line. For example, lines of 100 and 50 under the same charge leave 150 in the map, keyed
        // by the SpecialCharge object.
        if (invLine.getAllSpecialCharges() != null) {
            invLine.getAllSpecialCharges().stream()
                    .filter(specialCharge -> !specialCharge.isFixedAmount())
                    .forEach(specialCharge -> overAmountPerSpecialCharge.put(specialCharge,
                            overAmountPerSpecialCharge.getOrDefault(specialCharge, 0d) + invLine.getAmount()));
        }
    }

    /**
     * Persists the header currencies under the credit header ID and returns a three-entry list:
     * the header currency, the customer's invoice currency and the plant currency of the invoice
     * business unit. It also sets the last two on invoiceManualMaintenance. It returns null
     * otherwise.
     */
    private ArrayList<Currency> configureCurrencies(boolean hasInvoiceCurrency, InvoiceManualMaintenance invoiceManualMaintenance,
            InvoiceHeader creditInvoiceHeader) throws ServerArchipelException {
        ArrayList<Currency> currencies = null;
        if (hasInvoiceCurrency && creditInvoiceHeader.getAllInvoiceHeaderCurrencies() != null) {
            createInvoiceHeaderCurrencies(creditInvoiceHeader);
            Currency plantCountryCurrency = pdCurrency.getPlantCurrencyByBU(creditInvoiceHeader.getInvoiceBusinessUnit().getID());
            invoiceManualMaintenance.setCustomerInvoiceCurrency(creditInvoiceHeader.getCustomer().getInvoiceCurrency());
            invoiceManualMaintenance.setPlantCountryCurrency(plantCountryCurrency);

            currencies = new ArrayList<>();
            currencies.add(creditInvoiceHeader.getCurrency());
            currencies.add(creditInvoiceHeader.getCustomer().getInvoiceCurrency());
            currencies.add(plantCountryCurrency);
        }
        return currencies;
    }

    /**
     * Only partial credits for non-HPL companies recompute the header amounts. With the currency
     * module, the header is reloaded first, so header currency rows are rebuilt from the stored
     * line data.
     */
    private void updateInvoiceHeader(boolean isPartlyCredited, InvoiceManualMaintenance invoiceManualMaintenance,
            InvoiceHeader creditInvoiceHeader, boolean isCustomerHPL, boolean hasInvoiceCurrency) throws ServerArchipelException {
        if (!isPartlyCredited || isCustomerHPL) {
            return;
        } else {
            pdInvoiceHeader.updateInvoiceHeaderAmounts(creditInvoiceHeader, true, false, true, false);
            if (hasInvoiceCurrency) {
                pdInvoiceHeader.load(creditInvoiceHeader);
                invoiceManualMaintenance.createOrUpdateInvoiceHeaderCurrencyWithLines(creditInvoiceHeader, false);
            }
        }
    }

    /**
     * Copies extra-info and tax rows from the original line to the credit line. A partially
     * credited percentage special-charge line uses a separate tax copy and passes a flag to the
     * extra-info copy.
     */
    private void copyInvoiceLineInfoForVertex(InvoiceLine invLine, long origInvoiceLineID, boolean isPartlyCredited) throws ServerArchipelException {
        boolean isPartlyCreditedForPercentageSpecialChargeLine = isPartlyCreditedForPercentageSpecialChargeLine(invLine, isPartlyCredited);

        pdInvoiceLineExtraInfo.copyLinesForCreditInvoice(origInvoiceLineID, invLine.getID(),
                isPartlyCreditedForPercentageSpecialChargeLine);

        if (isPartlyCreditedForPercentageSpecialChargeLine) {
            pdInvoiceLineTax.copyLinesForCreditInvoiceSpecialChargeLine(origInvoiceLineID, invLine.getID());
        } else {
            pdInvoiceLineTax.copyLinesForCreditInvoice(origInvoiceLineID, invLine.getID());
        }
    }

    /**
     * True only for a partial credit of a type ID 16 line whose code pdSpecialCharge reports as a
     * percentage charge. The lookup is skipped for other line types.
     */
    private boolean isPartlyCreditedForPercentageSpecialChargeLine(InvoiceLine invLine, boolean isPartlyCredited) throws ServerArchipelException {
        boolean hasPercentageSpecialCharge = false;
        if (invLine.getInvoiceLineType().getID() == 16) {
            hasPercentageSpecialCharge = pdSpecialCharge.isPercentageSpecialCharge(invLine.getCode());
        }
        return isPartlyCredited && hasPercentageSpecialCharge;
    }

    /**
     * Deletion comes first so the regenerated tax lines do not sit beside the copied ones.
     */
    private void createTaxLinesForVertex(InvoiceHeader creditInvoiceHeader) throws ServerArchipelException {
        pdInvoiceLine.deleteTaxLinesForInvoiceHeader(creditInvoiceHeader.getID());
        getBean(VertexCalculateTaxService.class).createInvoiceLinesForTypeTax(creditInvoiceHeader);
    }


    /**
     * Each header currency row is re-keyed in place to the credit header ID before it is created.
     */
    private void createInvoiceHeaderCurrencies(InvoiceHeader creditInvoiceHeader) throws ServerArchipelException {
        for (InvoiceHeaderCurrency ihc : creditInvoiceHeader.getAllInvoiceHeaderCurrencies()) {
            ihc.setID(creditInvoiceHeader.getID());
            pdInvoiceHeaderCurrency.create(ihc);
        }
    }

    /**
     * Loaded onto the original so makeCreditCopy can carry the header currencies to the credit
     * header.
     */
    private void loadInvoiceHeaderCurrencies(InvoiceHeader originalInvoiceHeader) throws ServerArchipelException {
        originalInvoiceHeader.setAllInvoiceHeaderCurrencies(pdInvoiceHeaderCurrency.loadAll(originalInvoiceHeader.getID()));
    }

    /**
     * Thin wrapper that fixes both flags to true and passes null as the fourth argument.
     */
    private void createOrUpdateTaxGroupLines(ArrayList<Currency> currencies, InvoiceLine invLine,
            InvoiceManualMaintenance invoiceManualMaintenance) throws ServerArchipelException {
        invoiceManualMaintenance.createOrUpdateTaxGroupLines(invLine, true, true, null, currencies);
    }

    /**
     * Second pass over the credit header's lines, persisting type ID 16 lines. Under a partial
     * credit, a line matched to a special charge from the first pass is given the percentage of
     * the summed amount, and its overAmount is set to that sum.
     */
    private void processingForSpecialChargeLines(InvoiceHeader originalInvoiceHeader, boolean isPartlyCredited,
            InvoiceHeader creditInvoiceHeader, ArrayList<Currency> currencies, Map<SpecialCharge, Double> overAmountPerSpecialCharge,
            int noOfSpecialChargeInvoiceLine, InvoiceManualMaintenance invoiceManualMaintenance, boolean isCustomerHPL,
            boolean hasInvoiceCurrency, boolean hasInvoiceLineTax, boolean hasVertexTax) throws ServerArchipelException {

        PricesPDHelper pdPrices = getBean(PricesPDHelper.class);

        Iterator itSCInvLines = creditInvoiceHeader.getInvoiceLines().iterator();
        while (itSCInvLines.hasNext()) {
            InvoiceLine invLine = (InvoiceLine) itSCInvLines.next();

            // Only type ID 16 lines are created in this pass.
            boolean createRecords = invLine.getInvoiceLineType().getID() == 16;
            // In a partial credit with more than one such line, the line whose code matches
            // invoiceManualMaintenance.spChargeAppliedToSpChargeInvLine, ignoring case, is
            // skipped.
            if (isPartlyCredited && noOfSpecialChargeInvoiceLine > 1 && invoiceManualMaintenance.spChargeAppliedToSpChargeInvLine != null) {
                createRecords = createRecords && !invLine.getCode().equalsIgnoreCase(invoiceManualMaintenance.spChargeAppliedToSpChargeInvLine.getCode());
            }

            if (createRecords) {
                // Kept to link back to the original and copy its tax rows after create replaces
                // the ID.
                long originalInvoiceLineID = invLine.getID();
                invLine.setInvoiceHeader(creditInvoiceHeader);
                invLine.setProcessingBusinessUnit(getCurrentBusinessUnit());
                double amount = 0, overAmount = 0;

                SpecialCharge currentSpecialCharge = null;
                // Unselected lines find their special charge by code among the first-pass totals.
                // For example, a 5 percent charge over a summed 150 gives amount 7.5, rounded to
                // the header currency decimals, and overAmount 150. Type ID 16 lines must be
                // InvoiceLineVarious for the cast to hold.
                if (!invLine.isSelected()) {
                    for (Map.Entry<SpecialCharge, Double> entry : overAmountPerSpecialCharge.entrySet()) {
                        SpecialCharge sp = entry.getKey();

                        if (sp.getCode().equals(invLine.getCode())) {
                            currentSpecialCharge = sp;
                            overAmount = entry.getValue();
                            amount = ABSNumberUtils.round(entry.getValue() * ((InvoiceLineVarious) invLine).getPercentage() / 100,
                                    invLine.getInvoiceHeader().getCurrency().getInvoiceAmountDecimals());
                            break;
                        }
                    }
                }

                // With no match, or for a selected line, amount is still 0 at this point, so
                // overAmount becomes 0 and amount becomes the line's own rounded amount.
                if (currentSpecialCharge == null) {
                    overAmount = amount;
                    amount = ABSNumberUtils.round(invLine.getAmount(), invLine.getInvoiceHeader().getCurrency().getInvoiceAmountDecimals());
                }
                // Only partial credits overwrite the line amount and overAmount. Line taxes are
                // rescaled only when the line-tax module is on and a charge matched.
                if (isPartlyCredited) {
                    invLine.setAmount(amount);
                    if (hasInvoiceLineTax && currentSpecialCharge != null) {
                        updateSpChargeInvLineTax(invLine);
                    }
                    ((InvoiceLineVarious) invLine).setOverAmount(overAmount);
                }

                // Default cost-center records are built only when the credit header has a cost
                // center; the two zeros are passed as they stand.
                if (creditInvoiceHeader.getCostCenter() != null) {
                    CostCenterReportProcess ccrp = Main.getBean(CostCenterReportProcess.class);
                    ccrp.createDefaultCostCenterRecords(invLine, creditInvoiceHeader.getCostCenter(), 0, 0);
                }

                // After create, invLine carries the new ID, under which the child rows below are
                // written.
                invLine.setID(pdInvoiceLine.create(invLine));

                // Unlike the first pass, child rows are written here only when the collection is
                // non-empty.
                if (invLine.getAllCostCenterInvoiceLines() != null && !invLine.getAllCostCenterInvoiceLines().isEmpty()) {
                    pdInvoiceLine.createCostCenterInvoiceLines(invLine.getID(), invLine.getAllCostCenterInvoiceLines());
                }

                if (invLine.getAllCostCenterReportLines() != null && !invLine.getAllCostCenterReportLines().isEmpty()) {
                    pdInvoiceLine.createCostCenterReport(invLine.getID(), invLine.getAllCostCenterReportLines());
                }

                pdInvoiceLine.updateCreditInvoiceLine(originalInvoiceLineID, invLine.getID());

                if (hasInvoiceCurrency) {
                    createInvoiceLineCurrency(invLine);
                }

                if (hasVertexTax) {
                    copyInvoiceLineInfoForVertex(invLine, originalInvoiceLineID, isPartlyCredited);
                }

                // Same partial, non-HPL and parent-ID condition as the first pass. The customer's
                // special charges and its active price lists for argument 10 are reloaded for each
                // line before invoiceManualMaintenance updates the charge applied to
                // special-charge lines.
                if (isPartlyCredited && !isCustomerHPL
                        && (originalInvoiceHeader.getParentInvoiceHeaderID() == -999L
                        || originalInvoiceHeader.getID() == originalInvoiceHeader.getParentInvoiceHeaderID())) {
                    creditInvoiceHeader.getCustomer()
                            .setAllSpecialCharges(pdCustomerSpecialCharge.loadAll(creditInvoiceHeader.getCustomer().getID()));
                    List<PriceListPerCustomer> specialChargePriceLists = pdPrices.getAllActivePriceLists(creditInvoiceHeader.getCustomer(),
                            10, invLine.getInvoiceHeader().getEndDate(), PriceListPerCustomer.class);

                    invoiceManualMaintenance.updateSpChargeAppliedToSpecialChargeInvLine(creditInvoiceHeader,
                            true, true, specialChargePriceLists, isPartlyCredited);

                    if (!hasVertexTax) {
                        createOrUpdateTaxGroupLines(currencies, invLine, invoiceManualMaintenance);
                    }

                    pdInvoiceHeader.storeUS(creditInvoiceHeader);
                }
            }
        }
    }

    /**
     * Writes line currency and various-currency rows under the line's current ID; a null
     * collection is skipped.
     */
    private void createInvoiceLineCurrency(InvoiceLine invLine) throws ServerArchipelException {
        if (invLine.getAllInvoiceLineCurrency() != null) {
            pdInvoiceLine.createInvoiceLineCurrency(invLine.getID(), invLine.getAllInvoiceLineCurrency());
        }

        if (invLine.getAllInvoiceLineVariousCurrency() != null) {
            pdInvoiceLine.createInvoiceLineVariousCurrency(invLine.getID(), invLine.getAllInvoiceLineVariousCurrency());
        }
    }

    /**
     * Builds a replacement tax group code by prefixing a minus sign. For a line of type 18 the
     * line's own code is used; otherwise its tax group code is used when it is set and not blank,
     * so 'A1' becomes '-A1'. Without a code, nothing changes.
     */
    private void processingForCustomerHPL(InvoiceHeader originalInvoiceHeader, Map<String, Boolean> taxCodesPerCustomer,
            Map<String, String> taxDescrPerTaxGroupCode, InvoiceLine invLine) throws ServerArchipelException {
        String newTaxGroupCode = null;

        if (invLine.getInvoiceLineType().getType() == 18) {
            newTaxGroupCode = "-" + invLine.getCode();
        } else {
            if (invLine.getTaxGroup()
                    != null
                    && invLine.getTaxGroup()
                                      .getCode()
                    != null
                    && !"".equals(invLine.getTaxGroup()
                                                 .getCode()
                                                 .trim())) {
                newTaxGroupCode = "-" + invLine.getTaxGroup()
                                                     .getCode();
            }
        }

        changeTaxCodeDescriptionOrCode(originalInvoiceHeader, taxCodesPerCustomer, taxDescrPerTaxGroupCode, invLine,
                newTaxGroupCode);
    }

    /**
     * Copies the original header into a new credit header, sets status, type, comments, reason,
     * addresses and billing info, and persists it. InvoiceHeaderCreator is tried first; if it
     * cannot produce the header, pdInvoiceHeader.create is used.
     */
    private InvoiceHeader createCreditInvoiceHeader(InvoiceHeader originalInvoiceHeader, List<String> childComments,
            InvoiceManualMaintenance invoiceManualMaintenance, ReasonCode creditReasonCode,
            boolean hasInvoiceCurrency) throws ServerArchipelException {
        // makeCreditCopy supplies the header and its lines; the lines are persisted later, by
        // createCreditInvoice.
        InvoiceHeader creditInvoiceHeader = (InvoiceHeader) originalInvoiceHeader.makeCreditCopy();

        // New credits take the status of type IN and code 1, get invoice type 2 and are hidden
        // from the web, with the web user info reset.
        creditInvoiceHeader.setStatus(getStatusUnsettled());

        creditInvoiceHeader.setInvoiceType(2);
        creditInvoiceHeader.setShowOnWeb(0);

        // reset web user info
        creditInvoiceHeader.setShowOnWebSystemUserId(0L);
        creditInvoiceHeader.setShowOnWebTimestamp(null);

        // A non-null childComments must hold at least two entries: the first becomes the invoice
        // comment and the second the internal remark.
        if (childComments != null) {
            creditInvoiceHeader.setInvoiceComments(childComments.get(0));
            creditInvoiceHeader.setInternalRemark(childComments.get(1));
        }

        // A reason object is created on demand, so the credit reason can be set even when the copy
        // has none.
        if (creditReasonCode != null) {
            if (creditInvoiceHeader.getInvoiceHeaderReason() == null) {
                creditInvoiceHeader.setInvoiceHeaderReason(new InvoiceHeaderReason());
            }
            creditInvoiceHeader.getInvoiceHeaderReason().setCreditReasonCode(creditReasonCode);
        }

        // A fresh customer is loaded from the database instead of reusing the copied one. With the
        // currency module, it later replaces the header's customer.
        Customer customer = new Customer(originalInvoiceHeader.getCustomer().getID());
        pdCustomer.loadInfo(customer);
        pdAddress.loadInfo(customer.getVisitAddress());

        // Called before isSettlementActive is read below, with the credit header's customer ID.
        invoiceManualMaintenance.refreshDBInfoForManualIH(creditInvoiceHeader.getCustomer().getID());

        // With settlement active, the visit address becomes the invoice address and the route data
        // is cleared. Otherwise a split-up code selects a cost center, and the invoice address is
        // resolved from it.
        if (invoiceManualMaintenance.isSettlementActive()) {
            creditInvoiceHeader.setAddress(customer.getVisitAddress());

            creditInvoiceHeader.setDTORouteControl(null);
            creditInvoiceHeader.setDTORouteStop(null);
            creditInvoiceHeader.setRouteStop(null);
        } else {
            if (creditInvoiceHeader.getSplitUpCode() != null) {
                setCostCenter(creditInvoiceHeader);
            }

            creditInvoiceHeader.setAddress(getInvoiceAddress(originalInvoiceHeader, creditInvoiceHeader, customer));
        }

        // The delivery address is the customer's visit address in both branches.
        creditInvoiceHeader.setDeliveryAddress(customer.getVisitAddress());

        creditInvoiceHeader.setCashCollected(0);
        creditInvoiceHeader.setExternalPrintDate(null);

        // Empty billing info is attached to the debtor when missing, so the load below always has
        // an object to fill.
        if (creditInvoiceHeader.getDebtor()
                .getCustomerBillingInfo()
                == null) {
            creditInvoiceHeader.getDebtor()
                    .setCustomerBillingInfo(new CustomerBillingInfo(creditInvoiceHeader.getDebtor()
                            .getID()));
        }
        pdCustomerBillingInfo.loadMinimalInfo(creditInvoiceHeader.getDebtor()
                .getCustomerBillingInfo());

        // An original whose parent ID is not -999L marks the credit to be added to a consolidated
        // invoice.
        if (originalInvoiceHeader.getParentInvoiceHeaderID() != -999L) {
            creditInvoiceHeader.setAddtoConsolidatedInv(true);
        }

        //  null information if settlement is not active
        if (!invoiceManualMaintenance.isSettlementActive()) {
            // Without settlement, the credit is persisted with invoice number -999L.
            creditInvoiceHeader.setInvoiceNumber(-999L);
        }

        // -1L means InvoiceHeaderCreator produced no header, either because there are no lines or
        // because it threw. In that case the error is only logged and pdInvoiceHeader.create
        // persists the header instead.
        long creditInvoiceHeaderID = -1L;
        if (creditInvoiceHeader.getInvoiceLines() != null && !creditInvoiceHeader.getInvoiceLines()
                .isEmpty()) {
            try {
                if (hasInvoiceCurrency) {
                    // Rounding and the customer's invoice currency are set up before the header is
                    // created with the reloaded customer.
                    invoiceManualMaintenance.setRoundTotalAmntInvoice(customer);
                    if (customer.getInvoiceCurrency() != null) {
                        pdCurrency.load(customer.getInvoiceCurrency());
                    }
                    creditInvoiceHeader.setCustomer(customer);
                }

                creditInvoiceHeaderID = Main.getBean(InvoiceHeaderCreator.class)
                        .createCreditInvoiceHeader(creditInvoiceHeader)
                        .getID();
            } catch (Exception e) {
                ExceptionHandlerServer.handleWithLogOnly(e, "Error when updating the invoice header info");
            }
        }

        if (creditInvoiceHeaderID == -1L) {
            creditInvoiceHeaderID = pdInvoiceHeader.create(creditInvoiceHeader);
        }
        creditInvoiceHeader.setID(creditInvoiceHeaderID);

        return creditInvoiceHeader;
    }

    /**
     * Looks up the cost center by split-up code and customer ID. If the lookup fails, the
     * exception is ignored and the header keeps its previous cost center. If only the load fails,
     * the header keeps the new, unloaded cost center.
     */
    private void setCostCenter(InvoiceHeader creditInvoiceHeader) {

        String[] fieldNames = new String[]{"CODE", "CUSTOMER_ID"};
        Object[] values = new Object[]{creditInvoiceHeader.getSplitUpCode(), creditInvoiceHeader.getCustomer()
                .getID()};
        long ccID = -1L;

        try {
            ccID = HelperService.getIDByCode("COSTCENTER", "COSTCENTER_ID", 2, fieldNames, values);
            creditInvoiceHeader.setCostCenter(new CostCenter(ccID));
            pdCostCenter.loadInfo(creditInvoiceHeader.getCostCenter());
        } catch (ServerArchipelException ignored) {
        }
    }

    /**
     * Priority: the cost center's invoice address, then the customer's, then the debtor's after
     * reloading the debtor from the database. The chosen address is loaded in full; null is
     * returned when all three are missing.
     */
    private Address getInvoiceAddress(InvoiceHeader originalInvoiceHeader, InvoiceHeader creditInvoiceHeader,
            Customer customer) throws ServerArchipelException {
        Address invAddress = customer.getInvoiceAddress();

        if (creditInvoiceHeader.getCostCenter() != null
                && creditInvoiceHeader.getCostCenter()
                .getInvoiceAddress()
                != null) {
            invAddress = creditInvoiceHeader.getCostCenter()
                    .getInvoiceAddress();
        } else if (invAddress == null) {
            Customer debtor = new Customer(originalInvoiceHeader.getDebtor()
                    .getID());
            pdCustomer.loadInfo(debtor);
            invAddress = debtor.getInvoiceAddress();
        }

        if (invAddress != null) {
            pdAddress.loadInfo(invAddress);
        }

        return invAddress;
    }

    /**
     * For each original line, loads its cost-center lines, cost reports, extra info, additions,
     * currencies and, with the line-tax module, taxes. Each query uses the line's ID.
     */
    private void loadInvoiceLineInfo(InvoiceHeader originalInvoiceHeader, boolean hasInvoiceLineTax) throws ServerArchipelException {

        if (originalInvoiceHeader.getInvoiceLines() != null) {
            Iterator itInvLines = originalInvoiceHeader.getInvoiceLines()
                    .iterator();

            while (itInvLines.hasNext()) {
                InvoiceLine invLine = (InvoiceLine) itInvLines.next();

                invLine.setAllCostCenterInvoiceLines(pdInvoiceLine.getCostCenterInvoiceLines(invLine.getID()));
                invLine.setAllCostCenterReportLines(pdInvoiceLine.getCostCenterReportLines(invLine.getID()));
                invLine.setAllCostReportExtraInfoLines(pdInvoiceLine.getCostReportExtraInfoLines(invLine.getID()));
                invLine.setAllInvoiceLineAdditions(pdInvoiceLine.getInvoiceLinesAddition(invLine.getID()));

                // One criteria on invoiceLine_id serves both the currency and the tax queries; the
                // 1 and 9 are passed to addCondition as they stand.
                SelectionCriteria sc = new SelectionCriteria();
                sc.addCondition("invoiceLine_id", 1, invLine.getID(), 9);
                invLine.setAllInvoiceLineCurrency(pdInvoiceLineCurrency.getCollection(sc));
                invLine.setAllInvoiceLineVariousCurrency(pdInvoiceLineVariousCurrency.loadAll(invLine.getID()));

                if (hasInvoiceLineTax) {
                    invLine.setInvoiceLineTaxes(pdInvoiceLineTax.getCollection(sc));
                }

            }
        }
    }

    /**
     * Builds a status key from type IN and code 1, then fills it by unique index through pdStatus.
     */
    private Status getStatusUnsettled() throws ServerArchipelException {
        Status status = new Status();
        status.setStatusType("IN");
        status.setCode("1");
        pdStatus.loadByUniqueIndex(status);

        return status;
    }

    /**
     * Recalculate the tax amounts of the invoice line taxes from the amount of the special charge invoice line.
     */
    private void updateSpChargeInvLineTax(InvoiceLine invoiceLine) {
        // Each tax amount is the line amount times its percentage, rounded to the header currency
        // decimals; for example, 7.5 at 20 percent gives 1.5. A null tax list leaves nothing to
        // change.
        List<InvoiceLineTax> invLineTaxes = invoiceLine.getInvoiceLineTaxes();
        if (invLineTaxes == null) {
            return;
        }

        for (InvoiceLineTax ilt : invLineTaxes) {
            double amountInvLineTax = ABSNumberUtils.round(invoiceLine.getAmount() * ilt.getPercentage() / 100,
                    invoiceLine.getInvoiceHeader()
                            .getCurrency()
                            .getInvoiceAmountDecimals());
            ilt.setAmount(amountInvLineTax);
        }
    }

    /**
     * Caches, per code, whether a tax group exists in the original customer's country, so each
     * code is queried once per credit invoice. When one exists, a type 18 line takes the new code
     * and the cached description; other lines get the code set on their tax group.
     */
    private void changeTaxCodeDescriptionOrCode(InvoiceHeader originalInvoiceHeader,
            Map<String, Boolean> taxCodesPerCustomer, Map<String, String> taxDescrPerTaxGroupCode, InvoiceLine invLine,
            String newTaxGroupCode) throws ServerArchipelException {

        if (newTaxGroupCode == null) {
            return;
        }

        // Null means the code has not been looked up yet. A false result is cached too, so a
        // missing group is not queried again.
        Boolean isDefinedPerCustomer = taxCodesPerCustomer.get(newTaxGroupCode);
        boolean changeTaxCode = isDefinedPerCustomer != null && isDefinedPerCustomer;

        if (isDefinedPerCustomer != null) {
            if (isDefinedPerCustomer) {
                changeTaxCode = true;
            }
        } else {
            TaxGroup newTaxGroup = pdTaxGroup.getTaxGroupForCode(newTaxGroupCode,
                    originalInvoiceHeader.getCustomer()
                            .getCountry()
                            .getID());
            taxCodesPerCustomer.put(newTaxGroupCode, newTaxGroup != null);
            if (newTaxGroup != null) {
                taxDescrPerTaxGroupCode.put(newTaxGroupCode, newTaxGroup.getDescription());
                changeTaxCode = true;
            }
        }

        if (changeTaxCode) {
            String newTaxGroupDescr = taxDescrPerTaxGroupCode.get(newTaxGroupCode);

            if (invLine.getInvoiceLineType()
                    .getType() == 18) {
                invLine.setCode(newTaxGroupCode);
                if (newTaxGroupDescr != null) {
                    invLine.setDescription(newTaxGroupDescr);
                }
            } else {
                invLine.getTaxGroup()
                        .setCode(newTaxGroupCode);
            }
        }
    }

    /**
     * Reads FIRSTSERVICEDATE from the CUSTOMER row with this ID through getObjectByCode; the 1 is
     * passed as it stands.
     */
    private Date retrieveCustomerFirstServiceDate(long customerID) throws ServerArchipelException {
        String[] colNames = new String[]{"CUSTOMER_ID"};
        Object[] colValues = new Object[]{customerID};

        return getObjectByCode("CUSTOMER", "FIRSTSERVICEDATE", 1, colNames, colValues, Date.class);
    }
}
