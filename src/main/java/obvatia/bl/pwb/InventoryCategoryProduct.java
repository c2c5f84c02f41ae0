/*
 * Links one Product to one InventoryCategory as a persistent child record (IPOChild), with a
 * one-character dbFlag kept alongside the two references.
 */
package obvatia.bl.pwb;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.product.Product;

/**
 * A product that belongs to an inventory category.
 */
public class InventoryCategoryProduct extends PersistentObject implements IPOChild {

	/**
	 * Starts as 'X' on every new instance, so a record that never has setDbFlag called keeps that
	 * value.
	 */
	private char dbFlag = 'X';
	private InventoryCategory inventoryCategory;
	private Product product;

	public InventoryCategoryProduct() {
	}

	public InventoryCategoryProduct(long id) {
		super(id);
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public InventoryCategory getInventoryCategory() {
		return inventoryCategory;
	}

	public void setInventoryCategory(InventoryCategory inventoryCategory) {
		this.inventoryCategory = inventoryCategory;
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}
}
