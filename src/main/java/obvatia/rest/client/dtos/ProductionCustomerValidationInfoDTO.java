/*
 * Holds the business unit ID, customer ID and customer name that answer a customer number check,
 * as plain fields set and read through accessors.
 */
package obvatia.rest.client.dtos;

/**
 * What a production customer number stands for in a business unit.
 */
public class ProductionCustomerValidationInfoDTO {
	private long businessUnitID;
	private long customerID;
	/**
	 * Null until set; the two IDs above default to 0 instead.
	 */
	private String customerName;

	public long getBusinessUnitID() {
		return businessUnitID;
	}

	public void setBusinessUnitID(long businessUnitID) {
		this.businessUnitID = businessUnitID;
	}

	public long getCustomerID() {
		return customerID;
	}

	public void setCustomerID(long customerID) {
		this.customerID = customerID;
	}

	public String getCustomerName() {
		return customerName;
	}

	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}
}
