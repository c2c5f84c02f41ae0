/*
 * Links a packing note line to a packing note container with a delivered quantity, holding both
 * sides by ID only and exposing them through plain accessors.
 */
package obvatia.bl.delivery;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

public class PackingNoteContainerQty extends PersistentObject implements IPOChild {

	private long packingNoteLineID;
	private char dbFlag;
	private long packingNoteContainerID;
	/**
	 * An int here, while PackingNoteBoxQuantity keeps its quantity as a long; no sign check is
	 * made.
	 */
	private int deliveredQty;

	public PackingNoteContainerQty() {
	}

	public PackingNoteContainerQty(long id) {
		super(id);
	}

	public long getPackingNoteLineID() {
		return packingNoteLineID;
	}

	public void setPackingNoteLineID(long packingNoteLineID) {
		this.packingNoteLineID = packingNoteLineID;
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public long getPackingNoteContainerID() {
		return packingNoteContainerID;
	}

	public void setPackingNoteContainerID(long packingNoteContainerID) {
		this.packingNoteContainerID = packingNoteContainerID;
	}

	public int getDeliveredQty() {
		return deliveredQty;
	}

	public void setDeliveredQty(int deliveredQty) {
		this.deliveredQty = deliveredQty;
	}
}
