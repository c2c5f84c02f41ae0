/*
 * A persistent snapshot of a customer's receivables for one business unit on one balanceDate. It
 * has the same five age buckets as ARAgingControlDTO but holds Customer and BusinessUnit objects
 * instead of ids. Only getters and setters; nothing fills the buckets here.
 */
package obvatia.bl.billing;

import java.util.Date;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.BusinessUnit;

/**
 * The balance of a customer's open receivables at a date, by age.
 */
public class ARBalance extends PersistentObject {

	private Customer customer;
	private BusinessUnit businessUnit;
	/**
	 * This is java.util.Date, while ARTransaction uses java.sql.Date; converting between them is
	 * left to callers.
	 */
	private Date balanceDate;
	/**
	 * No total field exists and nothing checks that the buckets are non-negative; each is stored
	 * exactly as set.
	 */
	private double amountCurrent;
	private double amount30;
	private double amount60;
	private double amount90;
	private double amount120;

	public ARBalance() {
	}

	public ARBalance(long id) {
		super(id);
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public BusinessUnit getBusinessUnit() {
		return businessUnit;
	}

	public void setBusinessUnit(BusinessUnit businessUnit) {
		this.businessUnit = businessUnit;
	}

	public Date getBalanceDate() {
		return balanceDate;
	}

	public void setBalanceDate(Date balanceDate) {
		this.balanceDate = balanceDate;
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
