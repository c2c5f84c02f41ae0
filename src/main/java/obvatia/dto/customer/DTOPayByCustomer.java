/*
 * Holds one customer row on top of the PersistentObject identity: its number, name, search name,
 * phone number, active and inactive dates, and an active flag. The only constructor takes an id,
 * so every instance is given an ID when it is created.
 */
package obvatia.dto.customer;

import java.sql.Date;

import obvatia.bl.PersistentObject;

/** A line of the pay-by customers table: the customer's number, names, phone and active period. */
public class DTOPayByCustomer extends PersistentObject {

    private static final long serialVersionUID = 1L;

    private long number;
    private String name;
    /**
     * Stored apart from name and not derived from it, so each must be set on its own.
     */
    private String searchName;
    private String phoneNo;
    private Date dateActive;
    private Date dateInactive;
    /**
     * The flag is stored on its own and not computed from dateActive and dateInactive. The caller
     * must keep the flag and the dates consistent.
     */
    private boolean active;

    /**
     * Passes the ID to PersistentObject; the other fields start as 0, null or false.
     */
    public DTOPayByCustomer(long id) {
        super(id);
    }

    public long getNumber() {
        return number;
    }

    public void setNumber(long number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSearchName() {
        return searchName;
    }

    public void setSearchName(String searchName) {
        this.searchName = searchName;
    }

    public String getPhoneNo() {
        return phoneNo;
    }

    public void setPhoneNo(String phoneNo) {
        this.phoneNo = phoneNo;
    }

    public Date getDateActive() {
        return dateActive;
    }

    public void setDateActive(Date dateActive) {
        this.dateActive = dateActive;
    }

    public Date getDateInactive() {
        return dateInactive;
    }

    public void setDateInactive(Date dateInactive) {
        this.dateInactive = dateInactive;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
