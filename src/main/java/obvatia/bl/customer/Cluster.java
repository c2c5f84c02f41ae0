/*
 * A persistent cluster made of a code, a description and an invoice frequency, each stored as
 * given with no checks.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceFrequency;

public class Cluster extends PersistentObject {

    private String code;
    private String description;
    /**
     * Held as a reference to an InvoiceFrequency object, null until it is set.
     */
    private InvoiceFrequency invoiceFrequency;

    public Cluster() {
    }
    public Cluster(long id) {
        super(id);
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public InvoiceFrequency getInvoiceFrequency() {
        return invoiceFrequency;
    }

    public void setInvoiceFrequency(InvoiceFrequency invoiceFrequency) {
        this.invoiceFrequency = invoiceFrequency;
    }
}
