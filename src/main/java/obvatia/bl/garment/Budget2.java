/*
 * A persistent budget amount, keyed by customer, department, budget unit, year and month. The
 * department, customer and unit are kept as raw IDs, not as object references, and nothing here
 * checks that year or month lie in a valid range.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

/** The budget of a customer (or department) per budget unit, year and month. */
public class Budget2 extends PersistentObject {

	private char dbFlag;
	private long customerID;
	private long departmentID;
	private long budgetUnitID;
	private int year;
	private int month;
	/**
	 * Stored as a double, so adding up amounts can pick up binary rounding errors.
	 */
	private double amount;

	public Budget2() {
		super();
	}

	public Budget2(final long id) {
		super(id);
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(final char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public long getCustomerID() {
		return customerID;
	}

	public void setCustomerID(final long customerID) {
		this.customerID = customerID;
	}

	public long getDepartmentID() {
		return departmentID;
	}

	public void setDepartmentID(final long departmentID) {
		this.departmentID = departmentID;
	}

	public long getBudgetUnitID() {
		return budgetUnitID;
	}

	public void setBudgetUnitID(final long budgetUnitID) {
		this.budgetUnitID = budgetUnitID;
	}

	public int getYear() {
		return year;
	}

	public void setYear(final int year) {
		this.year = year;
	}

	public int getMonth() {
		return month;
	}

	public void setMonth(final int month) {
		this.month = month;
	}

	public double getAmount() {
		return amount;
	}

	public void setAmount(final double amount) {
		this.amount = amount;
	}
}
