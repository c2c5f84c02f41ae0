/*
 * A code and a description for a client category; ClientCategoryInventory refers to it.
 */
package obvatia.bl.pwb;

import obvatia.bl.PersistentObject;

/**
 * A category of clients of a residential-care customer.
 */
public class ClientCategory extends PersistentObject {

	private String categoryCode;
	private String description;

	public ClientCategory() {
	}

	public ClientCategory(long id) {
		super(id);
	}

	public String getCategoryCode() {
		return categoryCode;
	}

	public void setCategoryCode(String categoryCode) {
		this.categoryCode = categoryCode;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
