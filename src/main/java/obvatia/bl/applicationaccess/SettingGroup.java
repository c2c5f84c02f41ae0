/*
 * Persistent wrapper for a settings group name. It is built from the name rather than from an id.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

/** A group of system settings (SYSTEMSETTING.GROUPNAME). */
public class SettingGroup extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private String groupName;

	public SettingGroup() {
	}

	public SettingGroup(String groupName) {
		this.groupName = groupName;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	@Override
	public String toString() {
		// Shows just the group name, which is null when no name has been set.
		return groupName;
	}
}
