package obvatia.bl.billing;

import obvatia.bl.GenericManager;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.CustomerInvLineTypeTogDef;
import obvatia.bl.customer.CustomerProductTaxDef;
import obvatia.bl.customer.CustomerProductTaxTurnoverDef;
import obvatia.bl.customer.CustomerProductTogDef;
import obvatia.bl.customer.Debtor;
import obvatia.bl.customer.WeighingCategoryPerCustomer;
import obvatia.bl.invgen.InvoiceGeneratorSalesNoteEU;
import obvatia.bl.invgen.InvoiceGeneratorSalesNoteUS;
import obvatia.bl.invgen.InvoiceGeneratorTurnoverForecast;
import obvatia.bl.invgen.InvoiceParametersForDirectInvoiceEUDTO;
import obvatia.bl.invgen.InvoiceParametersForTurnoverDTO;
import obvatia.bl.plant.BusinessUnit;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsTransactional;
import obvatia.dal.billing.PDARTransaction;
import obvatia.dal.billing.PDCustomerSpecialCharge;
import obvatia.dal.billing.PDInvoiceHeader;
import obvatia.dal.billing.PDInvoiceLineType;
import obvatia.dal.billing.PDSpecialCharge;
import obvatia.dal.billing.PDTurnoverForecastHeader;
import obvatia.dal.customer.PDCurrency;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDCustomerBillingInfo;
import obvatia.dal.customer.PDCustomerInvLineTypeTaxDef;
import obvatia.dal.customer.PDCustomerInvLineTypeTogDef;
import obvatia.dal.customer.PDCustomerProductTaxDef;
import obvatia.dal.customer.PDCustomerProductTogDef;
import obvatia.dal.customer.PDWeighingCategoryPerCustomer;
import obvatia.dal.product.PDProduct;
import obvatia.exceptions.ABSSecurityException;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class BillingMgr extends GenericManager implements IBillingMgr {

    // Files instance holders
    private PDSpecialCharge pdSpecialCharge;

    private PDCustomerSpecialCharge pdCustomerSpecialCharge;

    private PDInvoiceLineType pdInvoiceLineType;

    private PDInvoiceHeader pdInvoiceHeader;

    private PDARTransaction pdARTransaction;

    private PDCustomer pdCustomer;

    private PDCurrency pdCurrency;

    private PDProduct pdProduct;

    private PDCustomerProductTaxDef pdCustomerProductTaxDef;

    private PDCustomerProductTogDef pdCustomerProductTogDef;

    private PDTurnoverForecastHeader pdTurnoverForecastHeader;

    private PDWeighingCategoryPerCustomer pdWeighingCategoryPerCustomer;

    private PDCustomerInvLineTypeTaxDef pdCustomerInvLineTypeTaxDef;

    private PDCustomerInvLineTypeTogDef pdCustomerInvLineTypeTogDef;

    private PDCustomerBillingInfo pdCustomerBillingInfo;

    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    //-----------------------------------------------------------------
    // Mutators
    //-----------------------------------------------------------------

    /**
     * This method stores the customer tax and turnover definition for
     * a specific customer and product
     *
     * @param po is the <code>CustomerProductTaxTurnoverDef</code> object
     * @throws ServerArchipelException
     */
    @AbsTransactional(doCommit = true)
    public void storeCustomerProductTaxTurnoverDefs(PersistentObject po)
            throws ServerArchipelException {
        CustomerProductTaxTurnoverDef cpttd =
                (CustomerProductTaxTurnoverDef) po;
        // Replace-all for tax rows: every tax definition for this customer and product is deleted
        // first, then one row is recreated per non-null tax. A tax left null therefore ends up
        // with no row.
        pdCustomerProductTaxDef.deleteCustomerProductTax(cpttd.getCustomerID(),
                cpttd.getProduct().getID());
        if (cpttd.getRentTax() != null) {
            CustomerProductTaxDef cptd = new CustomerProductTaxDef();
            cptd.setCustomer(new Customer(cpttd.getCustomerID()));
            cptd.setProduct(cpttd.getProduct());
            // Type codes 1 to 5 stand for rent, wash, replacement, sales and wash COG, in that
            // order. The same codes appear on the turnover group rows, so both must stay in step.
            cptd.setType(1);
            cptd.setTaxGroup(cpttd.getRentTax());

            pdCustomerProductTaxDef.create(cptd);
        }
        if (cpttd.getWashTax() != null) {
            CustomerProductTaxDef cptd = new CustomerProductTaxDef();
            cptd.setCustomer(new Customer(cpttd.getCustomerID()));
            cptd.setProduct(cpttd.getProduct());
            cptd.setType(2);
            cptd.setTaxGroup(cpttd.getWashTax());

            pdCustomerProductTaxDef.create(cptd);
        }
        if (cpttd.getReplacementTax() != null) {
            CustomerProductTaxDef cptd = new CustomerProductTaxDef();
            cptd.setCustomer(new Customer(cpttd.getCustomerID()));
            cptd.setProduct(cpttd.getProduct());
            cptd.setType(3);
            cptd.setTaxGroup(cpttd.getReplacementTax());

            pdCustomerProductTaxDef.create(cptd);
        }
        if (cpttd.getSalesTax() != null) {
            CustomerProductTaxDef cptd = new CustomerProductTaxDef();
            cptd.setCustomer(new Customer(cpttd.getCustomerID()));
            cptd.setProduct(cpttd.getProduct());
            cptd.setType(4);
            cptd.setTaxGroup(cpttd.getSalesTax());

            pdCustomerProductTaxDef.create(cptd);
        }
        if (cpttd.getWashCOGTax() != null) {
            CustomerProductTaxDef cptd = new CustomerProductTaxDef();
            cptd.setCustomer(new Customer(cpttd.getCustomerID()));
            cptd.setProduct(cpttd.getProduct());
            cptd.setType(5);
            cptd.setTaxGroup(cpttd.getWashCOGTax());

            pdCustomerProductTaxDef.create(cptd);
        }

        //Update turnover
        List<Object> turnovers = new ArrayList<Object>();

        if (cpttd.getRentTurnoverGroups() != null) {
            turnovers.addAll(cpttd.getRentTurnoverGroups());
        }

        if (cpttd.getWashTurnoverGroups() != null) {
            turnovers.addAll(cpttd.getWashTurnoverGroups());
        }

        if (cpttd.getReplacementTurnoverGroups() != null) {
            turnovers.addAll(cpttd.getReplacementTurnoverGroups());
        }

        if (cpttd.getSalesTurnoverGroups() != null) {
            turnovers.addAll(cpttd.getSalesTurnoverGroups());
        }

        if (cpttd.getWashCOGTurnoverGroups() != null) {
            turnovers.addAll(cpttd.getWashCOGTurnoverGroups());
        }

        for (Iterator<Object> it = turnovers.iterator(); it.hasNext();) {
            CustomerProductTogDef cptd = (CustomerProductTogDef) it.next();
            // A 'D' delete goes by customer, product, type and turnover group, so those four
            // values must identify one row.
            switch (cptd.getDbFlag()) {
            case 'D':
                pdCustomerProductTogDef.deleteCustomerProductTog(cptd
                        .getCustomer().getID(), cptd.getProduct().getID(),
                        cptd.getType(), cptd.getTurnoverGroup().getID());
                break;
            case 'I':
                pdCustomerProductTogDef.create(cptd);
                break;
            case 'U':
                pdCustomerProductTogDef.store(cptd);
                break;
            }
        }
    }

    public long getNoOfCustGDefTaxChangedForProduct(long productID,
            long newTaxID) throws ServerArchipelException {
        return pdProduct.getNoOfCustGDefTaxChangedForProduct(productID,
                newTaxID);
    }

    public long getNoOfCustGDefTaxChangedForInvoiceLineType(long invLineTypeID,
            long newTaxID) throws ServerArchipelException {
        return pdInvoiceLineType.getNoOfCustGDefTaxChangedForInvoiceLineType(
                invLineTypeID, newTaxID);
    }

    public long getNoOfCustGDefTaxChangedForSpecialCharge(
            long specialChargeID, long newTaxID) throws ServerArchipelException {
        return pdSpecialCharge.getNoOfCustGDefTaxChangedForSpecialCharge(
                specialChargeID, newTaxID);
    }

    /**
     * Method that generates the <code>TurnoverForecastHeaders</code>.
     *
     * @param pl
     * @param year
     * @param fromWeekNo
     * @param toWeekNo
     * @param skip
     * @param calledFromDialog
     * @throws ServerArchipelException
     */
    public void generateTurnoverForecast(CallbackObject pl, int year,
            int fromWeekNo, int toWeekNo, boolean skip, String calledFromDialog)
            throws ServerArchipelException {
        InvoiceGeneratorTurnoverForecast invoiceGeneratorTurnoverForecast = Main
                .getBean(InvoiceGeneratorTurnoverForecast.class);

        InvoiceParametersForTurnoverDTO invoiceParamForTurnoverDTO = new InvoiceParametersForTurnoverDTO();
        invoiceParamForTurnoverDTO.setCallbackobject(pl);
        invoiceParamForTurnoverDTO.setYear(year);
        invoiceParamForTurnoverDTO.setFromWeekNo(fromWeekNo);
        invoiceParamForTurnoverDTO.setToWeekNo(toWeekNo);
        invoiceParamForTurnoverDTO.setSkip(skip);

        invoiceParamForTurnoverDTO.setBusinessUnit(getSession()
                .getCurrentBusinessUnit());
        // The forecast date is today's server date, not taken from the week range.
        invoiceParamForTurnoverDTO.setForecastDate(Date.valueOf(LocalDate.now()));
        invoiceParamForTurnoverDTO.setProcessingFileName("GenerateTurnoverForecast");

        // Every customer of the current business unit is selected. The range 0 to 999999999999
        // acts as no bound on customer number.
        List customers = pdCustomer.getCustomersToInvoice(-1L, 0L, 999999999999L,
                false, false, null, getSession().getCurrentBusinessUnit(), false);

        invoiceGeneratorTurnoverForecast.doGenerate(customers,
                invoiceParamForTurnoverDTO);
    }

    public boolean hasTurnoverGroups(BusinessUnit businessUnit, int year,
            int fromWeek, int toWeek) throws ServerArchipelException {
        return pdTurnoverForecastHeader.hasTurnoverGroups(businessUnit, year,
                fromWeek, toWeek);
    }

    public PersistentObject getWeighingCategPerCustomerTaxDefinition(
            long weighingCategPerCustID) throws ServerArchipelException {
        WeighingCategoryPerCustomer wc = new WeighingCategoryPerCustomer(
                weighingCategPerCustID);
        pdWeighingCategoryPerCustomer.loadInfo(wc);
        pdWeighingCategoryPerCustomer.loadWeighingCategoryPerCustomerDetails(
                wc, true);
        return wc;
    }

    public List<CustomerSpecialCharge> getAllCustomerSpecialChargesTaxes(
            long customerID) throws ServerArchipelException {
        return pdCustomerSpecialCharge.loadAll(customerID, true);
    }

    public PersistentObject getCustomerSpecialChargeAndTaxes(long customerID,
            long specialChargeID) throws ServerArchipelException {
        CustomerSpecialCharge csc = new CustomerSpecialCharge(specialChargeID);
        csc.setCustomer(new Customer(customerID));
        pdCustomerSpecialCharge.loadCustomerSpecialCharge(csc, true);
        return csc;
    }

    public List<CustomerInvLineTypeTaxTurnoverDef> getCustomerInvLineTypeTaxTurnoverDef(
            long customerID, long invoiceLineTypeID)
            throws ServerArchipelException {
        return pdInvoiceLineType.getCustomerInvLineTypeTaxTurnoverDef(
                customerID, invoiceLineTypeID);
    }

    /**
     * Method that retrieves the last collected <code>ARTransaction</code>.
     */
    public ARTransaction getLastCollectedARTransaction(long customerID)
            throws ServerArchipelException {
        // Defaults to not-WMU.
        return getLastCollectedARTransaction(customerID, false);
    }

    /**
     * Method that retrieves the last collected <code>ARTransaction</code>.
     */
    public ARTransaction getLastCollectedARTransaction(long customerID,
            boolean isWMU) throws ServerArchipelException {
        return billingService
                .getLastCollectedARTransaction(customerID, isWMU);
    }

    /**
     * Method that retrieves the Aging for the selecting customers.
     */
    public ARAgingControlDTO getFinancialAggingInformation(SelectionCriteria sc)
            throws ServerArchipelException {
        return billingService.getFinancialAggingInformation(sc);
    }

    /**
     * This method stores customer invoiceLineType TAX and Turnover group
     * definitions.
     *
     * @param po is the <code>CustomerInvLineTypeTaxTurnoverDef</code> object
     * @throws ServerArchipelException
     */
    @AbsTransactional(doCommit = true)
    public void storeCustomerInvLineTypeTaxTurnoverDef(PersistentObject po)
            throws ServerArchipelException {

        CustomerInvLineTypeTaxTurnoverDef obj = (CustomerInvLineTypeTaxTurnoverDef) po;
        // The tax definition for this customer and invoice line type is always removed. It is
        // recreated only when a tax is supplied, so a null tax clears it.
        pdCustomerInvLineTypeTaxDef.removeCustomerInvLineTypeTaxDef(obj
                .getCustomer().getID(), obj.getInvLineType().getID());
        if (obj.getTax() != null) {
            pdCustomerInvLineTypeTaxDef.create(obj.getTax());
        }

        if (obj.getTurnovergroups() != null) {
            for (Iterator it = obj.getTurnovergroups().iterator(); it.hasNext();) {
                CustomerInvLineTypeTogDef tg = (CustomerInvLineTypeTogDef) it.next();
                // Turnover groups follow the same 'D'/'I'/'U' flag rules as for products. A delete
                // uses the header's customer and line type, not the values on the row itself.
                switch (tg.getDbFlag()) {
                case 'D':
                    pdCustomerInvLineTypeTogDef
                            .removeCustomerInvLineTypeTogDef(obj.getCustomer()
                                    .getID(), obj.getInvLineType().getID(), tg
                                    .getTurnoverGroup().getID());
                    break;
                case 'I':
                    pdCustomerInvLineTypeTogDef.create(tg);
                    break;
                case 'U':
                    pdCustomerInvLineTypeTogDef.store(tg);
                    break;
                }
            }
        }
    }

    public void checkInvoicePrintingForWebSecurity(int invoiceType,
            long invoiceNumber, long webCustomerID)
            throws ServerArchipelException {
        long custID = -1;
        long payByCustID = -1;
        long arTransBillTo = -1;

        // look up the customers linked to the invoice
        try {
            custID = pdInvoiceHeader.getCustomerInvoiceByNumberAndType(
                    invoiceType, invoiceNumber);
        } catch (ServerArchipelException ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }
        try {
            payByCustID = pdInvoiceHeader.getPayByCustomerFromInvoiceNumberAndType(invoiceType,
                    invoiceNumber);
        } catch (ServerArchipelException ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }

        try {
            arTransBillTo = pdARTransaction
                    .getARTransBillToCustID(invoiceNumber);
        } catch (ServerArchipelException awex) {
            ExceptionHandlerServer.handleWithLogOnly(awex, "");
        }
        // The three lookups fail independently: a failed lookup is only logged and leaves its id
        // at -1. Access is refused only when none of the three ids matches, so one match out of
        // three is enough.
        if (custID <= 0 && payByCustID <= 0 && arTransBillTo < 0) {
            // No data only when every lookup came back empty. The invoice and pay-by ids also
            // count as empty at 0, while the AR bill-to id counts as empty only below 0.
            throw new NoDataFoundException("", "");
        }

        // The web customer may print the invoice if it is the invoice customer, the pay-by
        // customer or the AR bill-to customer. Any other caller gets a security exception, even
        // though the invoice exists.
        if (custID != webCustomerID && payByCustID != webCustomerID
                && arTransBillTo != webCustomerID) {
            throw new ABSSecurityException();
        }

    }

    /**
     * Generates <code>Invoice</code> for <code>CustomerSalesNote</code>.
     *
     * @param pl
     * @param workOrders
     * @param myDate
     * @param calledFromDialog
     * @throws ServerArchipelException
     */
    public List<InvoiceHeader> generateSalesNotesInvoices(CallbackObject pl, List workOrders, long myDate, String calledFromDialog) throws ServerArchipelException
    {
        try
        {
            // Settlement active sends the work orders to the US sales-note generator; otherwise
            // they go to the EU one. Any exception is passed to the handler and an empty list is
            // returned instead of an error.
            if (systemSettingsAndModulesMgr.isSettlementActive(getSession()))
            {
                return generateSalesNotesInvoicesUS(pl, workOrders, myDate);
            }
            else
            {
                return generateSalesNotesInvoices(pl, workOrders, myDate);
            }
        }
        catch (Exception ex)
        {
            ExceptionHandlerServer.handle(ex);
            return new ArrayList<InvoiceHeader>();
        }
    }

    public List<InvoiceHeader> generateSalesNotesInvoices(CallbackObject pl,List workOrders, long myDate) throws ServerArchipelException {
        InvoiceGeneratorSalesNoteEU invoiceGeneratorSalesNote = Main.getBean(InvoiceGeneratorSalesNoteEU.class);

        InvoiceParametersForDirectInvoiceEUDTO invoiceParamForInvoiceGenSalesNoteDTO = new InvoiceParametersForDirectInvoiceEUDTO();
        invoiceParamForInvoiceGenSalesNoteDTO.setCallbackobject(pl);
        invoiceParamForInvoiceGenSalesNoteDTO.setInvoiceDate(ABSDateUtils.fromLongToDate(myDate));
        invoiceParamForInvoiceGenSalesNoteDTO.setProcessingFileName("CustomerSalesNoteInvoices");

        invoiceGeneratorSalesNote.doGenerate(workOrders, invoiceParamForInvoiceGenSalesNoteDTO);

        return invoiceGeneratorSalesNote.getInvoices();
    }

    public List<InvoiceHeader> generateSalesNotesInvoicesUS(CallbackObject pl,List workOrders, long myDate) throws ServerArchipelException {
        InvoiceGeneratorSalesNoteUS invoiceGeneratorSalesNoteUS = Main.getBean(InvoiceGeneratorSalesNoteUS.class);

        InvoiceParametersForDirectInvoiceEUDTO invoiceParamForInvoiceGenSalesNoteDTO = new InvoiceParametersForDirectInvoiceEUDTO();
        invoiceParamForInvoiceGenSalesNoteDTO.setCallbackobject(pl);
        invoiceParamForInvoiceGenSalesNoteDTO.setInvoiceDate(ABSDateUtils.fromLongToDate(myDate));
        invoiceParamForInvoiceGenSalesNoteDTO.setProcessingFileName("GenerateSalesNotesInvoices");

        return invoiceGeneratorSalesNoteUS.doGenerate(workOrders, invoiceParamForInvoiceGenSalesNoteDTO);
    }

    /**
     * Builds an <code>ARTransaction</code> around the invoice or statement
     * header with the given number, with its debtor and billing info loaded.
     *
     * @param invoiceNr
     * @param invoice
     * @return
     * @throws ServerArchipelException
     */
    public PersistentObject getInvoiceHeaderStatementForRemittance(long invoiceNr, boolean invoice) throws ServerArchipelException {
        boolean debtorChanged = false;
        long id = 0;
        if (invoice) {
            // Document type 1 is an invoice and 2 is a statement. The id is looked up within the
            // session's current business unit.
            id = HelperService.getIDByCode("INVOICEHEADER", "INVOICEHEADER_ID", "INVOICENUMBER", invoiceNr, "DOCUMENTTYPE", 1, "INVOICEBUSINESSUNIT_ID", getSession().getCurrentBusinessUnit().getID());
        } else {
            id = HelperService.getIDByCode("INVOICEHEADER", "INVOICEHEADER_ID", "INVOICENUMBER", invoiceNr, "DOCUMENTTYPE", 2, "INVOICEBUSINESSUNIT_ID", getSession().getCurrentBusinessUnit().getID());
        }
        ARTransaction arTrans = new ARTransaction();

        InvoiceHeader obj = new InvoiceHeader(id);
        pdInvoiceHeader.loadInfo(obj);
        pdCustomer.loadInfo(obj.getDebtor());

        // get customerBillingInfo
        CustomerBillingInfo cbi = new CustomerBillingInfo(obj.getDebtor()
                .getID());
        try {
            pdCustomerBillingInfo.loadInfo(cbi);
        } catch (NoDataFoundException ndfe) {
            // nothing found
            cbi = null;
        }

        // With no billing info of its own, the debtor is switched to its bill-to customer, and
        // that customer's billing info must exist. Own debtor is then marked false.
        if (cbi == null) {
            obj.setDebtor(new Debtor(pdCustomer.getBillToCustomerID(obj
                    .getDebtor().getID())));
            pdCustomer.loadInfo(obj.getDebtor());
            cbi = new CustomerBillingInfo(obj.getDebtor().getID());
            pdCustomerBillingInfo.loadInfo(cbi);
            debtorChanged = true;
        } else {
            debtorChanged = false;
        }

        // pay by customer
        if (cbi.getPayByCustomer() != null) {
            pdCustomer.loadInfo(cbi.getPayByCustomer());
            Debtor debtor = cbi.getPayByCustomer().getDebtor();
            pdCustomer.loadInfo(debtor);
            obj.setDebtor(debtor);

            cbi = new CustomerBillingInfo(debtor.getID());
            pdCustomerBillingInfo.loadInfo(cbi);
        }

        obj.getDebtor().setCustomerBillingInfo(cbi);
        pdCurrency.loadInfo(obj.getDebtor().getCurrency());
        obj.getDebtor().setOwnDebtor(!debtorChanged);
        arTrans.setInvoiceHeader(obj);
        arTrans.setProcessBusinessUnit(getSession().getCurrentBusinessUnit());
        // Only statements gather their payments. With no payments found, the statement is marked
        // already paid before it is checked for apply.
        if (obj.getDocumentType() == 2) {
            arTrans.setArTansactionsForPayments(pdARTransaction
                    .findPaymentsForStatement(invoiceNr));
            if (arTrans.getPayments() == null) {
                obj.setAlreadyPaid(true);
            }
            pdARTransaction.checkStatementForApply(obj);
        }
        return arTrans;

    }

    /**
     * Get the ArTrans from the database, or build one when none is found
     *
     * @param invoiceNr
     * @param invoice
     *            true: invoice, false: statement
     * @param loadArtrans
     * @param filterForBU
     * @return
     * @throws ServerArchipelException
     */
    public ARTransaction getInvoiceHeaderFromARTransactionForRemittance(
            long invoiceNr, boolean invoice, boolean loadArtrans, int filterForBU)
            throws ServerArchipelException {
        ARTransaction ar = null;
        if (invoice) {
            ar = pdARTransaction.getInvoiceHeaderFromARTransactionForRemittance(invoiceNr, 1, getSession().getCurrentBusinessUnit().getID(), loadArtrans, filterForBU);
        } else {
            ar = pdARTransaction.getInvoiceHeaderFromARTransactionForRemittance(invoiceNr, 2, getSession().getCurrentBusinessUnit().getID(), loadArtrans, filterForBU);
        }
        // If no AR transaction is stored, one is built from the invoice or statement header
        // instead.
        if (ar == null) {
            return (ARTransaction) getInvoiceHeaderStatementForRemittance(invoiceNr, invoice);
        }
        return ar;
    }
}
