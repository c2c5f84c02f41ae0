/*
 * Holds the e-mail template a plant or business unit uses for one document type: accounts,
 * subject, body, an int delay and int codes. Two methods fill #-parameters into the texts.
 * getBodyForPassword returns a new string and leaves the template as it is.
 * replaceParametersInEmailSubjectAndBody overwrites subject and body in the object itself.
 */
package obvatia.bl.applicationaccess;

import java.util.HashMap;
import java.util.Map;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.OveruseHistory;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;

/**
 * The e-mail (sender, receivers, subject, body) that a plant or business unit sends for one kind of document.
 */
public class EmailSetting extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private Plant plant;
	private BusinessUnit businessUnit;
	/**
	 * documentType and sendingApplication are plain int codes, 0 until set and not checked here.
	 */
	private int documentType;
	private int sendingApplication;
	private String fromAccount;
	private String toAccount;
	private String toCC;
	private String toBCC;
	private String subject;
	private String body;
	/**
	 * A plain int, 0 until set; no range is enforced here.
	 */
	private int delay;

	public EmailSetting() {
	}

	public EmailSetting(long id) {
		super(id);
	}

	public Plant getPlant() {
		return plant;
	}

	public void setPlant(Plant plant) {
		this.plant = plant;
	}

	public BusinessUnit getBusinessUnit() {
		return businessUnit;
	}

	public void setBusinessUnit(BusinessUnit businessUnit) {
		this.businessUnit = businessUnit;
	}

	public int getDocumentType() {
		return documentType;
	}

	public void setDocumentType(int documentType) {
		this.documentType = documentType;
	}

	public int getSendingApplication() {
		return sendingApplication;
	}

	public void setSendingApplication(int sendingApplication) {
		this.sendingApplication = sendingApplication;
	}

	public String getFromAccount() {
		return fromAccount;
	}

	public void setFromAccount(String fromAccount) {
		this.fromAccount = fromAccount;
	}

	public String getToAccount() {
		return toAccount;
	}

	public void setToAccount(String toAccount) {
		this.toAccount = toAccount;
	}

	public String getToCC() {
		return toCC;
	}

	public void setToCC(String toCC) {
		this.toCC = toCC;
	}

	public String getToBCC() {
		return toBCC;
	}

	public void setToBCC(String toBCC) {
		this.toBCC = toBCC;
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

	public int getDelay() {
		return delay;
	}

	public void setDelay(int delay) {
		this.delay = delay;
	}

	/** The body with the new password in place of its parameter #A. */
	public String getBodyForPassword(String password) {
		// Null when body is null; otherwise every "#A" is replaced and the stored body is left as
		// it was. Example: "Your password: #A" with "x9" gives "Your password: x9". A null
		// password makes String.replace throw NullPointerException.
		return body == null ? null : body.replace("#A", password);
	}

	/**
	 * Fills the parameters of an overuse notification into subject and body: #A customer number,
	 * #B customer name, #C delivery note number, #D delivery date, #E overused quantity.
	 */
	public void replaceParametersInEmailSubjectAndBody(OveruseHistory overuseHistory, PackingNote packingNote) {
		// All five values are built before any replacement. A null packingNote, customer or
		// overuseHistory throws NullPointerException, while String.valueOf writes a null name or
		// date as "null".
		Map<String, String> map = new HashMap<>();
		map.put("#A", String.valueOf(packingNote.getCustomer().getNumber()));
		map.put("#B", String.valueOf(packingNote.getCustomer().getName()));
		map.put("#C", String.valueOf(packingNote.getNoteNumber()));
		map.put("#D", String.valueOf(packingNote.getDeliveryDate()));
		map.put("#E", String.valueOf(overuseHistory.getOveruseQty()));
		// The five keys share no text, so the unspecified HashMap order changes nothing as long as
		// no filled-in value itself contains one of the keys.
		for (Map.Entry<String, String> entry : map.entrySet()) {
			// Subject and body are overwritten in this object, so it no longer holds the template
			// and a second call finds no parameters left. Example: "Overuse #A" with customer
			// number 1234 becomes "Overuse 1234".
			subject = subject == null ? null : subject.replace(entry.getKey(), entry.getValue());
			body = body == null ? null : body.replace(entry.getKey(), entry.getValue());
		}
	}
}
