/*
 * Bean carrying a user group's code and description; like LanguageResource, it pairs a no-argument
 * constructor with one that fills id, code and description.
 */
package obvatia.rest.client.entities;

import obvatia.bl.applicationaccess.UserGroup;

/**
 * Resource form of UserGroup.
 */
public class UserGroupResource extends PersistentResource<UserGroup> {
	private String code;
	private String description;

	/**
	 * Kept explicitly because the three-argument constructor removes the implicit default one.
	 */
	public UserGroupResource() {
	}

	public UserGroupResource(long id, String code, String description) {
		setId(id);
		this.code = code;
		this.description = description;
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
