/*
 * Persistent detail row pairing a Currency object with the numeric ID of its parent definition.
 * Because the parent is held as a plain long, the row carries no object reference back to it.
 */
package obvatia.bl.plant;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Currency;

public class EmployeeFunctionAuthDefDet extends PersistentObject {

	public EmployeeFunctionAuthDefDet() {
	}

	public EmployeeFunctionAuthDefDet(long id) {
		super(id);
	}

	private Currency currency;
	private long employeeFunctionAuthDefID;

	public Currency getCurrency() {
		return currency;
	}

	public void setCurrency(Currency currency) {
		this.currency = currency;
	}

	public long getEmployeeFunctionAuthDefID() {
		return employeeFunctionAuthDefID;
	}

	public void setEmployeeFunctionAuthDefID(long employeeFunctionAuthDefID) {
		this.employeeFunctionAuthDefID = employeeFunctionAuthDefID;
	}
}
