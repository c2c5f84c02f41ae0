/*
 * Reuses all of UserGroup's fields and its lookup through inheritance and adds only a dbFlag,
 * which starts as 'X'.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.IPOChild;

/**
 * A user group that takes part in a workflow.
 */
public class UserGroupPerWorkflow extends UserGroup implements IPOChild {

	private char dbFlag = 'X';

	public UserGroupPerWorkflow() {
	}

	public UserGroupPerWorkflow(long id) {
		super(id);
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}
}
