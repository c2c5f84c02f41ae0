/*
 * Builds a down-payment invoice for one customer by filling in the hooks of the abstract customer
 * invoice generator. The header is created first, for a one-day period on the global down-payment
 * date, and is stored in the invoiceHeader field. Down-payment debit lines are then generated onto
 * that header. Saving attaches taxes if the tax line type exists, then creates and splits the
 * invoice. Resets, credit-loss headers, customer validation and processed-collection updates do
 * nothing here.
 */
package obvatia.bl.invgen.cust;

import obvatia.bl.Main;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.Customer;
import obvatia.bl.invgen.InvoiceEntities;
import obvatia.bl.invgen.InvoiceParametersForCustomerDTO;
import obvatia.bl.invgen.line.InvoiceLineDownPayment;
import obvatia.bl.invgen.line.InvoiceLineTaxes;
import obvatia.dto.invgen.InvoiceParametersForPeriodicalInvoiceDTO;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives each bean lookup a fresh instance, so the invoiceHeader field held between
 * hook calls is not shared across generations.
 */
@Scope("prototype")
@Service
public class CustomerInvoiceGeneratorDownPayment extends AbstractCustomerInvoiceGenerator<Customer> {
    @Override
    protected void resetInvoiceEntities() {
    }

    @Override
    protected void createAnOtherInvoiceHeader_for_CREDIT_LOSS() throws ServerArchipelException {
    }

    @Override
    protected InvoiceHeader saveInvoiceHeaderAndLines(InvoiceEntities invoiceEntities, InvoiceParametersForCustomerDTO parameters) throws ServerArchipelException {
        // invoice line type 18 is the tax line type
        boolean isTaxTypeDefined = getInvoiceEntities().getInvoiceLineTypes().get(18) != null;
        InvoiceLineTaxes invLineTax = Main.getBean(InvoiceLineTaxes.class);
        // Without a tax line type the invoice is created and split with no tax lines attached.
        if (isTaxTypeDefined) {
            invLineTax.attachTaxesToInvoiceLines(this, invoiceHeader, invoiceEntities);
        }

        InvoiceHeaderAndLinesCreator ihc = Main.getBean(InvoiceHeaderAndLinesCreator.class);
        ArrayList<InvoiceHeader> generatedInvoices = ihc.createAndSplitInvoice(this, getParam(), invoiceHeader, false);

        // A null or empty result counts the customer as not invoiced: it logs "number;name;last
        // invoice date" at level 3, increments the parent's counter and returns null.
        if (generatedInvoices == null || generatedInvoices.isEmpty()) {
            addToLog(getParentInvoiceGenerator().getLogNotInvoicedCustomers(), invoiceHeader.getCustomer().getNumber() + ";" + invoiceHeader.getCustomer().getName() + ";" + pdCustomer.getLastInvoiceDate(invoiceHeader.getCustomer().getID()), 3);
            getParentInvoiceGenerator().incrementNoOfNotInvoicedCustomers();
            return null;
        } else {
            // When splitting yields several invoices, only the first is returned.
            return generatedInvoices.get(0);
        }
    }

    @Override
    protected void doGenerateInvoiceLines(Customer po) throws ServerArchipelException {
        InvoiceLineDownPayment line = Main.getBean(InvoiceLineDownPayment.class);
        line.doGenerateDebitLines(this, invoiceHeader);
    }

    @Override
    protected InvoiceHeader createInvoiceHeaderObject(InvoiceParametersForCustomerDTO param, Customer customer, InvoiceHeaderCreator invoiceHeaderCreator) throws ServerArchipelException {
        // The run's payment terms are written onto the customer's billing info before the header
        // is built.
        customer.getDebtor().getCustomerBillingInfo().setPaymentTerms(param.getPaymentTerms());
        // Start and end both take the down-payment date, giving a one-day period; the cast assumes
        // the global parameters are the periodical-invoice DTO.
        param.setStartDate(((InvoiceParametersForPeriodicalInvoiceDTO) getGlobalParam()).getDownPaymentsDate());
        param.setEndDate(((InvoiceParametersForPeriodicalInvoiceDTO) getGlobalParam()).getDownPaymentsDate());
        param.setCreateSpecialChargeLines(false);
        invoiceHeader = invoiceHeaderCreator.createInvoiceHeaderObject(this, customer, param, customer.getInvoiceFrequency());
        invoiceHeader.setSplitLevel(customer.getSplitInvoices());
        // The status is taken from the invoice entities' status map under key "1".
        invoiceHeader.setStatus(getInvoiceEntities().getStatusInvoice().get("1"));

        // the header keeps split level 4; the customer continues with split level 2
        if (customer.getSplitInvoices() == 4) {
            customer.setSplitInvoices(2);
        }
        return invoiceHeader;
    }

    @Override
    protected boolean validateCustomerAndLogInfo(Customer po, Customer customer, Date invoiceDate) throws ServerArchipelException {
        // Every customer is accepted without checks or log entries.
        return true;
    }

    @Override
    protected List<?> collect(CustomerCollection name) throws ServerArchipelException {
        Customer customer = getParam().getCustomer();
        // Only cost centers and cost center groups, looked up by the parameters' customer ID, are
        // supported; any other collection throws IllegalArgumentException naming this class.
        switch (name) {
            case COSTCENTERS:
                return pdCostCenter.getInfoCollection(customer.getID());
            case COSTCENTERGROUPS:
                return pdCostCenterGroup.getInfoCollection(customer.getID());
            default:
                throw new IllegalArgumentException("Collection " + name + " not implemented!!! Check " + getClass().getName() + ".collect method");
        }
    }

    @Override
    protected void updateProcessedCustomerCollection(InvoiceHeader invoiceHeader, ProcessedCustomerCollections processedInvoiceEntities) throws ServerArchipelException {

    }
}
