/*
 * A plain mutable bean that EbizWebFormAdapter copies field for field into the web service's form;
 * nothing is checked.
 */
package obvatia.ws.usaepay.web.domain;

/**
 * What a payment web form is made for: customer, invoice, amount and e-mail.
 */
public class EbizWebFormDto {

	/**
	 * The id is text, so a numeric customer number must first become a string, as CustomerAdapter
	 * does.
	 */
	private String customerId;
	private String invoiceNumber;
	private double amount;
	private String emailAddress;

	public String getCustomerId() {
		return customerId;
	}

	public void setCustomerId(String customerId) {
		this.customerId = customerId;
	}

	public String getInvoiceNumber() {
		return invoiceNumber;
	}

	public void setInvoiceNumber(String invoiceNumber) {
		this.invoiceNumber = invoiceNumber;
	}

	public double getAmount() {
		return amount;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}
}
