/*
 * Persistent customer contact record with its call number, status and priority, and the customer
 * and department it concerns. It also holds the business unit and activity, the category, cause
 * and resolution, the contact person, the creator and the follow-up user, plus notes and
 * teleservices data. Related objects are held as references, not ids, and each is null until set.
 * The class only stores values; nothing here checks that category, cause and resolution fit
 * together.
 */
package obvatia.bl.applicationaccess;

import java.sql.Timestamp;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.WEBUser;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Activity;

/** A customer contact (call): its category, cause, follow-up and resolution. */
public class Contact extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * The call number is a long kept apart from the persistent id inherited from PersistentObject.
	 */
	private long callNumber;
	/**
	 * Status and priority are int codes with no range check; both are 0 until set.
	 */
	private int status;
	private int priority;
	private CustomerLink customerLink;
	private DepartmentLink departmentLink;
	private BusinessUnit businessUnit;
	private Activity activity;
	private ContactCategory contactCategory;
	private ContactCause contactCause;
	private ContactResolution contactResolution;
	/**
	 * Both a ContactPerson reference and a plain name string are held, so a contact can carry a
	 * name without a ContactPerson object. Nothing keeps the two in step.
	 */
	private ContactPerson contactPerson;
	private String contactPersonName;
	/**
	 * The creator is a WEBUser, while the follow-up user is a SysUserProfile, so the two come from
	 * different user types.
	 */
	private WEBUser createdByWebUser;
	/**
	 * Same pattern as the contact person: a SysUserProfile reference and a separate name string,
	 * set independently.
	 */
	private SysUserProfile followUpByUser;
	private String followUpByUserName;
	/**
	 * Held by reference, as given; it is null until set.
	 */
	private Timestamp followUpDate;
	/**
	 * Contact notes and follow-up notes are two separate strings. ContactFollowUpNote objects,
	 * which point back to a Contact, exist apart from these fields.
	 */
	private String contactNotes;
	private String followUpNotes;
	/**
	 * A separate persistent object held by reference; it is null until set.
	 */
	private ContactTeleservices contactTeleservices;

	public Contact() {
	}

	public Contact(long id) {
		super(id);
	}

	public long getCallNumber() { return callNumber; }
	public void setCallNumber(long callNumber) { this.callNumber = callNumber; }
	public int getStatus() { return status; }
	public void setStatus(int status) { this.status = status; }
	public int getPriority() { return priority; }
	public void setPriority(int priority) { this.priority = priority; }
	public CustomerLink getCustomerLink() { return customerLink; }
	public void setCustomerLink(CustomerLink customerLink) { this.customerLink = customerLink; }
	public DepartmentLink getDepartmentLink() { return departmentLink; }
	public void setDepartmentLink(DepartmentLink departmentLink) { this.departmentLink = departmentLink; }
	public BusinessUnit getBusinessUnit() { return businessUnit; }
	public void setBusinessUnit(BusinessUnit businessUnit) { this.businessUnit = businessUnit; }
	public Activity getActivity() { return activity; }
	public void setActivity(Activity activity) { this.activity = activity; }
	public ContactCategory getContactCategory() { return contactCategory; }
	public void setContactCategory(ContactCategory contactCategory) { this.contactCategory = contactCategory; }
	public ContactCause getContactCause() { return contactCause; }
	public void setContactCause(ContactCause contactCause) { this.contactCause = contactCause; }
	public ContactResolution getContactResolution() { return contactResolution; }
	public void setContactResolution(ContactResolution contactResolution) { this.contactResolution = contactResolution; }
	public ContactPerson getContactPerson() { return contactPerson; }
	public void setContactPerson(ContactPerson contactPerson) { this.contactPerson = contactPerson; }
	public String getContactPersonName() { return contactPersonName; }
	public void setContactPersonName(String contactPersonName) { this.contactPersonName = contactPersonName; }
	public WEBUser getCreatedByWebUser() { return createdByWebUser; }
	public void setCreatedByWebUser(WEBUser createdByWebUser) { this.createdByWebUser = createdByWebUser; }
	public SysUserProfile getFollowUpByUser() { return followUpByUser; }
	public void setFollowUpByUser(SysUserProfile followUpByUser) { this.followUpByUser = followUpByUser; }
	public String getFollowUpByUserName() { return followUpByUserName; }
	public void setFollowUpByUserName(String followUpByUserName) { this.followUpByUserName = followUpByUserName; }
	public Timestamp getFollowUpDate() { return followUpDate; }
	public void setFollowUpDate(Timestamp followUpDate) { this.followUpDate = followUpDate; }
	public String getContactNotes() { return contactNotes; }
	public void setContactNotes(String contactNotes) { this.contactNotes = contactNotes; }
	public String getFollowUpNotes() { return followUpNotes; }
	public void setFollowUpNotes(String followUpNotes) { this.followUpNotes = followUpNotes; }
	public ContactTeleservices getContactTeleservices() { return contactTeleservices; }
	public void setContactTeleservices(ContactTeleservices contactTeleservices) { this.contactTeleservices = contactTeleservices; }
}
