/*
 * Holds one activity of a customer as a plain persistent bean: the activity, its customer both as
 * an object and as a bare ID, billing dates, invoicing options, the invoice and process business
 * units and a web user ID. Every accessor only reads or writes its own field, with no checks. Date
 * order, null links and a match between customer and customerID are left to the code that fills
 * it.
 */
package obvatia.bl.customer;

import java.sql.Date;
import java.util.ArrayList;
import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Activity;

public class CustomerActivities extends PersistentObject implements IPOChild {

    private Activity activity;
    private Customer customer;
    /**
     * Set apart from customer: setCustomer never updates this, and setCustomerID never loads a
     * Customer. The two can therefore disagree, and a row can carry the ID while customer stays
     * null.
     */
    private long customerID;
    private Date cutOffDate;
    private boolean finalInvoiceCreated;
    /**
     * No check puts fromDateInAdvance before toDateInAdvance or relates either to cutOffDate;
     * nulls and any order are stored as given.
     */
    private Date fromDateInAdvance;
    private boolean includeNotActivityRelCharges;
    private BusinessUnit invoiceBusinessUnit;
    private InvoiceFrequency invoiceFrequency;
    private BusinessUnit processBusinessUnit;
    private Date toDateInAdvance;
    private long webUserID;
    /**
     * Starts as 'X' on each new instance rather than at the char default.
     */
    private char dbFlag = 'X';

    public CustomerActivities() {
    }
    /**
     * Hands the id to PersistentObject; the no-argument constructor leaves the id at
     * PersistentObject's own default.
     */
    public CustomerActivities(long id) {
        super(id);
    }

    public Activity getActivity() {
        return activity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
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

    public Date getCutOffDate() {
        return cutOffDate;
    }

    public void setCutOffDate(Date cutOffDate) {
        this.cutOffDate = cutOffDate;
    }

    public boolean isFinalInvoiceCreated() {
        return finalInvoiceCreated;
    }

    public void setFinalInvoiceCreated(boolean finalInvoiceCreated) {
        this.finalInvoiceCreated = finalInvoiceCreated;
    }

    public Date getFromDateInAdvance() {
        return fromDateInAdvance;
    }

    public void setFromDateInAdvance(Date fromDateInAdvance) {
        this.fromDateInAdvance = fromDateInAdvance;
    }

    public boolean isIncludeNotActivityRelCharges() {
        return includeNotActivityRelCharges;
    }

    public void setIncludeNotActivityRelCharges(boolean includeNotActivityRelCharges) {
        this.includeNotActivityRelCharges = includeNotActivityRelCharges;
    }

    public BusinessUnit getInvoiceBusinessUnit() {
        return invoiceBusinessUnit;
    }

    public void setInvoiceBusinessUnit(BusinessUnit invoiceBusinessUnit) {
        this.invoiceBusinessUnit = invoiceBusinessUnit;
    }

    public InvoiceFrequency getInvoiceFrequency() {
        return invoiceFrequency;
    }

    public void setInvoiceFrequency(InvoiceFrequency invoiceFrequency) {
        this.invoiceFrequency = invoiceFrequency;
    }

    public BusinessUnit getProcessBusinessUnit() {
        return processBusinessUnit;
    }

    public void setProcessBusinessUnit(BusinessUnit processBusinessUnit) {
        this.processBusinessUnit = processBusinessUnit;
    }

    public Date getToDateInAdvance() {
        return toDateInAdvance;
    }

    public void setToDateInAdvance(Date toDateInAdvance) {
        this.toDateInAdvance = toDateInAdvance;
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
     * Second spelling of getDbFlag over the same field, with setDBFlag matching setDbFlag, so a
     * write through either setter is seen by both getters.
     */
    public char getDBFlag() {
        return dbFlag;
    }

    public void setDBFlag(char dbFlag) {
        this.dbFlag = dbFlag;
    }
}
