/*
 * Extends the generic rent price with a Customer object and a separate long customerID.
 */
package obvatia.bl.price;

import obvatia.bl.customer.Customer;

/**
 * A rent price agreed with a customer.
 */
public class CustomerRentPrice extends GenericRentPrice {

	private Customer customer;
	/**
	 * Not derived from customer; setCustomer leaves it at its old value, which is 0 on a new
	 * instance.
	 */
	private long customerID;

	public CustomerRentPrice() {
	}

	public CustomerRentPrice(long id) {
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
