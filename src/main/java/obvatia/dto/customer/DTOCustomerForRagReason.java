/*
 * Holds a customer's ID, number and name together with a rag reason count. Each value has its own
 * plain accessor, and nothing is derived.
 */
package obvatia.dto.customer;

/** A customer with the number of rag reasons of its own, for the rag reason screen. */
public class DTOCustomerForRagReason {

	/**
	 * customerID and customerNumber are separate longs. Both start at 0 and must each be set.
	 */
	private long customerID;
	private long customerNumber;
	private String customerName;
	/**
	 * Starts at 0, so an unset count reads as none.
	 */
	private int numberOfRagReasons;

	public long getCustomerID() {
		return customerID;
	}

	public void setCustomerID(final long customerID) {
		this.customerID = customerID;
	}

	public long getCustomerNumber() {
		return customerNumber;
	}

	public void setCustomerNumber(final long customerNumber) {
		this.customerNumber = customerNumber;
	}

	public String getCustomerName() {
		return customerName;
	}

	public void setCustomerName(final String customerName) {
		this.customerName = customerName;
	}

	public int getNumberOfRagReasons() {
		return numberOfRagReasons;
	}

	public void setNumberOfRagReasons(final int numberOfRagReasons) {
		this.numberOfRagReasons = numberOfRagReasons;
	}
}
