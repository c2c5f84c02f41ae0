package obvatia.bl.customer;

import java.util.ArrayList;
import java.util.List;
import obvatia.bl.PersistentObject;

public class CustomerBillingInfo extends PersistentObject {

    private boolean attachInvoiceCopies;
    private boolean consolidatedInvoice;
    private List<ContactPerson> contactPersons = new ArrayList<>();
    private String creditSqueezePerc;
    private String emailConsolidatedInvoice;
    private boolean mergePDF;
    private Debtor payByCustomer;
    private int payByCustomerType;
    private PaymentTerms paymentTerms;
    private String printInvoice;
    private long profileNumber;
    private boolean sendDirectInvoiceByEmail;
    private String sendInvoiceBy;
    private boolean sendInvoiceByEmail;
    private String sendStatement;
    private boolean sendStatementByEMail;
    private String statementContactPersons;
    private boolean statementPerCustomer;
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

    public void setContactPersons(List<ContactPerson> contactPersons) {
        this.contactPersons = contactPersons;
    }

    public String getCreditSqueezePerc() {
        return creditSqueezePerc;
    }

    public void setCreditSqueezePerc(String creditSqueezePerc) {
        this.creditSqueezePerc = creditSqueezePerc;
    }

    public String getEmailConsolidatedInvoice() {
        return emailConsolidatedInvoice;
    }

    public void setEmailConsolidatedInvoice(String emailConsolidatedInvoice) {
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

    public String getPrintInvoice() {
        return printInvoice;
    }

    public void setPrintInvoice(String printInvoice) {
        this.printInvoice = printInvoice;
    }

    public long getProfileNumber() {
        return profileNumber;
    }

    public void setProfileNumber(long profileNumber) {
        this.profileNumber = profileNumber;
    }

    public boolean isSendDirectInvoiceByEmail() {
        return sendDirectInvoiceByEmail;
    }

    public void setSendDirectInvoiceByEmail(boolean sendDirectInvoiceByEmail) {
        this.sendDirectInvoiceByEmail = sendDirectInvoiceByEmail;
    }

    public String getSendInvoiceBy() {
        return sendInvoiceBy;
    }

    public void setSendInvoiceBy(String sendInvoiceBy) {
        this.sendInvoiceBy = sendInvoiceBy;
    }

    public boolean isSendInvoiceByEmail() {
        return sendInvoiceByEmail;
    }

    public void setSendInvoiceByEmail(boolean sendInvoiceByEmail) {
        this.sendInvoiceByEmail = sendInvoiceByEmail;
    }

    public String getSendStatement() {
        return sendStatement;
    }

    public void setSendStatement(String sendStatement) {
        this.sendStatement = sendStatement;
    }

    public boolean isSendStatementByEMail() {
        return sendStatementByEMail;
    }

    public void setSendStatementByEMail(boolean sendStatementByEMail) {
        this.sendStatementByEMail = sendStatementByEMail;
    }

    public String getStatementContactPersons() {
        return statementContactPersons;
    }

    public void setStatementContactPersons(String statementContactPersons) {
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
