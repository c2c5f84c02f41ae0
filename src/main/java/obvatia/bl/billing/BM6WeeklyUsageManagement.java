/*
 * One row of a weekly usage grid: a customer's product-list entry with product code and
 * description, the distribution point, a weekly usage count, an inventory maintenance percentage
 * and a message text. A Serializable transfer object with plain getters and setters; nothing is
 * validated.
 */
package obvatia.bl.billing;

import java.io.Serializable;

/**
 * One billing method 6 product of a customer in the weekly usage grid.
 */
public class BM6WeeklyUsageManagement implements Serializable {

	/**
	 * Ids are plain longs rather than the linked objects, and read 0 when unset.
	 */
	private long productListPerCustomerID;
	private String productCode;
	private String productDescription;
	private long distributionPointID;
	private int weeklyUsage;
	/**
	 * Stored as given; this class does not say whether it is a fraction or a whole percentage, and
	 * does no scaling.
	 */
	private double inventoryMaintPerc;
	private String messageQMG;

	public long getProductListPerCustomerID() {
		return productListPerCustomerID;
	}

	public void setProductListPerCustomerID(long productListPerCustomerID) {
		this.productListPerCustomerID = productListPerCustomerID;
	}

	public String getProductCode() {
		return productCode;
	}

	public void setProductCode(String productCode) {
		this.productCode = productCode;
	}

	public String getProductDescription() {
		return productDescription;
	}

	public void setProductDescription(String productDescription) {
		this.productDescription = productDescription;
	}

	public long getDistributionPointID() {
		return distributionPointID;
	}

	public void setDistributionPointID(long distributionPointID) {
		this.distributionPointID = distributionPointID;
	}

	public int getWeeklyUsage() {
		return weeklyUsage;
	}

	public void setWeeklyUsage(int weeklyUsage) {
		this.weeklyUsage = weeklyUsage;
	}

	public double getInventoryMaintPerc() {
		return inventoryMaintPerc;
	}

	public void setInventoryMaintPerc(double inventoryMaintPerc) {
		this.inventoryMaintPerc = inventoryMaintPerc;
	}

	public String getMessageQMG() {
		return messageQMG;
	}

	public void setMessageQMG(String messageQMG) {
		this.messageQMG = messageQMG;
	}

}
