/*
 * Links a master account ID to a customer ID and stores two int settings, invoicing and payment.
 * The class does not interpret their codes.
 */
package obvatia.dto.customer;

import java.io.Serializable;

/** The master account of a customer and how it invoices and pays. */
public class DTOMasterAccount implements Serializable {

    private static final long serialVersionUID = 1L;

    private long masterAccountID;
    private long customerID;
    /**
     * invoicing and payment are raw ints with no constants or checks here, so any value is
     * accepted. An unset object reads 0 for both.
     */
    private int invoicing;
    private int payment;

    public DTOMasterAccount() {
    }

    /**
     * The arguments follow field order. The compiler cannot tell the two longs apart, or the two
     * ints, so swapping either pair at a call site still compiles.
     */
    public DTOMasterAccount(long masterAccountID, long customerID, int invoicing, int payment) {
        this.masterAccountID = masterAccountID;
        this.customerID = customerID;
        this.invoicing = invoicing;
        this.payment = payment;
    }

    public long getMasterAccountID() {
        return masterAccountID;
    }

    public void setMasterAccountID(long masterAccountID) {
        this.masterAccountID = masterAccountID;
    }

    public long getCustomerID() {
        return customerID;
    }

    public void setCustomerID(long customerID) {
        this.customerID = customerID;
    }

    public int getInvoicing() {
        return invoicing;
    }

    public void setInvoicing(int invoicing) {
        this.invoicing = invoicing;
    }

    public int getPayment() {
        return payment;
    }

    public void setPayment(int payment) {
        this.payment = payment;
    }
}
