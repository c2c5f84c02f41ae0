/*
 * Persistent object that holds only the e-mail subject string beside the inherited id; the subject
 * is null until set.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

/** The teleservices data of a contact; its e-mail subject heads the teleservices export mail. */
public class ContactTeleservices extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private String subjectEmail;

	public ContactTeleservices() {
	}

	public ContactTeleservices(long id) {
		super(id);
	}

	public String getSubjectEmail() { return subjectEmail; }
	public void setSubjectEmail(String subjectEmail) { this.subjectEmail = subjectEmail; }
}
