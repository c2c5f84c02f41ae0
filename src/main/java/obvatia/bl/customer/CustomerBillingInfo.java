/*
 * Gathers a customer's invoicing and statement settings in one persistent bean: who pays, payment
 * terms, the credit squeeze percentage, how invoices and statements are printed or mailed, and the
 * contact persons they go to. Several settings are plain int codes kept beside boolean switches.
 * Every accessor only reads or writes its field, without checks or conversion.
 */
package obvatia.bl.customer;

import java.util.ArrayList;
import java.util.List;
import obvatia.bl.PersistentObject;

public class CustomerBillingInfo extends PersistentObject {

    private boolean attachInvoiceCopies;
    private boolean consolidatedInvoice;
    /**
     * Starts as an empty ArrayList, so getContactPersons returns a list rather than null until
     * setContactPersons is given null. The getter hands out this very list, so adding to what it
     * returns changes this object.
     */
    private List<ContactPerson> contactPersons = new ArrayList<>();
    /**
     * Stored as given with no range check, so a negative value or one above 100 is kept unchanged.
     */
    private double creditSqueezePerc;
    /**
     * An int code like printInvoice, sendInvoiceBy and sendStatement: there is no enum or range
     * check, any int is accepted, and 0 is the value until a setter runs.
     */
    private int emailConsolidatedInvoice;
    private boolean mergePDF;
    /**
     * payByCustomer and payByCustomerType are set independently; neither setter reads or adjusts
     * the other.
     */
    private Debtor payByCustomer;
    private int payByCustomerType;
    private PaymentTerms paymentTerms;
    private int printInvoice;
    private String profileNumber;
    private boolean sendDirectInvoiceByEmail;
    private int sendInvoiceBy;
    private boolean sendInvoiceByEmail;
    private int sendStatement;
    private boolean sendStatementByEMail;
    /**
     * Unlike contactPersons this starts null, so getStatementContactPersons returns null until a
     * list is set, and callers must check before iterating.
     */
    private List<ContactPerson> statementContactPersons;
    private boolean statementPerCustomer;
    /**
     * Not checked against contactPersons; the unique contact need not be a member of that list.
     */
    private ContactPerson uniqueContactPerson;

    public CustomerBillingInfo() {
    }
    public CustomerBillingInfo(long id) {
        super(id);
    }

    public boolean isAttachInvoiceCopies() {
        return attachInvoiceCopies;
    }

    public void setAttachInvoiceCopies(boolean attachInvoiceCopies) {
        this.attachInvoiceCopies = attachInvoiceCopies;
    }

    public boolean isConsolidatedInvoice() {
        return consolidatedInvoice;
    }

    public void setConsolidatedInvoice(boolean consolidatedInvoice) {
        this.consolidatedInvoice = consolidatedInvoice;
    }

    public List<ContactPerson> getContactPersons() {
        return contactPersons;
    }

    /**
     * Keeps the caller's list itself, not a copy, so later changes the caller makes to it show
     * here too. Passing null makes getContactPersons return null.
     */
    public void setContactPersons(List<ContactPerson> contactPersons) {
        this.contactPersons = contactPersons;
    }

    public double getCreditSqueezePerc() {
        return creditSqueezePerc;
    }

    public void setCreditSqueezePerc(double creditSqueezePerc) {
        this.creditSqueezePerc = creditSqueezePerc;
    }

    public int getEmailConsolidatedInvoice() {
        return emailConsolidatedInvoice;
    }

    public void setEmailConsolidatedInvoice(int emailConsolidatedInvoice) {
        this.emailConsolidatedInvoice = emailConsolidatedInvoice;
    }

    public boolean isMergePDF() {
        return mergePDF;
    }

    public void setMergePDF(boolean mergePDF) {
        this.mergePDF = mergePDF;
    }

    public Debtor getPayByCustomer() {
        return payByCustomer;
    }

    public void setPayByCustomer(Debtor payByCustomer) {
        this.payByCustomer = payByCustomer;
    }

    public int getPayByCustomerType() {
        return payByCustomerType;
    }

    public void setPayByCustomerType(int payByCustomerType) {
        this.payByCustomerType = payByCustomerType;
    }

    public PaymentTerms getPaymentTerms() {
        return paymentTerms;
    }

    public void setPaymentTerms(PaymentTerms paymentTerms) {
        this.paymentTerms = paymentTerms;
    }

    public int getPrintInvoice() {
        return printInvoice;
    }

    public void setPrintInvoice(int printInvoice) {
        this.printInvoice = printInvoice;
    }

    public String getProfileNumber() {
        return profileNumber;
    }

    public void setProfileNumber(String profileNumber) {
        this.profileNumber = profileNumber;
    }

    public boolean isSendDirectInvoiceByEmail() {
        return sendDirectInvoiceByEmail;
    }

    public void setSendDirectInvoiceByEmail(boolean sendDirectInvoiceByEmail) {
        this.sendDirectInvoiceByEmail = sendDirectInvoiceByEmail;
    }

    public int getSendInvoiceBy() {
        return sendInvoiceBy;
    }

    public void setSendInvoiceBy(int sendInvoiceBy) {
        this.sendInvoiceBy = sendInvoiceBy;
    }

    public boolean isSendInvoiceByEmail() {
        return sendInvoiceByEmail;
    }

    public void setSendInvoiceByEmail(boolean sendInvoiceByEmail) {
        this.sendInvoiceByEmail = sendInvoiceByEmail;
    }

    public int getSendStatement() {
        return sendStatement;
    }

    public void setSendStatement(int sendStatement) {
        this.sendStatement = sendStatement;
    }

    public boolean isSendStatementByEMail() {
        return sendStatementByEMail;
    }

    public void setSendStatementByEMail(boolean sendStatementByEMail) {
        this.sendStatementByEMail = sendStatementByEMail;
    }

    public List<ContactPerson> getStatementContactPersons() {
        return statementContactPersons;
    }

    /**
     * Stores the given list itself, as setContactPersons does.
     */
    public void setStatementContactPersons(List<ContactPerson> statementContactPersons) {
        this.statementContactPersons = statementContactPersons;
    }

    public boolean isStatementPerCustomer() {
        return statementPerCustomer;
    }

    public void setStatementPerCustomer(boolean statementPerCustomer) {
        this.statementPerCustomer = statementPerCustomer;
    }

    public ContactPerson getUniqueContactPerson() {
        return uniqueContactPerson;
    }

    public void setUniqueContactPerson(ContactPerson uniqueContactPerson) {
        this.uniqueContactPerson = uniqueContactPerson;
    }
}
