/*
 * Ties a customer and an invoice line type to a tax, kept as plain fields with accessors.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceLineType;

/** The tax that applies to an invoice line type of a customer. */
public class CustomerInvLineTypeTaxDef extends PersistentObject {

    private Customer customer;
    private InvoiceLineType invLineType;
    /**
     * The tax is held only by its numeric id, not as an object. It stays zero until set, and no
     * lookup happens here.
     */
    private long taxID;

    public CustomerInvLineTypeTaxDef() {
    }

    public CustomerInvLineTypeTaxDef(long id) {
        super(id);
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public InvoiceLineType getInvLineType() {
        return invLineType;
    }

    public void setInvLineType(InvoiceLineType invLineType) {
        this.invLineType = invLineType;
    }

    public long getTaxID() {
        return taxID;
    }

    public void setTaxID(long taxID) {
        this.taxID = taxID;
    }
}
