/*
 * A persistent unit that a customer's budgets are kept in, with a code, a description and the
 * customer as a raw ID.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

/** A unit that a customer's budgets are kept in. */
public class CustomerBudgetUnit extends PersistentObject {

	private char dbFlag;
	private long customerID;
	private String code;
	private String description;

	public CustomerBudgetUnit() {
		super();
	}

	public CustomerBudgetUnit(final long id) {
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

	public String getCode() {
		return code;
	}

	public void setCode(final String code) {
		this.code = code;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(final String description) {
		this.description = description;
	}
}
