/*
 * Holds a customer charge with its line type, description, date, quantity, price and amount.
 * chargeStatus is a plain int, and invoiceHeader links the charge to an invoice. No method here
 * derives or checks any value.
 */
package obvatia.bl.billing;

import java.util.Date;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;

/**
 * A one-off charge of a customer, invoiced with its next invoice. Charge status: 0 open, 1 cancelled, 2 invoiced.
 */
public class MiscellaneousCharge extends PersistentObject {

	private Customer customer;
	private InvoiceLineType invoiceLineType;
	private String description;
	private Date chargeDate;
	private double quantity;
	private double price;
	/**
	 * Stored on its own; nothing here computes it from quantity times price, so whoever sets these
	 * must keep them consistent.
	 */
	private double amount;
	/**
	 * The setter accepts any int, including values other than the three documented statuses.
	 */
	private int chargeStatus;
	/**
	 * A plain reference, set only through setInvoiceHeader.
	 */
	private InvoiceHeader invoiceHeader;

	public MiscellaneousCharge() {
	}

	public MiscellaneousCharge(long id) {
		super(id);
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public InvoiceLineType getInvoiceLineType() {
		return invoiceLineType;
	}

	public void setInvoiceLineType(InvoiceLineType invoiceLineType) {
		this.invoiceLineType = invoiceLineType;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Date getChargeDate() {
		return chargeDate;
	}

	public void setChargeDate(Date chargeDate) {
		this.chargeDate = chargeDate;
	}

	public double getQuantity() {
		return quantity;
	}

	public void setQuantity(double quantity) {
		this.quantity = quantity;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public double getAmount() {
		return amount;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}

	public int getChargeStatus() {
		return chargeStatus;
	}

	public void setChargeStatus(int chargeStatus) {
		this.chargeStatus = chargeStatus;
	}

	public InvoiceHeader getInvoiceHeader() {
		return invoiceHeader;
	}

	public void setInvoiceHeader(InvoiceHeader invoiceHeader) {
		this.invoiceHeader = invoiceHeader;
	}

}
