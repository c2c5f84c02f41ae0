/*
 * Holds a special charge price agreed with one customer by adding the customer, as an object and
 * as an ID, to the inherited charge fields. The two setters are independent, so setting one does
 * not change the other.
 */
package obvatia.bl.price;

import obvatia.bl.customer.Customer;

/**
 * A special charge price agreed with a customer.
 */
public class CustomerSpecialChargePrice extends GenericSpecialChargePrice {

	private Customer customer;
	private long customerID;

	public CustomerSpecialChargePrice() {
	}

	public CustomerSpecialChargePrice(long id) {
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
