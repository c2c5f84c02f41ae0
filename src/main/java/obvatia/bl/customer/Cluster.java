package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class Cluster extends PersistentObject {

    private String code;
    private String description;
    private String invoiceFrequency;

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

    public String getInvoiceFrequency() {
        return invoiceFrequency;
    }

    public void setInvoiceFrequency(String invoiceFrequency) {
        this.invoiceFrequency = invoiceFrequency;
    }
}
