/*
 * Adds a code and default and active flags to the per-language descriptions inherited from
 * PersistentObjectDesc. The code starts null and both flags start false.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObjectDesc;

/** How a contact was resolved (CONTACTRESOLUTION row), with its descriptions per language; one may be the default. */
public class ContactResolution extends PersistentObjectDesc {

	private static final long serialVersionUID = 1L;

	private String code;
	/**
	 * The flag is kept per object; nothing in this class checks that only one resolution has it
	 * set.
	 */
	private boolean defaultContactResolution;
	private boolean active;

	public ContactResolution() {
	}

	public ContactResolution(long id) {
		super(id);
	}

	public String getCode() { return code; }
	public void setCode(String code) { this.code = code; }
	public boolean isDefaultContactResolution() { return defaultContactResolution; }
	public void setDefaultContactResolution(boolean defaultContactResolution) { this.defaultContactResolution = defaultContactResolution; }
	public boolean isActive() { return active; }
	public void setActive(boolean active) { this.active = active; }
}
