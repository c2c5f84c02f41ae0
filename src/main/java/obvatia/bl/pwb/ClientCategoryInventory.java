/*
 * Links a client category to an inventory category. It holds a minimum quantity, an invoice-to
 * code and a capped amount. It also carries the dbFlag that the IPOChild interface type goes with.
 */
package obvatia.bl.pwb;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

/**
 * The inventory that a client category may hold of an inventory category, and who is invoiced for it.
 */
public class ClientCategoryInventory extends PersistentObject implements IPOChild {

	/**
	 * Starts as 'X' on every new instance, both through the empty constructor and the ID
	 * constructor, until setDbFlag changes it.
	 */
	private char dbFlag = 'X';
	private ClientCategory clientCategory;
	private InventoryCategory inventoryCategory;
	private int minQuantity;
	/**
	 * A bare int code choosing who is invoiced; its values are not defined here.
	 */
	private int invoiceTo;
	/**
	 * A double, so amounts are subject to floating-point rounding.
	 */
	private double cappedAmount;

	public ClientCategoryInventory() {
	}

	public ClientCategoryInventory(long id) {
		super(id);
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public ClientCategory getClientCategory() {
		return clientCategory;
	}

	public void setClientCategory(ClientCategory clientCategory) {
		this.clientCategory = clientCategory;
	}

	public InventoryCategory getInventoryCategory() {
		return inventoryCategory;
	}

	public void setInventoryCategory(InventoryCategory inventoryCategory) {
		this.inventoryCategory = inventoryCategory;
	}

	public int getMinQuantity() {
		return minQuantity;
	}

	public void setMinQuantity(int minQuantity) {
		this.minQuantity = minQuantity;
	}

	public int getInvoiceTo() {
		return invoiceTo;
	}

	public void setInvoiceTo(int invoiceTo) {
		this.invoiceTo = invoiceTo;
	}

	public double getCappedAmount() {
		return cappedAmount;
	}

	public void setCappedAmount(double cappedAmount) {
		this.cappedAmount = cappedAmount;
	}
}
