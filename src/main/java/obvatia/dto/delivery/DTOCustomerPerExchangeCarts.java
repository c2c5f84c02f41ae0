/*
 * Holds a customer's ID, number and name together with an exchange cart count, each through a
 * plain accessor. Nothing is derived.
 */
package obvatia.dto.delivery;

/** A customer with the number of its exchange carts for a day. */
public class DTOCustomerPerExchangeCarts implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * customerID and customerNumber are separate values, and both start at 0.
	 */
	private long customerID;
	private long customerNumber;
	private String customerName;
	/**
	 * An int count with no check, so a negative value is stored as given; it is 0 until set.
	 */
	private int numberOfExchangeCarts;

	public long getCustomerID() {
		return customerID;
	}

	public void setCustomerID(long customerID) {
		this.customerID = customerID;
	}

	public long getCustomerNumber() {
		return customerNumber;
	}

	public void setCustomerNumber(long customerNumber) {
		this.customerNumber = customerNumber;
	}

	public String getCustomerName() {
		return customerName;
	}

	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}

	public int getNumberOfExchangeCarts() {
		return numberOfExchangeCarts;
	}

	public void setNumberOfExchangeCarts(int numberOfExchangeCarts) {
		this.numberOfExchangeCarts = numberOfExchangeCarts;
	}
}
