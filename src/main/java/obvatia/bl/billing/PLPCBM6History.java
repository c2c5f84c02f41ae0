/*
 * Records one change of a customer product's billing method 6 values as a persistent object. It
 * keeps the product it belongs to, when the change was made, who made it, and the weekly usage and
 * inventory maintenance percentage. The fields are plain getter and setter pairs with no checks.
 */
package obvatia.bl.billing;

import java.sql.Timestamp;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.ProductListPerCustomer;

/**
 * A change of the billing method 6 values of a product of a customer.
 */
public class PLPCBM6History extends PersistentObject {

	/**
	 * Held as an object reference to the product rather than as a bare ID.
	 */
	private ProductListPerCustomer productListPerCustomer;
	private Timestamp changeDate;
	/**
	 * A double here, while PLPCBM6 stores weekly usage as an int, so copying from the settings
	 * widens without loss and copying back needs a cast.
	 */
	private double weeklyUsage;
	private double inventoryMaintPerc;
	private String changedBy;

	public PLPCBM6History() {
	}

	public PLPCBM6History(long id) {
		super(id);
	}

	public ProductListPerCustomer getProductListPerCustomer() {
		return productListPerCustomer;
	}

	public void setProductListPerCustomer(ProductListPerCustomer productListPerCustomer) {
		this.productListPerCustomer = productListPerCustomer;
	}

	public Timestamp getChangeDate() {
		return changeDate;
	}

	public void setChangeDate(Timestamp changeDate) {
		this.changeDate = changeDate;
	}

	public double getWeeklyUsage() {
		return weeklyUsage;
	}

	public void setWeeklyUsage(double weeklyUsage) {
		this.weeklyUsage = weeklyUsage;
	}

	public double getInventoryMaintPerc() {
		return inventoryMaintPerc;
	}

	public void setInventoryMaintPerc(double inventoryMaintPerc) {
		this.inventoryMaintPerc = inventoryMaintPerc;
	}

	public String getChangedBy() {
		return changedBy;
	}

	public void setChangedBy(String changedBy) {
		this.changedBy = changedBy;
	}

}
