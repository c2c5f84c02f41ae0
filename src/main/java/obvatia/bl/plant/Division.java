package obvatia.bl.plant;

import obvatia.bl.PersistentObject;

/**
 * A division that business units are grouped in.
 */
public class Division extends PersistentObject {

	private String code;
	private String description;

	public Division() {
	}

	public Division(long id) {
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
