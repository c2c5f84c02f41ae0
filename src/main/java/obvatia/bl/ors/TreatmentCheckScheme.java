/*
 * Names a treatment check scheme by code and description and marks whether it is active.
 */
package obvatia.bl.ors;

import obvatia.bl.PersistentObject;

public class TreatmentCheckScheme extends PersistentObject {

	/**
	 * Defaults to false, so a new scheme reads as inactive until setActive(true) is called.
	 */
	private boolean active;
	private String code;
	private String description;

	public TreatmentCheckScheme() {
	}

	public TreatmentCheckScheme(long id) {
		super(id);
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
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
