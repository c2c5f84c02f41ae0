/*
 * Transfer object holding a quantity for one product, size definition, finishing method and
 * workstation, all by raw ID; it is neither Serializable nor persistent.
 */
package obvatia.bl.ors;

public class DTOOrLabelsPerWorkstation {

	/**
	 * A double although the other fields are IDs, so fractional quantities are not refused here.
	 */
	private double quantity;
	private long productID;
	private long sizeDefinitionID;
	private long finishingMethodID;
	private long workstationID;

	public double getQuantity() {
		return quantity;
	}

	public void setQuantity(double quantity) {
		this.quantity = quantity;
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

	public long getWorkstationID() {
		return workstationID;
	}

	public void setWorkstationID(long workstationID) {
		this.workstationID = workstationID;
	}
}
