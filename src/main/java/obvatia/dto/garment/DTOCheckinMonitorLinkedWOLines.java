package obvatia.dto.garment;

/** A work order line that received stock of a purchase order line is reserved for. */
public class DTOCheckinMonitorLinkedWOLines {

	private long workOrderLineID;
	private long workOrderNumber;
	private int quantityReserved;

	public long getWorkOrderLineID() {
		return workOrderLineID;
	}

	public void setWorkOrderLineID(final long workOrderLineID) {
		this.workOrderLineID = workOrderLineID;
	}

	public long getWorkOrderNumber() {
		return workOrderNumber;
	}

	public void setWorkOrderNumber(final long workOrderNumber) {
		this.workOrderNumber = workOrderNumber;
	}

	public int getQuantityReserved() {
		return quantityReserved;
	}

	public void setQuantityReserved(final int quantityReserved) {
		this.quantityReserved = quantityReserved;
	}
}
