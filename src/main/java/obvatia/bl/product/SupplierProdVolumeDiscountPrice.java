/*
 * Records one volume discount step for a supplier product: a price from a given quantity on, valid
 * from a start date, with an active flag and an IPOChild edit flag. Each row points back to its
 * SupplierProduct by reference.
 */
package obvatia.bl.product;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

import java.sql.Date;

/**
 * A volume discount price of a supplier product: the price from a quantity on, from a start date on.
 */
public class SupplierProdVolumeDiscountPrice extends PersistentObject implements IPOChild {

	/**
	 * Starts as 'X', as in the other IPOChild rows of this package.
	 */
	private char dbFlag = 'X';
	private SupplierProduct supplierProduct;
	private Date startDate;
	private double price;
	/**
	 * A double, so fractional quantities are allowed. Nothing here orders the steps or checks that
	 * the quantity is positive.
	 */
	private double quantity;
	private boolean active;

	public SupplierProdVolumeDiscountPrice() {
	}

	public SupplierProdVolumeDiscountPrice(long id) {
		super(id);
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public SupplierProduct getSupplierProduct() {
		return supplierProduct;
	}

	public void setSupplierProduct(SupplierProduct supplierProduct) {
		this.supplierProduct = supplierProduct;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public double getQuantity() {
		return quantity;
	}

	public void setQuantity(double quantity) {
		this.quantity = quantity;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}
}
