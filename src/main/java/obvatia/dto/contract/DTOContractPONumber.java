/*
 * Holds one purchase order number of a contract with its invoice details, its invoiced and
 * remaining values, its customers and invoice line types, and optionally a list of other PO
 * numbers. It extends PersistentObject, so it carries that class's identity, and the second
 * constructor passes an id up to it. Every member is a plain field with a getter and setter.
 * Nothing here computes one value from another, so this class never derives remainedValue from
 * invoicedValue.
 */
package obvatia.dto.contract;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceLineType;

public class DTOContractPONumber extends PersistentObject {
	/**
	 * This value is not computed here: whoever fills the DTO sets it, and nothing stops it from
	 * going below zero.
	 */
	private double remainedValue;


    /**
     * This list is null until set, unlike the two lists below, which start as empty ArrayLists so
     * callers can add to them without a null check.
     */
    private ArrayList<DTOContractPONumber> availablePONumbersList;
    private List<DTOContractPurchaseOrderCustomer> contractPOCustomers = new ArrayList<>();
    private boolean enablePONumbersList;
    private Date invoiceDate;
    private long invoiceHeaderID;
    private List<InvoiceLineType> invoiceLineTypes = new ArrayList<>();
    private String invoiceNumber;
    private long invoiceStatusID;
    private double invoicedValue;
    private String poNumber;

    public DTOContractPONumber() {
    }
    public DTOContractPONumber(long id) {
        super(id);
    }

    public ArrayList<DTOContractPONumber> getAvailablePONumbersList() {
        return availablePONumbersList;
    }

    public void setAvailablePONumbersList(ArrayList<DTOContractPONumber> availablePONumbersList) {
        this.availablePONumbersList = availablePONumbersList;
    }

    public List<DTOContractPurchaseOrderCustomer> getContractPOCustomers() {
        return contractPOCustomers;
    }

    /**
     * Stores the given list itself, not a copy, so later changes by the caller show up here, and
     * passing null replaces the empty default.
     */
    public void setContractPOCustomers(List<DTOContractPurchaseOrderCustomer> contractPOCustomers) {
        this.contractPOCustomers = contractPOCustomers;
    }

    public boolean getEnablePONumbersList() {
        return enablePONumbersList;
    }

    public void setEnablePONumbersList(boolean enablePONumbersList) {
        this.enablePONumbersList = enablePONumbersList;
    }

    public Date getInvoiceDate() {
        return invoiceDate;
    }

    public void setInvoiceDate(Date invoiceDate) {
        this.invoiceDate = invoiceDate;
    }

    public long getInvoiceHeaderID() {
        return invoiceHeaderID;
    }

    public void setInvoiceHeaderID(long invoiceHeaderID) {
        this.invoiceHeaderID = invoiceHeaderID;
    }

    public List<InvoiceLineType> getInvoiceLineTypes() {
        return invoiceLineTypes;
    }

    public void setInvoiceLineTypes(List<InvoiceLineType> invoiceLineTypes) {
        this.invoiceLineTypes = invoiceLineTypes;
    }

    public String getInvoiceNumber() {
        return invoiceNumber;
    }

    public void setInvoiceNumber(String invoiceNumber) {
        this.invoiceNumber = invoiceNumber;
    }

    public long getInvoiceStatusID() {
        return invoiceStatusID;
    }

    public void setInvoiceStatusID(long invoiceStatusID) {
        this.invoiceStatusID = invoiceStatusID;
    }

    public double getInvoicedValue() {
        return invoicedValue;
    }

    public void setInvoicedValue(double invoicedValue) {
        this.invoicedValue = invoicedValue;
    }

    public String getPoNumber() {
        return poNumber;
    }

    public void setPoNumber(String poNumber) {
        this.poNumber = poNumber;
    }

	public double getRemainedValue() {
		return remainedValue;
	}

	public void setRemainedValue(double remainedValue) {
		this.remainedValue = remainedValue;
	}
}
