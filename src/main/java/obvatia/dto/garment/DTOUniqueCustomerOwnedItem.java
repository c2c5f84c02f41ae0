/*
 * Carries one scanned item's identifying values as a plain mutable bean. Each setter stores its
 * argument unchanged and each getter returns it, with no validation and no derived fields.
 */
package obvatia.dto.garment;

import obvatia.bl.plant.BusinessUnit;

/** A customer-owned unique item scanned at a client, with the business unit that processes it. */
public class DTOUniqueCustomerOwnedItem {
	/**
	 * The long IDs start at 0 until they are set, so a reader cannot tell an unset ID from an
	 * explicit 0.
	 */
	private long customerID;
	private long wearerEmploymentID;
	private long productID;
	private long sizeDefinitionID;
	private long finishingMethodID;
	/**
	 * primaryID is kept as a String and is null until set. processingBU is likewise null until
	 * set, and its setter stores the given reference.
	 */
	private String primaryID;
	private BusinessUnit processingBU;


	public long getCustomerID() {
		return customerID;
	}

	public void setCustomerID(long customerID) {
		this.customerID = customerID;
	}

	public long getWearerEmploymentID() {
		return wearerEmploymentID;
	}

	public void setWearerEmploymentID(long wearerEmploymentID) {
		this.wearerEmploymentID = wearerEmploymentID;
	}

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

	public long getFinishingMethodID() {
		return finishingMethodID;
	}

	public void setFinishingMethodID(long finishingMethodID) {
		this.finishingMethodID = finishingMethodID;
	}

	public String getPrimaryID() {
		return primaryID;
	}

	public void setPrimaryID(String primaryID) {
		this.primaryID = primaryID;
	}

	public BusinessUnit getProcessingBU() {
		return processingBU;
	}

	public void setProcessingBU(BusinessUnit processingBU) {
		this.processingBU = processingBU;
	}
}
