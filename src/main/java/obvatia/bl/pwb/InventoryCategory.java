/*
 * Holds an inventory category as a plain persistent bean: a code, a description and an int
 * invoice-to value. The no-arg constructor leaves the ID to PersistentObject, while the long
 * constructor hands an existing ID to it. No setter checks its input, so null strings and any int
 * are kept as given.
 */
package obvatia.bl.pwb;

import obvatia.bl.PersistentObject;

/**
 * An inventory category of residential items.
 */
public class InventoryCategory extends PersistentObject {

	private String categoryCode;
	private String description;
	private int clientCategoryInventoryInvoiceTo;

	public InventoryCategory() {
	}

	public InventoryCategory(long id) {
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

	public int getClientCategoryInventoryInvoiceTo() {
		return clientCategoryInventoryInvoiceTo;
	}

	public void setClientCategoryInventoryInvoiceTo(int clientCategoryInventoryInvoiceTo) {
		this.clientCategoryInventoryInvoiceTo = clientCategoryInventoryInvoiceTo;
	}
}
