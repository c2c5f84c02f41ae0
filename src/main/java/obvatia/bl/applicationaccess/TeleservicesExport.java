/*
 * A persistent record linking a contact to its teleservices e-mail export. It keeps an int status
 * and the time the mail was sent. buildEmailBody reads the linked contact's fields to produce the
 * mail text.
 */
package obvatia.bl.applicationaccess;

import java.sql.Timestamp;

import obvatia.bl.PersistentObject;

/** A contact queued for the teleservices e-mail export, with its export status and send time. */
public class TeleservicesExport extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private Contact contact;
	private int status;
	private Timestamp emailSentTimestamp;

	public TeleservicesExport() {
	}

	public TeleservicesExport(long id) {
		super(id);
	}

	public Contact getContact() { return contact; }
	public void setContact(Contact contact) { this.contact = contact; }
	public int getStatus() { return status; }
	public void setStatus(int status) { this.status = status; }
	public Timestamp getEmailSentTimestamp() { return emailSentTimestamp; }
	public void setEmailSentTimestamp(Timestamp emailSentTimestamp) { this.emailSentTimestamp = emailSentTimestamp; }

	/** The mail text: the contact's call number, customer and notes, one per line. */
	public String buildEmailBody() {
		// With no contact, the result is an empty string.
		StringBuilder body = new StringBuilder();
		if (contact != null) {
			// The call number is always written first, followed by CRLF.
			body.append(contact.getCallNumber()).append("\r\n");
			// Customer number 100 with name N gives the line "100 N", followed by CRLF.
			if (contact.getCustomerLink() != null)
				body.append(contact.getCustomerLink().getCustomerNumber()).append(" ").append(contact.getCustomerLink().getName()).append("\r\n");
			// The notes and follow-up lines are each written only when non-null, so they may be
			// absent.
			if (contact.getContactNotes() != null)
				body.append(contact.getContactNotes()).append("\r\n");
			if (contact.getFollowUpNotes() != null)
				body.append(contact.getFollowUpNotes()).append("\r\n");
		}
		return body.toString();
	}
}
