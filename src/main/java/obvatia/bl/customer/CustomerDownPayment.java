/*
 * Holds the data of one customer down payment as a mutable bean: the customer, debtor, plant and
 * distribution point it belongs to, the invoice line, line type, turnover group and frequency it
 * bills under, its approval and payment state, and the appendix and soil count lists. Every member
 * is a plain field with a getter and setter, so no method depends on another and no call order is
 * required. Whatever loads or saves the object fills the fields it needs and leaves the rest at
 * Java defaults.
 */
package obvatia.bl.customer;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.CreditCardTransaction;
import obvatia.bl.billing.InvoiceAppendix;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.billing.SoilCountLine;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.garment.MobileDevice;
import obvatia.bl.plant.Plant;

public class CustomerDownPayment extends PersistentObject {

    /**
     * Starts as an empty list, so a fresh object never returns null here. The setter stores the
     * given reference as is, so passing null or a shared list replaces this one.
     */
    private List<InvoiceAppendix> allAppendixes = new ArrayList<>();
    private List<SoilCountLine> allSoilLines = new ArrayList<>();
    /**
     * False until set; nothing in this class changes it when a credit card transaction or an
     * approval is attached.
     */
    private boolean alreadyPaid;
    private Timestamp approvalTimestamp;
    /**
     * Zero until set, as is the creating user below. The class does not tie it to the approval
     * timestamp, which stays null until set.
     */
    private long approvedBySystemUserID;
    private Date countDate;
    private long creationSystemUserID;
    private CreditCardTransaction creditCardTransaction;
    private Customer customer;
    private Debtor debtor;
    private DistributionPoint distributionPoint;
    private int documentType;
    /**
     * Kept apart from the InvoiceLineType object below. Setting one never updates the other, so
     * callers that use both must set both.
     */
    private int invLineType;
    private InvoiceFrequency invoiceFrequency;
    private InvoiceLine invoiceLine;
    private InvoiceLineType invoiceLineType;
    private MobileDevice mobileDevice;
    private Plant plant;
    private String tax;
    private TurnoverGroup turnoverGroup;
    /**
     * Raw single-pass iterator stored by reference: once any caller walks it, later calls to the
     * getter return the same exhausted iterator.
     */
    private Iterator turnovergroups;

    public CustomerDownPayment() {
    }
    /**
     * Passes the id on to PersistentObject; the no-argument constructor leaves the id to that
     * class's default.
     */
    public CustomerDownPayment(long id) {
        super(id);
    }

    public List<InvoiceAppendix> getAllAppendixes() {
        // Returns the live list, so adding to the result changes this object.
        return allAppendixes;
    }

    public void setAllAppendixes(List<InvoiceAppendix> allAppendixes) {
        this.allAppendixes = allAppendixes;
    }

    /**
     * Same rules as the appendix list: it starts empty, is returned live and is replaced by
     * reference in the setter.
     */
    public List<SoilCountLine> getAllSoilLines() {
        return allSoilLines;
    }

    public void setAllSoilLines(List<SoilCountLine> allSoilLines) {
        this.allSoilLines = allSoilLines;
    }

    public boolean getAlreadyPaid() {
        return alreadyPaid;
    }

    public void setAlreadyPaid(boolean alreadyPaid) {
        this.alreadyPaid = alreadyPaid;
    }

    public Timestamp getApprovalTimestamp() {
        return approvalTimestamp;
    }

    public void setApprovalTimestamp(Timestamp approvalTimestamp) {
        this.approvalTimestamp = approvalTimestamp;
    }

    public long getApprovedBySystemUserID() {
        return approvedBySystemUserID;
    }

    public void setApprovedBySystemUserID(long approvedBySystemUserID) {
        this.approvedBySystemUserID = approvedBySystemUserID;
    }

    public Date getCountDate() {
        return countDate;
    }

    public void setCountDate(Date countDate) {
        this.countDate = countDate;
    }

    public long getCreationSystemUserID() {
        return creationSystemUserID;
    }

    public void setCreationSystemUserID(long creationSystemUserID) {
        this.creationSystemUserID = creationSystemUserID;
    }

    public CreditCardTransaction getCreditCardTransaction() {
        return creditCardTransaction;
    }

    public void setCreditCardTransaction(CreditCardTransaction creditCardTransaction) {
        this.creditCardTransaction = creditCardTransaction;
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public Debtor getDebtor() {
        return debtor;
    }

    public void setDebtor(Debtor debtor) {
        this.debtor = debtor;
    }

    public DistributionPoint getDistributionPoint() {
        return distributionPoint;
    }

    public void setDistributionPoint(DistributionPoint distributionPoint) {
        this.distributionPoint = distributionPoint;
    }

    public int getDocumentType() {
        return documentType;
    }

    public void setDocumentType(int documentType) {
        this.documentType = documentType;
    }

    public int getInvLineType() {
        return invLineType;
    }

    public void setInvLineType(int invLineType) {
        this.invLineType = invLineType;
    }

    public InvoiceFrequency getInvoiceFrequency() {
        return invoiceFrequency;
    }

    public void setInvoiceFrequency(InvoiceFrequency invoiceFrequency) {
        this.invoiceFrequency = invoiceFrequency;
    }

    public InvoiceLine getInvoiceLine() {
        return invoiceLine;
    }

    public void setInvoiceLine(InvoiceLine invoiceLine) {
        this.invoiceLine = invoiceLine;
    }

    public InvoiceLineType getInvoiceLineType() {
        return invoiceLineType;
    }

    public void setInvoiceLineType(InvoiceLineType invoiceLineType) {
        this.invoiceLineType = invoiceLineType;
    }

    public MobileDevice getMobileDevice() {
        return mobileDevice;
    }

    public void setMobileDevice(MobileDevice mobileDevice) {
        this.mobileDevice = mobileDevice;
    }

    public Plant getPlant() {
        return plant;
    }

    public void setPlant(Plant plant) {
        this.plant = plant;
    }

    public String getTax() {
        return tax;
    }

    public void setTax(String tax) {
        this.tax = tax;
    }

    public TurnoverGroup getTurnoverGroup() {
        return turnoverGroup;
    }

    public void setTurnoverGroup(TurnoverGroup turnoverGroup) {
        this.turnoverGroup = turnoverGroup;
    }

    public Iterator getTurnovergroups() {
        return turnovergroups;
    }

    public void setTurnovergroups(Iterator turnovergroups) {
        this.turnovergroups = turnovergroups;
    }
}
