/*
 * Plain carrier of a contact's id and call number, together with the customer, department,
 * resolution and system user shown beside it. Unlike the persistent classes around it, it neither
 * extends PersistentObject nor is Serializable. Every field is filled through setters after the
 * implicit constructor.
 */
package obvatia.bl.applicationaccess;

/**
 * A contact that the auto-close process closes, with what its log line shows.
 */
public class ContactDetailsForUpdate {

	/**
	 * contactID is the contact's key, while callNumber is the number shown for it; they are
	 * separate longs, and every id here is 0 until set.
	 */
	private long contactID;
	private long callNumber;
	private long customerNumber;
	private String customerName;
	private String departmentName;
	/**
	 * The resolution is carried as an id plus a description string, not as a ContactResolution
	 * object.
	 */
	private long contactResolutionID;
	private String contactResolutionDescription;
	/**
	 * The system user is carried the same way, as a name and an id, with no SysUserProfile
	 * reference.
	 */
	private String systemUserName;
	private long systemUserID;

	public long getContactID() {
		return contactID;
	}

	public void setContactID(long contactID) {
		this.contactID = contactID;
	}

	public long getCallNumber() {
		return callNumber;
	}

	public void setCallNumber(long callNumber) {
		this.callNumber = callNumber;
	}

	public long getCustomerNumber() {
		return customerNumber;
	}

	public void setCustomerNumber(long customerNumber) {
		this.customerNumber = customerNumber;
	}

	public String getCustomerName() {
		return customerName;
	}

	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}

	public String getDepartmentName() {
		return departmentName;
	}

	public void setDepartmentName(String departmentName) {
		this.departmentName = departmentName;
	}

	public long getContactResolutionID() {
		return contactResolutionID;
	}

	public void setContactResolutionID(long contactResolutionID) {
		this.contactResolutionID = contactResolutionID;
	}

	public String getContactResolutionDescription() {
		return contactResolutionDescription;
	}

	public void setContactResolutionDescription(String contactResolutionDescription) {
		this.contactResolutionDescription = contactResolutionDescription;
	}

	public String getSystemUserName() {
		return systemUserName;
	}

	public void setSystemUserName(String systemUserName) {
		this.systemUserName = systemUserName;
	}

	public long getSystemUserID() {
		return systemUserID;
	}

	public void setSystemUserID(long systemUserID) {
		this.systemUserID = systemUserID;
	}
}
