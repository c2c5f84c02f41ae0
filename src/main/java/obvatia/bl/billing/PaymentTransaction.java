/*
 * Holds one imported payment as a persistent object: the customer, the number of the invoice it
 * names, the payment date, a reference, the amount, a status and a message number. All fields are
 * plain getter and setter pairs, so nothing here applies the payment or moves the status along.
 * That work is left to the code that reads these objects.
 */
package obvatia.bl.billing;

import java.util.Date;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;

/**
 * An imported payment, applied to the invoice it names. Status: 0 new, 1 corrected, 2 error, 3 processed.
 */
public class PaymentTransaction extends PersistentObject {

	private Customer customerLink;
	/**
	 * An invoice number, not an invoice database ID; it stays 0 until it is set.
	 */
	private long invoiceNumber;
	private Date paymentDate;
	private String reference;
	private double amount;
	/**
	 * setStatus accepts any int, so the values named in the class comment are not enforced here; a
	 * new object starts at 0.
	 */
	private int status;
	private int messageNumber;

	public PaymentTransaction() {
	}

	public PaymentTransaction(long id) {
		super(id);
	}

	public Customer getCustomerLink() {
		return customerLink;
	}

	public void setCustomerLink(Customer customerLink) {
		this.customerLink = customerLink;
	}

	public long getInvoiceNumber() {
		return invoiceNumber;
	}

	public void setInvoiceNumber(long invoiceNumber) {
		this.invoiceNumber = invoiceNumber;
	}

	public Date getPaymentDate() {
		return paymentDate;
	}

	public void setPaymentDate(Date paymentDate) {
		this.paymentDate = paymentDate;
	}

	public String getReference() {
		return reference;
	}

	public void setReference(String reference) {
		this.reference = reference;
	}

	public double getAmount() {
		return amount;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getMessageNumber() {
		return messageNumber;
	}

	public void setMessageNumber(int messageNumber) {
		this.messageNumber = messageNumber;
	}

}
