/*
 * A persistent price index known by its code and description; its dated percentages are
 * PriceIndexHistory objects that point back to it, and this class keeps no list of them.
 */
package obvatia.bl.price;

import obvatia.bl.PersistentObject;

/**
 * A price index: the percentages by which prices of each kind are raised.
 */
public class PriceIndex extends PersistentObject {

	private String code;
	private String description;

	public PriceIndex() {
	}

	public PriceIndex(long id) {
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
