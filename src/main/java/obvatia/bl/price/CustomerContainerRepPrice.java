/*
 * Extends the container repair price with only a customer ID held as a long, with no Customer
 * object; the ID stays 0 until set.
 */
package obvatia.bl.price;


/**
 * A container repair price agreed with a customer.
 */
public class CustomerContainerRepPrice extends GenericContainerRepairPrice {

	private long customerID;

	public CustomerContainerRepPrice() {
	}

	public CustomerContainerRepPrice(long id) {
		super(id);
	}

	public long getCustomerID() {
		return customerID;
	}

	public void setCustomerID(long customerID) {
		this.customerID = customerID;
	}

}
