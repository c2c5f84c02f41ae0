/*
 * A persisted link between a pick list line and the work order line it serves, with the quantity
 * and the issue quantities.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

/** What a pick list line is picked for (a work order line), with the quantities to issue and issued. */
public class PickListLineOrigin extends PersistentObject {

	private long pickListID;
	private long pickListLineID;
	private long workOrderID;
	private long workOrderLineID;
	/**
	 * PickListGenerator writes the full reserved quantity here, even when the locations found
	 * cover less of it.
	 */
	private long quantity;
	private long qtyIssued;
	private long defaultIssueQty;

	public PickListLineOrigin() {
		super();
	}

	public PickListLineOrigin(final long id) {
		super(id);
	}

	public long getPickListID() {
		return pickListID;
	}

	public void setPickListID(final long pickListID) {
		this.pickListID = pickListID;
	}

	public long getPickListLineID() {
		return pickListLineID;
	}

	public void setPickListLineID(final long pickListLineID) {
		this.pickListLineID = pickListLineID;
	}

	public long getWorkOrderID() {
		return workOrderID;
	}

	public void setWorkOrderID(final long workOrderID) {
		this.workOrderID = workOrderID;
	}

	public long getWorkOrderLineID() {
		return workOrderLineID;
	}

	public void setWorkOrderLineID(final long workOrderLineID) {
		this.workOrderLineID = workOrderLineID;
	}

	public long getQuantity() {
		return quantity;
	}

	public void setQuantity(final long quantity) {
		this.quantity = quantity;
	}

	public long getQtyIssued() {
		return qtyIssued;
	}

	public void setQtyIssued(final long qtyIssued) {
		this.qtyIssued = qtyIssued;
	}

	public long getDefaultIssueQty() {
		return defaultIssueQty;
	}

	public void setDefaultIssueQty(final long defaultIssueQty) {
		this.defaultIssueQty = defaultIssueQty;
	}
}
