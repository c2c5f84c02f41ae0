/*
 * Carries one customer's open receivables in one business unit, split into age buckets, as a
 * Serializable transfer object. It refers to the customer and business unit by id only, unlike
 * ARBalance, which holds the objects and a date.
 */
package obvatia.bl.billing;

import java.io.Serializable;

/**
 * The open receivables of a customer by age: current, over 30, 60, 90 and 120 days.
 */
public class ARAgingControlDTO implements Serializable {

	private long customerID;
	private long businessUnitID;
	/**
	 * The buckets are independent fields and no total is kept, so a caller must sum amountCurrent
	 * through amount120 itself; unset buckets read as 0.0.
	 */
	private double amountCurrent;
	private double amount30;
	private double amount60;
	private double amount90;
	private double amount120;

	public long getCustomerID() {
		return customerID;
	}

	public void setCustomerID(long customerID) {
		this.customerID = customerID;
	}

	public long getBusinessUnitID() {
		return businessUnitID;
	}

	public void setBusinessUnitID(long businessUnitID) {
		this.businessUnitID = businessUnitID;
	}

	public double getAmountCurrent() {
		return amountCurrent;
	}

	public void setAmountCurrent(double amountCurrent) {
		this.amountCurrent = amountCurrent;
	}

	public double getAmount30() {
		return amount30;
	}

	public void setAmount30(double amount30) {
		this.amount30 = amount30;
	}

	public double getAmount60() {
		return amount60;
	}

	public void setAmount60(double amount60) {
		this.amount60 = amount60;
	}

	public double getAmount90() {
		return amount90;
	}

	public void setAmount90(double amount90) {
		this.amount90 = amount90;
	}

	public double getAmount120() {
		return amount120;
	}

	public void setAmount120(double amount120) {
		this.amount120 = amount120;
	}

}
