/*
 * Plain bean with a customer's ID, number and name. The name is null until set.
 */
package obvatia.rest.client.dtos;

/**
 * A customer that a workstation scanned soil for lately.
 */
public class MultiReadSoilScanRecentCustomerDTO {
	private long customerID;
	/**
	 * A number distinct from customerID. Both are longs that read 0 when never set.
	 */
	private long customerNumber;
	private String customerName;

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
}
