/*
 * Price row extending GenericPrice with the customer, the RepairType and a per-minute price.
 */
package obvatia.bl.price;

import obvatia.bl.customer.Customer;
import obvatia.bl.scan.RepairType;

/**
 * A repair price agreed with a customer.
 */
public class CustomerRepairPrice extends GenericPrice {

	private Customer customer;
	/**
	 * Independent of customer; each setter changes only its own field.
	 */
	private long customerID;
	private RepairType repairType;
	/**
	 * A separate double from whatever price GenericPrice holds, 0.0 until set; being binary
	 * floating point, a value like 0.1 is stored approximately.
	 */
	private double pricePerMinute;

	public CustomerRepairPrice() {
	}

	public CustomerRepairPrice(long id) {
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

	public RepairType getRepairType() {
		return repairType;
	}

	public void setRepairType(RepairType repairType) {
		this.repairType = repairType;
	}

	public double getPricePerMinute() {
		return pricePerMinute;
	}

	public void setPricePerMinute(double pricePerMinute) {
		this.pricePerMinute = pricePerMinute;
	}

}
