/*
 * A persisted share of a purchase order line's quantity, keyed by the IDs of the purchase order
 * line and the work order line, with the ordered and received amounts.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

/** The quantity of a purchase order line that is meant for one work order line. */
public class PurchaseOrderLineDetail extends PersistentObject {

	private long purchaseOrderLineID;
	private long workOrderLineID;
	/**
	 * No check keeps quantityReceived at or below quantity; both are zero until set.
	 */
	private long quantity;
	private long quantityReceived;

	public PurchaseOrderLineDetail() {
		super();
	}

	public PurchaseOrderLineDetail(final long id) {
		super(id);
	}

	public long getPurchaseOrderLineID() {
		return purchaseOrderLineID;
	}

	public void setPurchaseOrderLineID(final long purchaseOrderLineID) {
		this.purchaseOrderLineID = purchaseOrderLineID;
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

	public long getQuantityReceived() {
		return quantityReceived;
	}

	public void setQuantityReceived(final long quantityReceived) {
		this.quantityReceived = quantityReceived;
	}
}
