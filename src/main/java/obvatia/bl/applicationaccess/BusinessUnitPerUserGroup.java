/*
 * Wraps a BusinessUnit as a child row of a user group and adds only the IPOChild flag. All unit
 * data and the id come from BusinessUnit.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.IPOChild;
import obvatia.bl.plant.BusinessUnit;

/**
 * A business unit that the users of a user group may work in; its id is the business unit's.
 */
public class BusinessUnitPerUserGroup extends BusinessUnit implements IPOChild {

	private static final long serialVersionUID = 1L;

	/**
	 * Every new object starts with 'X', whichever constructor builds it.
	 */
	private char dbFlag = 'X';

	public BusinessUnitPerUserGroup() {
	}

	public BusinessUnitPerUserGroup(long businessUnitID) {
		super(businessUnitID);
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}
}
