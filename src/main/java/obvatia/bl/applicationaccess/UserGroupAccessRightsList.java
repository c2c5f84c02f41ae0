/*
 * Links one user group to one access rights list entry, plus a dbFlag; both references start null
 * and are stored as given, and nothing here adds the link to the group itself.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

/**
 * A general access right of a user group.
 */
public class UserGroupAccessRightsList extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	/**
	 * Starts as 'X' on each new instance.
	 */
	private char dbFlag = 'X';
	private UserGroup userGroup;
	private AccessRightsList arl;

	public UserGroupAccessRightsList() {
	}

	public UserGroupAccessRightsList(long id) {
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

	public AccessRightsList getArl() {
		return arl;
	}

	public void setArl(AccessRightsList arl) {
		this.arl = arl;
	}
}
