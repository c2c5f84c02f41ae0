/*
 * Holds a code, a description and an active switch for a provision group as a persistent object,
 * and its accessors store and return them unchanged.
 */
package obvatia.bl.product;

import obvatia.bl.PersistentObject;

/**
 * A provision group of products.
 */
public class ProvisionGroup extends PersistentObject {

	private String code;
	private String description;
	/**
	 * Defaults to false, so a new group is inactive until setActive(true) is called.
	 */
	private boolean active;

	public ProvisionGroup() {
	}

	public ProvisionGroup(long id) {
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
