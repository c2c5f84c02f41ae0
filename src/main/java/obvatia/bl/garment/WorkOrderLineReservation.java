/*
 * Persistent reservation of stock for a work order line, tied to a StockReservationPerGrade, with
 * a long quantity, a long sequence number and an int stock type.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

public class WorkOrderLineReservation extends PersistentObject {

	/**
	 * This is a long here, while WorkOrderLineEmblemReservation uses an int for its quantity.
	 */
	private long quantity;
	private long sequenceNumber;
	private StockReservationPerGrade stockReservationPerGrade;
	private int stocktype;
	/**
	 * The line is kept as a raw long ID, not as a WorkOrderLine object, so nothing here loads or
	 * checks the line.
	 */
	private long workOrderLineID;

	public WorkOrderLineReservation() {
		super();
	}

	public WorkOrderLineReservation(final long id) {
		super(id);
	}

	public long getQuantity() {
		return quantity;
	}

	public void setQuantity(final long quantity) {
		this.quantity = quantity;
	}

	public long getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(final long sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	public StockReservationPerGrade getStockReservationPerGrade() {
		return stockReservationPerGrade;
	}

	public void setStockReservationPerGrade(final StockReservationPerGrade stockReservationPerGrade) {
		this.stockReservationPerGrade = stockReservationPerGrade;
	}

	public int getStocktype() {
		return stocktype;
	}

	public void setStocktype(final int stocktype) {
		this.stocktype = stocktype;
	}

	public long getWorkOrderLineID() {
		return workOrderLineID;
	}

	public void setWorkOrderLineID(final long workOrderLineID) {
		this.workOrderLineID = workOrderLineID;
	}
}
