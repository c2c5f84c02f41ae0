/*
 * Plain mutable bean with a getter and a setter for each of its ten fields and no logic, so a
 * mapper or serializer using the implicit no-argument constructor can fill it field by field.
 */
package obvatia.dto.ra;

/**
 * A follow-up note of a customer contact as the route assistant and the gateway API exchange it
 * (times as long values of the caller's format).
 */
public class ContactFollowUpNoteDTO {

	/**
	 * id, contactId and contactFollowUpNoteID are three separate longs and nothing here ties them
	 * together, so a mapper must set each one explicitly, or it stays 0.
	 */
	private long id;
	private long contactId;
	private long contactFollowUpNoteID;
	private String note;
	/**
	 * The four name Strings are independent and unchecked; any that is not set stays null.
	 */
	private String customerComsName;
	private String userFullName;
	private String createdByUserName;
	private String createdByUserFullName;
	/**
	 * creationTimestamp and timestamp are both raw longs with no conversion here, and a value left
	 * unset reads back as 0.
	 */
	private long creationTimestamp;
	private long timestamp;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getContactId() {
		return contactId;
	}

	public void setContactId(long contactId) {
		this.contactId = contactId;
	}

	public long getContactFollowUpNoteID() {
		return contactFollowUpNoteID;
	}

	public void setContactFollowUpNoteID(long contactFollowUpNoteID) {
		this.contactFollowUpNoteID = contactFollowUpNoteID;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public String getCustomerComsName() {
		return customerComsName;
	}

	public void setCustomerComsName(String customerComsName) {
		this.customerComsName = customerComsName;
	}

	public String getUserFullName() {
		return userFullName;
	}

	public void setUserFullName(String userFullName) {
		this.userFullName = userFullName;
	}

	public String getCreatedByUserName() {
		return createdByUserName;
	}

	public void setCreatedByUserName(String createdByUserName) {
		this.createdByUserName = createdByUserName;
	}

	public String getCreatedByUserFullName() {
		return createdByUserFullName;
	}

	public void setCreatedByUserFullName(String createdByUserFullName) {
		this.createdByUserFullName = createdByUserFullName;
	}

	public long getCreationTimestamp() {
		return creationTimestamp;
	}

	public void setCreationTimestamp(long creationTimestamp) {
		this.creationTimestamp = creationTimestamp;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
}
