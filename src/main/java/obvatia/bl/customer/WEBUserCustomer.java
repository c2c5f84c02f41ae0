/*
 * Pairs a web user, kept by plain numeric ID, with a customer object; the setters store both
 * without checks, and the ID reads 0 until set.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

/** A customer that a web user may work for (table WEBUSERCUSTOMER). */
public class WEBUserCustomer extends PersistentObject {

    private long webUserID;
    private Customer customer;

    public WEBUserCustomer() {
    }
    public WEBUserCustomer(long id) {
        super(id);
    }

    public long getWebUserID() {
        return webUserID;
    }

    public void setWebUserID(long webUserID) {
        this.webUserID = webUserID;
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }
}
