/*
 * Joins one SpecialCharge to a weighing category record as an IPOChild persistent object. It holds
 * only that reference and a char db flag that starts as 'X'.
 */
package obvatia.bl.billing;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

/**
 * A special charge of a weighing category of a customer.
 */
public class WCPCSpecialCharge extends PersistentObject implements IPOChild {

	private char dbFlag = 'X';
	private SpecialCharge specialCharge;

	public WCPCSpecialCharge() {
	}

	public WCPCSpecialCharge(long id) {
		super(id);
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public SpecialCharge getSpecialCharge() {
		return specialCharge;
	}

	public void setSpecialCharge(SpecialCharge specialCharge) {
		this.specialCharge = specialCharge;
	}

}
