/*
 * Records one dated price for a supplier product as an IPOChild row. It carries an edit flag and a
 * back reference to its SupplierProduct.
 */
package obvatia.bl.product;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

import java.sql.Date;

/**
 * A price of a supplier product from a start date on.
 */
public class SupplierProductPrice extends PersistentObject implements IPOChild {

	/**
	 * Starts as 'X', like the other IPOChild rows in this package.
	 */
	private char dbFlag = 'X';
	private SupplierProduct supplierProduct;
	private double price;
	private Date startDate;
	/**
	 * An int, not a boolean. This class gives its values no meaning and stores whatever it is
	 * given.
	 */
	private int useForPriceCopy;

	public SupplierProductPrice() {
	}

	public SupplierProductPrice(long id) {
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

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public int getUseForPriceCopy() {
		return useForPriceCopy;
	}

	public void setUseForPriceCopy(int useForPriceCopy) {
		this.useForPriceCopy = useForPriceCopy;
	}
}
