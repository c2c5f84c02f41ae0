/*
 * Carries the customer, the invoice numbers and the total that a card payment covers, as a
 * Serializable bean; fields start at 0 or null and each setter stores its value unchanged.
 */
package obvatia.bl.billing;

import java.io.Serializable;
import java.util.List;

/**
 * What a card payment on the web portal is for: the customer, the invoices and their total.
 */
public class DTOCardPaymentInfo implements Serializable {

	private long customerID;
	/**
	 * The total is a double and stays unrounded; invoiceAmountDecimals travels beside it, but
	 * nothing here applies it.
	 */
	private double totalAmount;
	private int invoiceAmountDecimals;
	private List<Long> invoiceNumbers;

	public long getCustomerID() {
		return customerID;
	}

	public void setCustomerID(long customerID) {
		this.customerID = customerID;
	}

	public double getTotalAmount() {
		return totalAmount;
	}

	public void setTotalAmount(double totalAmount) {
		this.totalAmount = totalAmount;
	}

	public int getInvoiceAmountDecimals() {
		return invoiceAmountDecimals;
	}

	public void setInvoiceAmountDecimals(int invoiceAmountDecimals) {
		this.invoiceAmountDecimals = invoiceAmountDecimals;
	}

	public List<Long> getInvoiceNumbers() {
		return invoiceNumbers;
	}

	public void setInvoiceNumbers(List<Long> invoiceNumbers) {
		this.invoiceNumbers = invoiceNumbers;
	}

}
