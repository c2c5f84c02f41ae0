/*
 * Persistent customer row, identified by the customer's ID, that carries the customer's number and
 * name.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

/** A customer (its ID is the object's ID) for which contacts can be added from its master customer. */
public class LinkContactExtraCustomers extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Plain values with no link back to a customer object; they are null until set.
	 */
	private String customerNumber;
	private String customerName;

	public LinkContactExtraCustomers() {
	}

	/**
	 * The argument is stored as the object's own ID, so this record and its customer share one
	 * key.
	 */
	public LinkContactExtraCustomers(long customerID) {
		super(customerID);
	}

	public String getCustomerNumber() { return customerNumber; }
	public void setCustomerNumber(String customerNumber) { this.customerNumber = customerNumber; }
	public String getCustomerName() { return customerName; }
	public void setCustomerName(String customerName) { this.customerName = customerName; }
}
