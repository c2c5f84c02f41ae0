/*
 * Refers to its web user customer link by numeric ID rather than by object, and to the department
 * by object; both stay unset (0 and null) until their setters run.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

/** A department of a web user's customer that the web user is limited to (table WEBUSERDEPARTMENT). */
public class WEBUserDepartment extends PersistentObject {

    private long webUserCustomerID;
    private Department department;

    public WEBUserDepartment() {
    }

    public long getWebUserCustomerID() {
        return webUserCustomerID;
    }

    public void setWebUserCustomerID(long webUserCustomerID) {
        this.webUserCustomerID = webUserCustomerID;
    }

    public Department getDepartment() {
        return department;
    }

    public void setDepartment(Department department) {
        this.department = department;
    }
}
