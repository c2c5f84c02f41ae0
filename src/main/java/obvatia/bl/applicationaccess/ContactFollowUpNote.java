/*
 * Persistent follow-up note of a Contact, kept as an IPOChild row whose dbFlag starts at 'X'. It
 * stores the note text and its creation time, the creator as user name, full name and id, an
 * internal-use flag, and the strings systemUserName and customerComsName.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

import java.sql.Timestamp;

/** A follow-up note of a customer contact: its text, who wrote it and when, and whether it is for internal use only (1). */
public class ContactFollowUpNote extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	private char dbFlag = 'X';
	/**
	 * Back reference to the parent Contact; it is null until set.
	 */
	private Contact contact;
	private Timestamp creationTimestamp;
	/**
	 * The creator is stored as loose name, full name and id values rather than a SysUserProfile
	 * reference, and the three are set independently.
	 */
	private String createdByUserName;
	private String createdByUserFullName;
	private long createdByUserID;
	private String note;
	/**
	 * Kept apart from createdByUserName; the two are set independently.
	 */
	private String systemUserName;
	/**
	 * An int, not a boolean. 1 marks internal use only, and any other value, including the default
	 * 0, is stored as given.
	 */
	private int internalUseOnly;
	private String customerComsName;

	public ContactFollowUpNote() {
	}

	public ContactFollowUpNote(long id) {
		super(id);
	}

	@Override
	public char getDbFlag() {
		return dbFlag;
	}

	@Override
	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public Contact getContact() {
		return contact;
	}

	public void setContact(Contact contact) {
		this.contact = contact;
	}

	public Timestamp getCreationTimestamp() {
		return creationTimestamp;
	}

	public void setCreationTimestamp(Timestamp creationTimestamp) {
		this.creationTimestamp = creationTimestamp;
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

	public long getCreatedByUserID() {
		return createdByUserID;
	}

	public void setCreatedByUserID(long createdByUserID) {
		this.createdByUserID = createdByUserID;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public String getSystemUserName() {
		return systemUserName;
	}

	public void setSystemUserName(String systemUserName) {
		this.systemUserName = systemUserName;
	}

	public int getInternalUseOnly() {
		return internalUseOnly;
	}

	public void setInternalUseOnly(int internalUseOnly) {
		this.internalUseOnly = internalUseOnly;
	}

	public String getCustomerComsName() {
		return customerComsName;
	}

	public void setCustomerComsName(String customerComsName) {
		this.customerComsName = customerComsName;
	}
}
