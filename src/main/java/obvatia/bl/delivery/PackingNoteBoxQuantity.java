/*
 * Records how much of one packing note line went into one packing note box, linking the two as
 * objects and holding the delivered amount as a long.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;

/** The quantity of a packing note line packed in a box (table PACKINGNOTEBOXQUANTITY). */
public class PackingNoteBoxQuantity extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private PackingNoteBox packingNoteBox;
	private PackingNoteLine packingNoteLine;
	/**
	 * Taken as given by the setter, so zero or negative values are stored unchanged; the line's
	 * own amounts are not compared with it here.
	 */
	private long deliveredQuantity;

	public PackingNoteBoxQuantity() {
	}

	public PackingNoteBoxQuantity(long id) {
		super(id);
	}

	public PackingNoteBox getPackingNoteBox() {
		return packingNoteBox;
	}

	public void setPackingNoteBox(PackingNoteBox packingNoteBox) {
		this.packingNoteBox = packingNoteBox;
	}

	public PackingNoteLine getPackingNoteLine() {
		return packingNoteLine;
	}

	public void setPackingNoteLine(PackingNoteLine packingNoteLine) {
		this.packingNoteLine = packingNoteLine;
	}

	public long getDeliveredQuantity() {
		return deliveredQuantity;
	}

	public void setDeliveredQuantity(long deliveredQuantity) {
		this.deliveredQuantity = deliveredQuantity;
	}
}
