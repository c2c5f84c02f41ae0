/*
 * Adds a customer, kept as an object and separately as an ID, to the inherited wash price fields.
 * setCustomer and setCustomerID each write only their own field.
 */
package obvatia.bl.price;

import obvatia.bl.customer.Customer;

/**
 * A wash price agreed with a customer.
 */
public class CustomerWashPrice extends GenericWashPrice {

	private Customer customer;
	private long customerID;

	public CustomerWashPrice() {
	}

	public CustomerWashPrice(long id) {
		super(id);
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public long getCustomerID() {
		return customerID;
	}

	public void setCustomerID(long customerID) {
		this.customerID = customerID;
	}

}
