/*
 * Pairs one invoice line type object with a budget definition that is referenced only by its ID.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceLineType;

/** An invoice line type that counts for a customer budget definition. */
public class CustomerBudgetInvLineType extends PersistentObject {

    /**
     * A bare ID rather than a CustomerBudgetDefinition object, so reaching the definition takes a
     * separate lookup; it is 0 until set.
     */
    private long customerBudgetDefinitionID;
    private InvoiceLineType invoiceLineType;

    public CustomerBudgetInvLineType() {
    }

    public CustomerBudgetInvLineType(long id) {
        super(id);
    }

    public long getCustomerBudgetDefinitionID() {
        return customerBudgetDefinitionID;
    }

    public void setCustomerBudgetDefinitionID(long customerBudgetDefinitionID) {
        this.customerBudgetDefinitionID = customerBudgetDefinitionID;
    }

    public InvoiceLineType getInvoiceLineType() {
        return invoiceLineType;
    }

    public void setInvoiceLineType(InvoiceLineType invoiceLineType) {
        this.invoiceLineType = invoiceLineType;
    }
}
