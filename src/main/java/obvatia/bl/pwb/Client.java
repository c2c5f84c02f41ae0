/*
 * A plain data holder for a client: identity, contact data, active period and invoicing settings.
 * There is no logic beyond getters and setters. ClientDeliveryNote points to its client.
 * ClientBillingInfo points back to the client, so the two objects reference each other and must be
 * kept in step by whoever sets them.
 */
package obvatia.bl.pwb;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Gender;

import java.sql.Date;

/**
 * A client of a residential-care customer: a resident (ClientResident) or a private person (ClientPrivatePerson), with its own deliveries and invoices.
 */
public class Client extends PersistentObject {

	/**
	 * A bare int code; no constant or check here limits its values.
	 */
	private int clientType;
	private long clientNumber;
	private String name;
	private String firstName;
	/**
	 * Set on its own; nothing here derives it from name or firstName.
	 */
	private String searchName;
	private String phoneNumber;
	private String mobilePhoneNumber;
	private String remark;
	private Customer customer;
	private Gender gender;
	private String legacyCode;
	/**
	 * An Integer so it can be null, meaning no presort number. This differs from
	 * ClientDeliveryNote, where the closing query matches PRESORTNUMBER against a requested
	 * presort.
	 */
	private Integer presortNumber;
	private String email;
	/**
	 * Together with dateInactive this gives the active period; nothing here checks that the two
	 * dates are in order or that either is set.
	 */
	private Date dateActive;
	private Date dateInactive;
	/**
	 * Invoice category is held both here and inside the billing info, and nothing here keeps the
	 * two equal.
	 */
	private ClientBillingInfo billingInfo;
	private ClientInvoiceCategory clientInvoiceCategory;

	public Client() {
	}

	public Client(long id) {
		super(id);
	}

	public int getClientType() {
		return clientType;
	}

	public void setClientType(int clientType) {
		this.clientType = clientType;
	}

	public long getClientNumber() {
		return clientNumber;
	}

	public void setClientNumber(long clientNumber) {
		this.clientNumber = clientNumber;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getSearchName() {
		return searchName;
	}

	public void setSearchName(String searchName) {
		this.searchName = searchName;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getMobilePhoneNumber() {
		return mobilePhoneNumber;
	}

	public void setMobilePhoneNumber(String mobilePhoneNumber) {
		this.mobilePhoneNumber = mobilePhoneNumber;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public Gender getGender() {
		return gender;
	}

	public void setGender(Gender gender) {
		this.gender = gender;
	}

	public String getLegacyCode() {
		return legacyCode;
	}

	public void setLegacyCode(String legacyCode) {
		this.legacyCode = legacyCode;
	}

	public Integer getPresortNumber() {
		return presortNumber;
	}

	public void setPresortNumber(Integer presortNumber) {
		this.presortNumber = presortNumber;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public Date getDateActive() {
		return dateActive;
	}

	public void setDateActive(Date dateActive) {
		this.dateActive = dateActive;
	}

	public Date getDateInactive() {
		return dateInactive;
	}

	public void setDateInactive(Date dateInactive) {
		this.dateInactive = dateInactive;
	}

	public ClientBillingInfo getBillingInfo() {
		return billingInfo;
	}

	public void setBillingInfo(ClientBillingInfo billingInfo) {
		this.billingInfo = billingInfo;
	}

	public ClientInvoiceCategory getClientInvoiceCategory() {
		return clientInvoiceCategory;
	}

	public void setClientInvoiceCategory(ClientInvoiceCategory clientInvoiceCategory) {
		this.clientInvoiceCategory = clientInvoiceCategory;
	}
}
