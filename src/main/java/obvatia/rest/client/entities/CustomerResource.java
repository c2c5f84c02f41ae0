/*
 * Holds a customer's number, names, city, account links, activity flag and dates, and extends
 * SmartSearchPersistentResource typed to Customer. A nested enum gives four SmartSearchOrigin
 * constants, each with a fixed int code from 1 to 4. Every other member is a plain accessor that
 * reads or writes one field without checks.
 */
package obvatia.rest.client.entities;

import obvatia.bl.customer.Customer;

public class CustomerResource extends SmartSearchPersistentResource<Customer> {

    /**
     * Each constant gets its int code from the constructor, and getType returns it. The code is
     * one higher than the ordinal: ROUTE_CUSTOMERS gives 3 from getType but 2 from ordinal(), so
     * the two are not interchangeable.
     */
    public enum SmartSearchOrigin {
        CURRENT_CUSTOMER(1),
        RECENT_CUSTOMERS(2),
        ROUTE_CUSTOMERS(3),
        FILTERED_CUSTOMERS(4);

        /**
         * Set once per constant by the constructor; no method here changes it afterwards.
         */
        private int type;

        private SmartSearchOrigin(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }
    }

    private long number;
    private String name;
    /**
     * ownedContainer and customerRelated are ints, not booleans, and this class gives them no
     * range, so any int value is stored as given.
     */
    private int ownedContainer;
    /**
     * Accounts are linked by bare long IDs, not nested resources, so the debtor and master account
     * objects are not reachable from here.
     */
    private long debtorID, masterAccountID;
    private String shortName;
    private String city;
    private int customerRelated;
    /**
     * active is stored on its own; nothing here derives it from dateActive or dateInactive.
     */
    private boolean active;
    /**
     * Plain longs defaulting to zero, with no unit or conversion applied in this class.
     */
    private long dateActive, dateInactive;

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

    public int getOwnedContainer() {
        return ownedContainer;
    }

    public void setOwnedContainer(int ownedContainer) {
        this.ownedContainer = ownedContainer;
    }

    public long getDebtorID() {
        return debtorID;
    }

    public void setDebtorID(long debtorID) {
        this.debtorID = debtorID;
    }

    public long getMasterAccountID() {
        return masterAccountID;
    }

    public void setMasterAccountID(long masterAccountID) {
        this.masterAccountID = masterAccountID;
    }

    public String getShortName() {
        return shortName;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public int getCustomerRelated() {
        return customerRelated;
    }

    public void setCustomerRelated(int customerRelated) {
        this.customerRelated = customerRelated;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public long getDateActive() {
        return dateActive;
    }

    public void setDateActive(long dateActive) {
        this.dateActive = dateActive;
    }

    public long getDateInactive() {
        return dateInactive;
    }

    public void setDateInactive(long dateInactive) {
        this.dateInactive = dateInactive;
    }

}
