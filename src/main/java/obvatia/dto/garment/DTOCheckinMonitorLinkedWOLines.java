/*
 * Links one work order line, by both ID and number, to a reserved quantity, with plain accessors
 * and no checks.
 */
package obvatia.dto.garment;

/** A work order line linked to a purchase order line, with the quantity of its checked-in stock to reserve for it. */
public class DTOCheckinMonitorLinkedWOLines {

	private long workOrderLineID;
	private long workOrderNumber;
	/**
	 * An int with no range check, so zero or negative reservations are stored as given.
	 */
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
