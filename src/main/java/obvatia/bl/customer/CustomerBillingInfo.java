package obvatia.bl.customer;

import java.util.ArrayList;
import java.util.List;
import obvatia.bl.PersistentObject;

public class CustomerBillingInfo extends PersistentObject {

    private boolean consolidatedInvoice;
    private List<ContactPerson> contactPersons = new ArrayList<>();
    private Debtor payByCustomer;
    private int payByCustomerType;
    private PaymentTerms paymentTerms;
    private String printInvoice;
    private String sendInvoiceBy;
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

    public String getSendInvoiceBy() {
        return sendInvoiceBy;
    }

    public void setSendInvoiceBy(String sendInvoiceBy) {
        this.sendInvoiceBy = sendInvoiceBy;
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
