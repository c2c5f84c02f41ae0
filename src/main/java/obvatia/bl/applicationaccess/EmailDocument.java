/*
 * A persistent outgoing e-mail with sender, to, cc and bcc as single strings, plus subject, body,
 * an int status and a source string. It also links to a plant, the EmailSetting it may come from
 * and a CustomerLink. It only holds these values; splitting the address strings or sending is left
 * to its users.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.plant.Plant;

/**
 * An e-mail to send, with its addresses, subject, body and status.
 */
public class EmailDocument extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/** Status of a document that waits to be sent. */
	public static final int STATUS_READYTOSEND = 1;

	private Plant plant;
	private String fromAddress;
	private String toAddress;
	private String ccAddress;
	private String bccAddress;
	/**
	 * The document keeps its own address, subject and body fields, so reassigning those of the
	 * linked EmailSetting does not change this document.
	 */
	private EmailSetting emailSetting;
	/**
	 * A new object has status 0, not STATUS_READYTOSEND, so a document meant for sending must have
	 * its status set explicitly.
	 */
	private int status;
	private String subject;
	private String body;
	private String source;
	private CustomerLink customerLink;

	/**
	 * All references and strings start null and status starts at 0.
	 */
	public EmailDocument() {
	}

	public EmailDocument(long id) {
		super(id);
	}

	public Plant getPlant() {
		return plant;
	}

	public void setPlant(Plant plant) {
		this.plant = plant;
	}

	public String getFromAddress() {
		return fromAddress;
	}

	public void setFromAddress(String fromAddress) {
		this.fromAddress = fromAddress;
	}

	public String getToAddress() {
		return toAddress;
	}

	public void setToAddress(String toAddress) {
		this.toAddress = toAddress;
	}

	public String getCcAddress() {
		return ccAddress;
	}

	public void setCcAddress(String ccAddress) {
		this.ccAddress = ccAddress;
	}

	public String getBccAddress() {
		return bccAddress;
	}

	public void setBccAddress(String bccAddress) {
		this.bccAddress = bccAddress;
	}

	public EmailSetting getEmailSetting() {
		return emailSetting;
	}

	public void setEmailSetting(EmailSetting emailSetting) {
		this.emailSetting = emailSetting;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public CustomerLink getCustomerLink() {
		return customerLink;
	}

	public void setCustomerLink(CustomerLink customerLink) {
		this.customerLink = customerLink;
	}
}
