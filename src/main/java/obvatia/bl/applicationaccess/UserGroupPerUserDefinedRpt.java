/*
 * Extends UserGroup, so it carries every group setting and the dialog access list, and only adds a
 * dbFlag that starts as 'X'.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.IPOChild;

/**
 * A user group that may run a user defined report.
 */
public class UserGroupPerUserDefinedRpt extends UserGroup implements IPOChild {

	private char dbFlag = 'X';

	public UserGroupPerUserDefinedRpt() {
	}

	public UserGroupPerUserDefinedRpt(long id) {
		super(id);
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}
}
