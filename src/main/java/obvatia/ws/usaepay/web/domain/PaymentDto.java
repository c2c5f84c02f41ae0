/*
 * A plain mutable bean. PaymentAdapter fills the reference, amount, last four digits and method;
 * the other fields are left for the caller and read 0 or null until set.
 */
package obvatia.ws.usaepay.web.domain;

import java.sql.Date;

/**
 * A payment received through a payment web form: date, amount, method (12 ACH), reference and card's last 4 digits.
 */
public class PaymentDto {

	/**
	 * A java.sql.Date, so only the calendar day is carried.
	 */
	private Date datePaid;
	private double paidAmount;
	/**
	 * The method is text as the web service gives it.
	 */
	private String paymentMethod;
	private String refNum;
	/**
	 * This field and creditCardTransactionId read 0 until filled, and that cannot be told from a
	 * real 0.
	 */
	private long merchantId;
	private String last4;
	private long creditCardTransactionId;

	public Date getDatePaid() {
		return datePaid;
	}

	public void setDatePaid(Date datePaid) {
		this.datePaid = datePaid;
	}

	public double getPaidAmount() {
		return paidAmount;
	}

	public void setPaidAmount(double paidAmount) {
		this.paidAmount = paidAmount;
	}

	public String getPaymentMethod() {
		return paymentMethod;
	}

	public void setPaymentMethod(String paymentMethod) {
		this.paymentMethod = paymentMethod;
	}

	public String getRefNum() {
		return refNum;
	}

	public void setRefNum(String refNum) {
		this.refNum = refNum;
	}

	public long getMerchantId() {
		return merchantId;
	}

	public void setMerchantId(long merchantId) {
		this.merchantId = merchantId;
	}

	public String getLast4() {
		return last4;
	}

	public void setLast4(String last4) {
		this.last4 = last4;
	}

	public long getCreditCardTransactionId() {
		return creditCardTransactionId;
	}

	public void setCreditCardTransactionId(long creditCardTransactionId) {
		this.creditCardTransactionId = creditCardTransactionId;
	}
}
