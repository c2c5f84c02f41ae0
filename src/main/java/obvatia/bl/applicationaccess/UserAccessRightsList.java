/*
 * Holds one named access right of a system user and whether it is allowed, plus a dbFlag that
 * callers set; the class only stores these values and computes nothing.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

/**
 * A general access right of a system user.
 */
public class UserAccessRightsList extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	private String accessRight;
	private boolean allowed;
	/**
	 * Starts as 'X' on every new instance and changes only through setDbFlag.
	 */
	private char dbFlag = 'X';

	public UserAccessRightsList() {
	}

	public UserAccessRightsList(long id) {
		super(id);
	}

	public String getAccessRight() {
		return accessRight;
	}

	public void setAccessRight(String accessRight) {
		this.accessRight = accessRight;
	}

	public boolean isAllowed() {
		return allowed;
	}

	public void setAllowed(boolean allowed) {
		this.allowed = allowed;
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}
}
