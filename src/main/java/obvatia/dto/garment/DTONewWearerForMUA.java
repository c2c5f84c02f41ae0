/*
 * Flattens a new wearer, the wearer's customer and a department description into one mutable row,
 * adding an email address, an email status and a password. Each field is filled separately through
 * its setter. Nothing links the IDs to the numbers or validates the email, so a reader gets
 * exactly what the producer stored.
 */
package obvatia.dto.garment;


public class DTONewWearerForMUA {

	/**
	 * The CRM number is a String while the customer number is a long; they are separate
	 * identifiers and both are kept.
	 */
	private String customerCRMNumber;
	private long customerID;
	/**
	 * The customer language ID is the only language on the row; the wearer has no separate
	 * language field here.
	 */
	private long customerLanguageID;
	private String customerName;
	private long customerNumber;
	private String departmentDescription;
	private String emailAddress;
	/**
	 * The email status is a bare int whose values this class does not define; zero is its unset
	 * default.
	 */
	private int emailStatus;
	private String password;
	private String wearerFullName;
	private long wearerID;
	private long wearerNumber;

	public String getCustomerCRMNumber() {
		return customerCRMNumber;
	}

	public void setCustomerCRMNumber(final String customerCRMNumber) {
		this.customerCRMNumber = customerCRMNumber;
	}

	public long getCustomerID() {
		return customerID;
	}

	public void setCustomerID(final long customerID) {
		this.customerID = customerID;
	}

	public long getCustomerLanguageID() {
		return customerLanguageID;
	}

	public void setCustomerLanguageID(final long customerLanguageID) {
		this.customerLanguageID = customerLanguageID;
	}

	public String getCustomerName() {
		return customerName;
	}

	public void setCustomerName(final String customerName) {
		this.customerName = customerName;
	}

	public long getCustomerNumber() {
		return customerNumber;
	}

	public void setCustomerNumber(final long customerNumber) {
		this.customerNumber = customerNumber;
	}

	public String getDepartmentDescription() {
		return departmentDescription;
	}

	public void setDepartmentDescription(final String departmentDescription) {
		this.departmentDescription = departmentDescription;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(final String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public int getEmailStatus() {
		return emailStatus;
	}

	public void setEmailStatus(final int emailStatus) {
		this.emailStatus = emailStatus;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(final String password) {
		this.password = password;
	}

	public String getWearerFullName() {
		return wearerFullName;
	}

	public void setWearerFullName(final String wearerFullName) {
		this.wearerFullName = wearerFullName;
	}

	public long getWearerID() {
		return wearerID;
	}

	public void setWearerID(final long wearerID) {
		this.wearerID = wearerID;
	}

	public long getWearerNumber() {
		return wearerNumber;
	}

	public void setWearerNumber(final long wearerNumber) {
		this.wearerNumber = wearerNumber;
	}
}
