/*
 * Mutable contact person record built on PersistentObject. The no-argument constructor leaves
 * identity to the superclass default, while the long constructor passes an ID to the superclass.
 * All other fields are plain values set and read through accessor pairs, with no checks.
 */
package obvatia.dto.ra;

import obvatia.bl.PersistentObject;

public class ContactPersonDTO extends PersistentObject {

    /**
     * active and invoiceContactPerson default to false, so a record never passed through their
     * setters reads as inactive and not the invoice contact.
     */
    private boolean active;
    private long contactPersonFunctionID;
    private long customerID;
    /**
     * email, mobileNumber and phoneNumber are stored as given, with no format check, and may be
     * null.
     */
    private String email;
    private boolean invoiceContactPerson;
    private String mobileNumber;
    private String name;
    private int number;
    /**
     * originalID is a long separate from the inherited ID, so the two can differ; it stays 0
     * unless set.
     */
    private long originalID;
    private String phoneNumber;

    public ContactPersonDTO() {
    }
    public ContactPersonDTO(long id) {
        super(id);
    }

    public boolean getActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public long getContactPersonFunctionID() {
        return contactPersonFunctionID;
    }

    public void setContactPersonFunctionID(long contactPersonFunctionID) {
        this.contactPersonFunctionID = contactPersonFunctionID;
    }

    public long getCustomerID() {
        return customerID;
    }

    public void setCustomerID(long customerID) {
        this.customerID = customerID;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public boolean getInvoiceContactPerson() {
        return invoiceContactPerson;
    }

    public void setInvoiceContactPerson(boolean invoiceContactPerson) {
        this.invoiceContactPerson = invoiceContactPerson;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public void setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public long getOriginalID() {
        return originalID;
    }

    public void setOriginalID(long originalID) {
        this.originalID = originalID;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }
}
