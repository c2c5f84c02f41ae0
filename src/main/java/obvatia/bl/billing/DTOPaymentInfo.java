/*
 * Returns the result of a card payment as a Serializable bean: a numeric status with its message,
 * the total paid, the transaction reference and a decimals count kept next to the amount.
 */
package obvatia.bl.billing;

import java.io.Serializable;

/**
 * The outcome of a card payment for the web portal: status, message, amount paid and reference.
 */
public class DTOPaymentInfo implements Serializable {

	/**
	 * A plain int with no named values here; the bean stores any number it is given.
	 */
	private int status;
	private String message;
	/**
	 * Kept as a double; nothing here rounds it to invoiceAmountDecimals.
	 */
	private double totalPaidAmount;
	private String transRefNumber;
	private int invoiceAmountDecimals;

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public double getTotalPaidAmount() {
		return totalPaidAmount;
	}

	public void setTotalPaidAmount(double totalPaidAmount) {
		this.totalPaidAmount = totalPaidAmount;
	}

	public String getTransRefNumber() {
		return transRefNumber;
	}

	public void setTransRefNumber(String transRefNumber) {
		this.transRefNumber = transRefNumber;
	}

	public int getInvoiceAmountDecimals() {
		return invoiceAmountDecimals;
	}

	public void setInvoiceAmountDecimals(int invoiceAmountDecimals) {
		this.invoiceAmountDecimals = invoiceAmountDecimals;
	}

}
