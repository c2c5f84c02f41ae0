/*
 * A persistent contact person and an IPOChild, holding the person's name parts, phone, fax and
 * e-mail data, flags for the invoice, statement and active roles, and references to a customer and
 * a supplier. Apart from its two defaults, the class holds values as given and never checks them:
 * the login name list starts empty and the dbFlag starts at 'X'. The customer and supplier fields
 * are separate references that the class never compares, and nothing here stops both being set.
 */
package obvatia.bl.customer;

import java.util.ArrayList;
import java.util.List;
import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.product.Supplier;

public class ContactPerson extends PersistentObject implements IPOChild {

    private boolean active;
    private ContactPersonFunction contactPersonFunction;
    /**
     * A plain int number for the person, 0 until it is set; it is not checked for being unique
     * here.
     */
    private int contactPersonNumber;
    /**
     * Reference to the customer the person belongs to, null when none is set.
     */
    private Customer customer;
    private String eMail;
    private boolean externalWebPortalAccess;
    private String fax;
    private String firstName;
    private boolean invoiceContactPerson;
    private String lastName;
    private String middleName;
    private String mobilePhone;
    /**
     * A name field kept apart from the first, middle and last names; it is not built from them.
     */
    private String name;
    private String phone;
    /**
     * An int field, not a boolean like the other role fields; its values are not checked here.
     */
    private int proofOfDeliveryContact;
    private String salutation;
    private boolean statementContactPerson;
    private String suffix;
    /**
     * Reference to a supplier, kept apart from the customer reference.
     */
    private Supplier supplier;
    private String title;
    /**
     * An int type code, stored as given with no range check.
     */
    private int type;
    /**
     * A raw list, created empty for each object, so it is never null unless the setter is given
     * null.
     */
    private List webUserLoginNameList = new ArrayList<>();
    /**
     * Starts as 'X' instead of the char default '\0'.
     */
    private char dbFlag = 'X';

    public ContactPerson() {
    }
    public ContactPerson(long id) {
        super(id);
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public ContactPersonFunction getContactPersonFunction() {
        return contactPersonFunction;
    }

    public void setContactPersonFunction(ContactPersonFunction contactPersonFunction) {
        this.contactPersonFunction = contactPersonFunction;
    }

    public int getContactPersonNumber() {
        return contactPersonNumber;
    }

    public void setContactPersonNumber(int contactPersonNumber) {
        this.contactPersonNumber = contactPersonNumber;
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public String getEMail() {
        return eMail;
    }

    public void setEMail(String eMail) {
        this.eMail = eMail;
    }

    public boolean isExternalWebPortalAccess() {
        return externalWebPortalAccess;
    }

    public void setExternalWebPortalAccess(boolean externalWebPortalAccess) {
        this.externalWebPortalAccess = externalWebPortalAccess;
    }

    public String getFax() {
        return fax;
    }

    public void setFax(String fax) {
        this.fax = fax;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public boolean isInvoiceContactPerson() {
        return invoiceContactPerson;
    }

    public void setInvoiceContactPerson(boolean invoiceContactPerson) {
        this.invoiceContactPerson = invoiceContactPerson;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getMiddleName() {
        return middleName;
    }

    public void setMiddleName(String middleName) {
        this.middleName = middleName;
    }

    public String getMobilePhone() {
        return mobilePhone;
    }

    public void setMobilePhone(String mobilePhone) {
        this.mobilePhone = mobilePhone;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public int getProofOfDeliveryContact() {
        return proofOfDeliveryContact;
    }

    public void setProofOfDeliveryContact(int proofOfDeliveryContact) {
        this.proofOfDeliveryContact = proofOfDeliveryContact;
    }

    public String getSalutation() {
        return salutation;
    }

    public void setSalutation(String salutation) {
        this.salutation = salutation;
    }

    public boolean isStatementContactPerson() {
        return statementContactPerson;
    }

    public void setStatementContactPerson(boolean statementContactPerson) {
        this.statementContactPerson = statementContactPerson;
    }

    public String getSuffix() {
        return suffix;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    public Supplier getSupplier() {
        return supplier;
    }

    public void setSupplier(Supplier supplier) {
        this.supplier = supplier;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public List getWebUserLoginNameList() {
        // Returns the live list, so changes made by the caller go straight into this object.
        return webUserLoginNameList;
    }

    public void setWebUserLoginNameList(List webUserLoginNameList) {
        // Replaces the list outright; its elements are not typed or checked, and null is kept as
        // given.
        this.webUserLoginNameList = webUserLoginNameList;
    }

    public char getDbFlag() {
        return dbFlag;
    }

    public void setDbFlag(char dbFlag) {
        // Any char is accepted; nothing here limits which flags may be set.
        this.dbFlag = dbFlag;
    }
}
