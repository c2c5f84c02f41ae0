/*
 * Grants one UserGroup the use of a price list. The object holds only the group and no link to the
 * price list, and its dbFlag starts at 'X' and changes only through setDbFlag.
 */
package obvatia.bl.price;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.UserGroup;

/**
 * A user group allowed to use a price list.
 */
public class PriceListUserGroup extends PersistentObject implements IPOChild {

	private char dbFlag = 'X';
	private UserGroup userGroup;

	public PriceListUserGroup() {
	}

	public PriceListUserGroup(long id) {
		super(id);
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public UserGroup getUserGroup() {
		return userGroup;
	}

	public void setUserGroup(UserGroup userGroup) {
		this.userGroup = userGroup;
	}

}
