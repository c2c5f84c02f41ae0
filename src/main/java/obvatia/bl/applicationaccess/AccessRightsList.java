/*
 * Holds an access right's code and description, with accessors only. This class has no link to the
 * users or groups that are given the right.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

/**
 * A general access right that users and user groups can be given.
 */
public class AccessRightsList extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private String code;
	private String description;

	public AccessRightsList() {
	}

	public AccessRightsList(long id) {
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
