/*
 * One usage record of a contract purchase order: the customer ID, the invoice date, number and
 * status ID, and the value. It is a PersistentObject with plain accessors.
 */
package obvatia.dto.contract;

import java.sql.Date;
import obvatia.bl.PersistentObject;

public class DTOContractPurchaseOrderUsage extends PersistentObject {

    private long customerId;
    private Date invoiceDate;
    /**
     * The invoice number is a long here, while DTOContractPONumber keeps its invoiceNumber as a
     * String, so the two need converting before they can be compared.
     */
    private long invoiceNumber;
    private long invoiceStatusId;
    /**
     * A double amount with no sign or range check here.
     */
    private double value;

    public DTOContractPurchaseOrderUsage() {
    }
    public DTOContractPurchaseOrderUsage(long id) {
        super(id);
    }

    public long getCustomerId() {
        return customerId;
    }

    public void setCustomerId(long customerId) {
        this.customerId = customerId;
    }

    public Date getInvoiceDate() {
        return invoiceDate;
    }

    public void setInvoiceDate(Date invoiceDate) {
        this.invoiceDate = invoiceDate;
    }

    public long getInvoiceNumber() {
        return invoiceNumber;
    }

    public void setInvoiceNumber(long invoiceNumber) {
        this.invoiceNumber = invoiceNumber;
    }

    public long getInvoiceStatusId() {
        return invoiceStatusId;
    }

    public void setInvoiceStatusId(long invoiceStatusId) {
        this.invoiceStatusId = invoiceStatusId;
    }

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
    }
}
