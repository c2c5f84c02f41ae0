/*
 * Persistent link between a BI user name and the SysUserProfile it belongs to. The id constructor
 * passes the key to PersistentObject, and the rest is getters and setters.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

/**
 * The business intelligence user that a system user is connected to.
 */
public class BIUserAccess extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * The BI side's user name is kept apart from the linked system user and is not derived from
	 * it.
	 */
	private String userName;
	/** The system user that the BI user is linked to. */
	private SysUserProfile biSystemUser;

	public BIUserAccess() {
	}

	public BIUserAccess(long id) {
		super(id);
	}

	public SysUserProfile getBiSystemUser() {
		return biSystemUser;
	}

	public void setBiSystemUser(SysUserProfile biSystemUser) {
		this.biSystemUser = biSystemUser;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
}
