/*
 * A persisted out-of-stock action with a code, a description and an advanced purchasing flag, all
 * held in plain fields with accessors.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

/** An action taken when a product is out of stock. */
public class OOSAction extends PersistentObject {

	private String code;
	private String description;
	/**
	 * False until set.
	 */
	private boolean advancedPurchasing;

	public OOSAction() {
		super();
	}

	public OOSAction(final long id) {
		super(id);
	}

	public String getCode() {
		return code;
	}

	public void setCode(final String code) {
		this.code = code;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(final String description) {
		this.description = description;
	}

	public boolean isAdvancedPurchasing() {
		return advancedPurchasing;
	}

	public void setAdvancedPurchasing(final boolean advancedPurchasing) {
		this.advancedPurchasing = advancedPurchasing;
	}
}
