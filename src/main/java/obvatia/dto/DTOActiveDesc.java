/*
 * Holds a code, a description and an active flag on top of the ID kept by PersistentObject;
 * neither constructor sets these three, so a caller fills them through the setters.
 */
package obvatia.dto;

import obvatia.bl.PersistentObject;

/**
 * A code with its description and whether it is active, for choice lists.
 */
public class DTOActiveDesc extends PersistentObject {

	private String code;
	private String description;
	/**
	 * Starts false, so an object never given setActive(true) reads as inactive.
	 */
	private boolean active;

	public DTOActiveDesc() {
	}

	public DTOActiveDesc(long id) {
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

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

}
