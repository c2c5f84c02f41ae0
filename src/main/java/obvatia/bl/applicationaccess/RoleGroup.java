/*
 * Persistent record of a role group that holds only a code and a description beside the id
 * inherited from PersistentObject.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

/**
 * A group that user roles are shown in.
 */
public class RoleGroup extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private String code;
	private String description;

	public RoleGroup() {
	}

	/**
	 * Builds an instance that carries only the given id, with code and description left null.
	 */
	public RoleGroup(long id) {
		super(id);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
