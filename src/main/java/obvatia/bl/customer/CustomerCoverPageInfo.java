/*
 * Links a customer, both as an object and by ID, to a web user ID. It also holds a db flag that
 * starts as 'X' and has two spellings of its accessors.
 */
package obvatia.bl.customer;

import java.util.ArrayList;
import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

public class CustomerCoverPageInfo extends PersistentObject implements IPOChild {

    private Customer customer;
    /**
     * Set apart from customer; neither setter updates the other, so the two can disagree.
     */
    private long customerID;
    private long webUserID;
    private char dbFlag = 'X';

    public CustomerCoverPageInfo() {
    }
    public CustomerCoverPageInfo(long id) {
        super(id);
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public long getCustomerID() {
        return customerID;
    }

    public void setCustomerID(long customerID) {
        this.customerID = customerID;
    }

    public long getWebUserID() {
        return webUserID;
    }

    public void setWebUserID(long webUserID) {
        this.webUserID = webUserID;
    }

    public char getDbFlag() {
        return dbFlag;
    }

    public void setDbFlag(char dbFlag) {
        this.dbFlag = dbFlag;
    }

    /**
     * Reads the same field as getDbFlag, and setDBFlag writes it just as setDbFlag does.
     */
    public char getDBFlag() {
        return dbFlag;
    }

    public void setDBFlag(char dbFlag) {
        this.dbFlag = dbFlag;
    }
}
