/*
 * Pairs a quantity with a reject reason as a persistent object. Nothing here links it to a line or
 * a note, and the quantity is not checked.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.RejectReason;

public class PackingNoteLineNonConf extends PersistentObject {

	private int quantity;
	private RejectReason rejectReason;

	public PackingNoteLineNonConf() {
	}

	public PackingNoteLineNonConf(long id) {
		super(id);
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public RejectReason getRejectReason() {
		return rejectReason;
	}

	public void setRejectReason(RejectReason rejectReason) {
		this.rejectReason = rejectReason;
	}
}
