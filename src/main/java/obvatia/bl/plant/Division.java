/*
 * Adds a code to PersistentObjectDesc; the code is null until set and not checked for uniqueness
 * here.
 */
package obvatia.bl.plant;

import obvatia.bl.PersistentObjectDesc;

/**
 * A division that business units are grouped in.
 */
public class Division extends PersistentObjectDesc {

	private String code;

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
}
