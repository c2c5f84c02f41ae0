/*
 * Links a user profile to a role for a period from dateActive to dateInactive. As an IPOChild, it
 * carries a one-character dbFlag alongside its data. The flag is never changed by the constructors
 * or the other setters.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

import java.sql.Date;

/**
 * A role given to a system user, active between two dates.
 */
public class SystemUserRole extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	/**
	 * Starts as 'X' in every constructor. Only setDbFlag changes it.
	 */
	private char dbFlag = 'X';
	/**
	 * False unless set. No code here decides it.
	 */
	private boolean inherited;
	private SysUserProfile systemUser;
	private UserRole userRole;
	private Date dateActive;
	/**
	 * Null means no end date was given. The three-argument constructor always leaves it null.
	 */
	private Date dateInactive;
	private String remark;

	public SystemUserRole() {
	}

	public SystemUserRole(long id) {
		super(id);
	}

	/**
	 * Sets only the user, role and start date. The id, remark and end date stay unset, and dbFlag
	 * stays 'X'.
	 */
	public SystemUserRole(SysUserProfile systemUser, UserRole userRole, Date dateActive) {
		this.systemUser = systemUser;
		this.userRole = userRole;
		this.dateActive = dateActive;
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public boolean isInherited() {
		return inherited;
	}

	public void setInherited(boolean inherited) {
		this.inherited = inherited;
	}

	public SysUserProfile getSystemUser() {
		return systemUser;
	}

	public void setSystemUser(SysUserProfile systemUser) {
		this.systemUser = systemUser;
	}

	public UserRole getUserRole() {
		return userRole;
	}

	public void setUserRole(UserRole userRole) {
		this.userRole = userRole;
	}

	public Date getDateActive() {
		return dateActive;
	}

	public void setDateActive(Date dateActive) {
		this.dateActive = dateActive;
	}

	public Date getDateInactive() {
		return dateInactive;
	}

	public void setDateInactive(Date dateInactive) {
		this.dateInactive = dateInactive;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}
}
