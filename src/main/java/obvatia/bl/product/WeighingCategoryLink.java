/*
 * Holds a weighing category's code on top of the ID from PersistentObject;
 * ClientDeliveryNoteProcessing builds one from just the category ID when it creates a weighing
 * history row.
 */
package obvatia.bl.product;

import obvatia.bl.PersistentObject;

/**
 * A reference to a weighing category, as history rows hold it.
 */
public class WeighingCategoryLink extends PersistentObject {

	private String code;

	public WeighingCategoryLink() {
	}

	public WeighingCategoryLink(long id) {
		super(id);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}
}
