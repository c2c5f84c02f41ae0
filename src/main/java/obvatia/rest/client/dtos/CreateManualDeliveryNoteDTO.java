/*
 * Plain bean with the customer, department, distribution point and delivery point IDs, a delivery
 * date as a long, and the delivery info of the note to create.
 */
package obvatia.rest.client.dtos;

/**
 * The request of the client to create a manual delivery note.
 */
public class CreateManualDeliveryNoteDTO {
	/**
	 * Each ID is a long that reads 0 when never set, so 0 is the only sign of a missing ID.
	 */
	private long customerID;
	private long departmentID;
	private long distributionPointID;
	private long deliveryPointID;
	private long deliveryDate;
	/**
	 * Null until set, and nothing here checks it against the IDs above.
	 */
	private PackingNoteDeliveryInfoDTO noteDeliveryInfo;

	public long getCustomerID() {
		return customerID;
	}

	public void setCustomerID(long customerID) {
		this.customerID = customerID;
	}

	public long getDepartmentID() {
		return departmentID;
	}

	public void setDepartmentID(long departmentID) {
		this.departmentID = departmentID;
	}

	public long getDistributionPointID() {
		return distributionPointID;
	}

	public void setDistributionPointID(long distributionPointID) {
		this.distributionPointID = distributionPointID;
	}

	public long getDeliveryPointID() {
		return deliveryPointID;
	}

	public void setDeliveryPointID(long deliveryPointID) {
		this.deliveryPointID = deliveryPointID;
	}

	public long getDeliveryDate() {
		return deliveryDate;
	}

	public void setDeliveryDate(long deliveryDate) {
		this.deliveryDate = deliveryDate;
	}

	public PackingNoteDeliveryInfoDTO getNoteDeliveryInfo() {
		return noteDeliveryInfo;
	}

	public void setNoteDeliveryInfo(PackingNoteDeliveryInfoDTO noteDeliveryInfo) {
		this.noteDeliveryInfo = noteDeliveryInfo;
	}
}
