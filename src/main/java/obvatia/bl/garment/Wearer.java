/*
 * Persistent record of a wearer: personal and login data, customer, flag, activity dates and the
 * list of employments. Every member is a plain accessor pair except two. setWearerEmployments
 * normalises its input to an ArrayList, and validateEmail checks a requested e-mail change against
 * the stored address. The wearer holds its employments while each WearerEmployment holds its
 * wearer, and no setter keeps the two sides in step, so callers must wire both.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Gender;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.sql.Date;
import java.util.List;

public class Wearer extends PersistentObject {

	private String attachFlagRemark;
	/**
	 * Date here is java.sql.Date, per the import, so a java.util.Date must be converted before it
	 * can be set, as WearerInventory.sqlDate does for its own fields.
	 */
	private Date attachFlagStartDate;
	private boolean attachUniqueItemFlags;
	/**
	 * Stored as given, so the caller's list and this field are the same object; null until set.
	 */
	private List<Long> canceledWorkOrderNumbers;
	private boolean changeDateInactive;
	private boolean changedWearerGD;
	/**
	 * password and convertedPassword are separate strings; neither setter touches the other.
	 */
	private String convertedPassword;
	private Date creationDate;
	private long creationSystemUserID;
	private Timestamp creationTimestamp;
	private Customer customer;
	private String customerEmployeeNumber;
	private Date dateActive;
	private Date dateInactive;
	/**
	 * dummyForPool and prevDummyForPool are independent; no setter copies the current value into
	 * the previous one, so a caller tracking a change must do that itself.
	 */
	private boolean dummyForPool;
	private String emailAddress;
	/**
	 * A bare int code, 0 until set; validateEmail neither reads nor updates it.
	 */
	private int emailStatus;
	private String emblemName;
	private String emblemNameLine2;
	/**
	 * A bare int code, 0 until set; emblemName and emblemNameLine2 are stored without any length
	 * or content check.
	 */
	private int emblemNameOption;
	private Timestamp externalTimestamp;
	private String firstName;
	private Flag flag;
	private Date flagStartDate;
	private String fullName;
	private Date garmentsBudgetChangeDate;
	private Gender gender;
	private Date installDate;
	private long languageID;
	/**
	 * An int, while WearerEmployment.sequenceNumber is a short; nothing here ties this value to
	 * the employment list.
	 */
	private int minWearerEmploymentSeq;
	private MUAWearerProfile muaWearerProfile;
	private String password;
	private boolean prevDummyForPool;
	private String remark;
	private String searchName;
	/**
	 * Declared as ArrayList rather than List, so the getter returns the concrete type.
	 */
	private ArrayList<WearerEmployment> wearerEmployments;
	private long wearerNumber;
	private boolean webWearer;

	public Wearer() {
		super();
	}

	public Wearer(final long id) {
		super(id);
	}

	public String getAttachFlagRemark() {
		return attachFlagRemark;
	}

	public void setAttachFlagRemark(final String attachFlagRemark) {
		this.attachFlagRemark = attachFlagRemark;
	}

	public Date getAttachFlagStartDate() {
		return attachFlagStartDate;
	}

	public void setAttachFlagStartDate(final Date attachFlagStartDate) {
		this.attachFlagStartDate = attachFlagStartDate;
	}

	public boolean isAttachUniqueItemFlags() {
		return attachUniqueItemFlags;
	}

	public void setAttachUniqueItemFlags(final boolean attachUniqueItemFlags) {
		this.attachUniqueItemFlags = attachUniqueItemFlags;
	}

	public List<Long> getCanceledWorkOrderNumbers() {
		return canceledWorkOrderNumbers;
	}

	public void setCanceledWorkOrderNumbers(final List<Long> canceledWorkOrderNumbers) {
		this.canceledWorkOrderNumbers = canceledWorkOrderNumbers;
	}

	public boolean isChangeDateInactive() {
		return changeDateInactive;
	}

	public void setChangeDateInactive(final boolean changeDateInactive) {
		this.changeDateInactive = changeDateInactive;
	}

	public boolean isChangedWearerGD() {
		return changedWearerGD;
	}

	public void setChangedWearerGD(final boolean changedWearerGD) {
		this.changedWearerGD = changedWearerGD;
	}

	public String getConvertedPassword() {
		return convertedPassword;
	}

	public void setConvertedPassword(final String convertedPassword) {
		this.convertedPassword = convertedPassword;
	}

	public Date getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(final Date creationDate) {
		this.creationDate = creationDate;
	}

	public long getCreationSystemUserID() {
		return creationSystemUserID;
	}

	public void setCreationSystemUserID(final long creationSystemUserID) {
		this.creationSystemUserID = creationSystemUserID;
	}

	public Timestamp getCreationTimestamp() {
		return creationTimestamp;
	}

	public void setCreationTimestamp(final Timestamp creationTimestamp) {
		this.creationTimestamp = creationTimestamp;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(final Customer customer) {
		this.customer = customer;
	}

	public String getCustomerEmployeeNumber() {
		return customerEmployeeNumber;
	}

	public void setCustomerEmployeeNumber(final String customerEmployeeNumber) {
		this.customerEmployeeNumber = customerEmployeeNumber;
	}

	public Date getDateActive() {
		return dateActive;
	}

	public void setDateActive(final Date dateActive) {
		this.dateActive = dateActive;
	}

	public Date getDateInactive() {
		return dateInactive;
	}

	public void setDateInactive(final Date dateInactive) {
		this.dateInactive = dateInactive;
	}

	public boolean isDummyForPool() {
		return dummyForPool;
	}

	public void setDummyForPool(final boolean dummyForPool) {
		this.dummyForPool = dummyForPool;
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

	public String getEmblemName() {
		return emblemName;
	}

	public void setEmblemName(final String emblemName) {
		this.emblemName = emblemName;
	}

	public String getEmblemNameLine2() {
		return emblemNameLine2;
	}

	public void setEmblemNameLine2(final String emblemNameLine2) {
		this.emblemNameLine2 = emblemNameLine2;
	}

	public int getEmblemNameOption() {
		return emblemNameOption;
	}

	public void setEmblemNameOption(final int emblemNameOption) {
		this.emblemNameOption = emblemNameOption;
	}

	public Timestamp getExternalTimestamp() {
		return externalTimestamp;
	}

	public void setExternalTimestamp(final Timestamp externalTimestamp) {
		this.externalTimestamp = externalTimestamp;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(final String firstName) {
		this.firstName = firstName;
	}

	public Flag getFlag() {
		return flag;
	}

	public void setFlag(final Flag flag) {
		this.flag = flag;
	}

	public Date getFlagStartDate() {
		return flagStartDate;
	}

	public void setFlagStartDate(final Date flagStartDate) {
		this.flagStartDate = flagStartDate;
	}

	public String getFullName() {
		return fullName;
	}

	public void setFullName(final String fullName) {
		this.fullName = fullName;
	}

	public Date getGarmentsBudgetChangeDate() {
		return garmentsBudgetChangeDate;
	}

	public void setGarmentsBudgetChangeDate(final Date garmentsBudgetChangeDate) {
		this.garmentsBudgetChangeDate = garmentsBudgetChangeDate;
	}

	public Gender getGender() {
		return gender;
	}

	public void setGender(final Gender gender) {
		this.gender = gender;
	}

	public Date getInstallDate() {
		return installDate;
	}

	public void setInstallDate(final Date installDate) {
		this.installDate = installDate;
	}

	public long getLanguageID() {
		return languageID;
	}

	public void setLanguageID(final long languageID) {
		this.languageID = languageID;
	}

	public int getMinWearerEmploymentSeq() {
		return minWearerEmploymentSeq;
	}

	public void setMinWearerEmploymentSeq(final int minWearerEmploymentSeq) {
		this.minWearerEmploymentSeq = minWearerEmploymentSeq;
	}

	public MUAWearerProfile getMuaWearerProfile() {
		return muaWearerProfile;
	}

	public void setMuaWearerProfile(final MUAWearerProfile muaWearerProfile) {
		this.muaWearerProfile = muaWearerProfile;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(final String password) {
		this.password = password;
	}

	public boolean isPrevDummyForPool() {
		return prevDummyForPool;
	}

	public void setPrevDummyForPool(final boolean prevDummyForPool) {
		this.prevDummyForPool = prevDummyForPool;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(final String remark) {
		this.remark = remark;
	}

	public String getSearchName() {
		return searchName;
	}

	public void setSearchName(final String searchName) {
		this.searchName = searchName;
	}

	/**
	 * Returns the stored list itself, so changes made through the result change this wearer; null
	 * when never set or set to null.
	 */
	public ArrayList<WearerEmployment> getWearerEmployments() {
		return wearerEmployments;
	}

	/**
	 * Keeps the caller's list when it is already an ArrayList, so both share one object. Any other
	 * List, such as one from List.of, is copied into a new ArrayList, and later changes to the
	 * caller's list are then not seen here.
	 */
	public void setWearerEmployments(final List<WearerEmployment> wearerEmployments) {
		// Null passes the first test, so a null argument clears the field instead of throwing.
		this.wearerEmployments = wearerEmployments == null || wearerEmployments instanceof ArrayList ? (ArrayList<WearerEmployment>) wearerEmployments
				: new ArrayList<>(wearerEmployments);
	}

	public long getWearerNumber() {
		return wearerNumber;
	}

	public void setWearerNumber(final long wearerNumber) {
		this.wearerNumber = wearerNumber;
	}

	public boolean isWebWearer() {
		return webWearer;
	}

	public void setWebWearer(final boolean webWearer) {
		this.webWearer = webWearer;
	}


	/**
	 * Checks an e-mail change: 0 when the old address is the wearer's current one (case
	 * ignored) and the new one is a valid address, 1 when the old one does not match, 2 when the
	 * new one is not valid.
	 */
	public int validateEmail(final String oldEmail, final String newEmail) {
		// Null on either side is replaced before comparing, so equalsIgnoreCase never sees null,
		// and a wearer with no stored address passes when oldEmail is also null or empty.
		final String current = emailAddress == null ? "" : emailAddress;
		final String old = oldEmail == null ? "" : oldEmail;
		if (!current.equalsIgnoreCase(old)) {
			return 1;
		}
		if (newEmail == null || !newEmail.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
			return 2;
		}
		// The method never changes emailAddress, so after a 0 the caller must store newEmail
		// itself.
		return 0;
	}
}
