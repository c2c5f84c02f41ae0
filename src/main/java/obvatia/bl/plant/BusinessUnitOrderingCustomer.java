/*
 * Links a business unit to a customer and a contact person through three plain references.
 */
package obvatia.bl.plant;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.Customer;

public class BusinessUnitOrderingCustomer extends PersistentObject {

	private BusinessUnit businessUnit;
	private Customer customer;
	/**
	 * Set apart from customer; nothing here checks that the contact person belongs to the same
	 * customer, and either may be null.
	 */
	private ContactPerson contactPerson;


	public BusinessUnitOrderingCustomer() {
	}

	public BusinessUnitOrderingCustomer(long id) {
		super(id);
	}

	public BusinessUnit getBusinessUnit() {
		return businessUnit;
	}

	public void setBusinessUnit(BusinessUnit businessUnit) {
		this.businessUnit = businessUnit;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public ContactPerson getContactPerson() {
		return contactPerson;
	}

	public void setContactPerson(ContactPerson contactPerson) {
		this.contactPerson = contactPerson;
	}
}
