/*
 * Kind of cart with a code, factory description, active flag, maximum volume and category, added
 * to what PersistentObjectDesc holds.
 */
package obvatia.bl.ors;

import obvatia.bl.PersistentObjectDesc;

public class CartType extends PersistentObjectDesc {

	private String code;
	private String factoryDescription;
	/**
	 * false by default, so a new instance is inactive until set.
	 */
	private boolean active;
	private int maxVolume;
	/**
	 * Raw int; no categories are defined or checked in this class.
	 */
	private int category;

	public CartType() {
	}

	public CartType(long id) {
		super(id);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getFactoryDescription() {
		return factoryDescription;
	}

	public void setFactoryDescription(String factoryDescription) {
		this.factoryDescription = factoryDescription;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public int getMaxVolume() {
		return maxVolume;
	}

	public void setMaxVolume(int maxVolume) {
		this.maxVolume = maxVolume;
	}

	public int getCategory() {
		return category;
	}

	public void setCategory(int category) {
		this.category = category;
	}
}
