/*
 * Ties a user role to a user group for a span given by two java.sql.Date values, with a remark and
 * a dbFlag. All fields are stored as given. The dates may be null, and nothing here checks that
 * dateActive comes before dateInactive or decides whether the role is active on a given day.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

import java.sql.Date;

/**
 * A role given to a user group, active between two dates.
 */
public class UserGroupRole extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	/**
	 * Starts as 'X' on each new instance.
	 */
	private char dbFlag = 'X';
	private UserRole userRole;
	private Date dateActive;
	private Date dateInactive;
	private String remark;
	private UserGroup userGroup;

	public UserGroupRole() {
	}

	public UserGroupRole(long id) {
		super(id);
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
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

	public UserGroup getUserGroup() {
		return userGroup;
	}

	public void setUserGroup(UserGroup userGroup) {
		this.userGroup = userGroup;
	}
}
