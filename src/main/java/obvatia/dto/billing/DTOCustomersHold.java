/*
 * Holds a customer's ID, number and name with a date and a hold flag; only the flag has a setter,
 * so the rest are fixed once the constructor has run.
 */
package obvatia.dto.billing;

import java.io.Serializable;

/** A customer on hold at a route check-in. */
public class DTOCustomersHold implements Serializable {

    private static final long serialVersionUID = 1L;
    private long customerID;
    private long customerNumber;
    private String customerName;
    /**
     * A java.util.Date rather than the java.sql.Date used in other holders here.
     */
    private java.util.Date date;
    private boolean hold;


    /**
     * Leaves every field 0, null or false; only setHold can change any of them afterwards.
     */
    public DTOCustomersHold() {
    }

    public DTOCustomersHold(long customerID, long customerNumber, String customerName, java.util.Date date, boolean hold) {
        this.customerID = customerID;
        this.customerNumber = customerNumber;
        this.customerName = customerName;
        this.date = date;
        this.hold = hold;
    }

    public long getCustomerID() {
        return customerID;
    }

    public long getCustomerNumber() {
        return customerNumber;
    }

    public String getCustomerName() {
        return customerName;
    }

    public java.util.Date getDate() {
        return date;
    }

    public boolean isHold() {
        return hold;
    }

    public void setHold(boolean hold) {
        this.hold = hold;
    }
}
