/*
 * Bean describing a system user: user name, full name, nested language and user group resources,
 * active and locked-out flags and an integer weight override, with the id and timestamp from
 * PersistentResource.
 */
package obvatia.rest.client.entities;

import obvatia.bl.applicationaccess.SysUserProfile;

/**
 * Resource form of a system user (SysUserProfile).
 */
public class SystemUserResource extends PersistentResource<SysUserProfile> {
	private String userName;
	private String fullName;
	/**
	 * Nested LanguageResource, whose three-argument constructor can build it from id, code and
	 * description; null until set.
	 */
	private LanguageResource language;
	private boolean active;
	/**
	 * Separate from active, so a user can be active and locked out at once; both false until set.
	 */
	private boolean lockedOut;
	/**
	 * Plain int, 0 until set.
	 */
	private int weightOverride;
	private UserGroupResource userGroup;

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public LanguageResource getLanguage() {
		return language;
	}

	public void setLanguage(LanguageResource language) {
		this.language = language;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isLockedOut() {
		return lockedOut;
	}

	public void setLockedOut(boolean lockedOut) {
		this.lockedOut = lockedOut;
	}

	public int getWeightOverride() {
		return weightOverride;
	}

	public void setWeightOverride(int weightOverride) {
		this.weightOverride = weightOverride;
	}

	public UserGroupResource getUserGroup() {
		return userGroup;
	}

	public void setUserGroup(UserGroupResource userGroup) {
		this.userGroup = userGroup;
	}
}
