/*
 * Carries the keys that identify one group of stock for reservation: product, size definition,
 * customer, customer ownership flag, default supplier, quality grade and the managing business
 * unit. There is no constructor or validation, so long fields default to 0 and customerOwned to
 * null until set.
 */
package obvatia.bl.garment;

public class DTOStockReservationPerGradeForStockQuantity {

	private long productID;
	private long sizeDefinitionID;
	
	private long customerID;
	/**
	 * Held as a String, not a boolean; the class itself places no limit on its value.
	 */
	private String customerOwned;
	private long defaultSupplierId;
	private long qualityGradeID;

	/**
	 * the business unit that manage this stock
	 */
	private long managedByBUID;

	public long getProductID() {
		return productID;
	}

	public void setProductID(long productID) {
		this.productID = productID;
	}

	public long getSizeDefinitionID() {
		return sizeDefinitionID;
	}

	public void setSizeDefinitionID(long sizeDefinitionID) {
		this.sizeDefinitionID = sizeDefinitionID;
	}

	public long getCustomerID() {
		return customerID;
	}

	public void setCustomerID(long customerID) {
		this.customerID = customerID;
	}


	public long getQualityGradeID() {
		return qualityGradeID;
	}

	public void setQualityGradeID(long qualityGradeID) {
		this.qualityGradeID = qualityGradeID;
	}

	public long getManagedByBUID() {
		return managedByBUID;
	}

	public void setManagedByBUID(long managedByBUID) {
		this.managedByBUID = managedByBUID;
	}

	public String getCustomerOwned() {
		return customerOwned;
	}

	public void setCustomerOwned(String customerOwned) {
		this.customerOwned = customerOwned;
	}

	public long getDefaultSupplierId() {
		return defaultSupplierId;
	}

	public void setDefaultSupplierId(long defaultSupplierId) {
		this.defaultSupplierId = defaultSupplierId;
	}
}
