/*
 * A one-field mutable holder for the customer number, which is 0 until set.
 */
package obvatia.ws.cardconnect.types;

/**
 * The user fields sent with a CardConnect authorization: the customer number.
 */
public class UserFieldsNode {

	private long customerNumber;

	public long getCustomerNumber() {
		return customerNumber;
	}

	public void setCustomerNumber(long customerNumber) {
		this.customerNumber = customerNumber;
	}
}
