/*
 * Bean returning three numbers for a processed packing note: its ID, its note number and its
 * consignment note number; it extends no resource, so it has no timestamp.
 */
package obvatia.rest.client.entities;

/**
 * Delivery details of a processed packing note and its consignment note number.
 */
public class ProcessPackingNoteResponse {
	/**
	 * All three are primitive longs, so an unset one reads 0.
	 */
	private long packingNoteID;
	private long noteNumber;
	private long consignmentNoteNumber;

	public long getPackingNoteID() {
		return packingNoteID;
	}

	public void setPackingNoteID(long packingNoteID) {
		this.packingNoteID = packingNoteID;
	}

	public long getNoteNumber() {
		return noteNumber;
	}

	public void setNoteNumber(long noteNumber) {
		this.noteNumber = noteNumber;
	}

	public long getConsignmentNoteNumber() {
		return consignmentNoteNumber;
	}

	public void setConsignmentNoteNumber(long consignmentNoteNumber) {
		this.consignmentNoteNumber = consignmentNoteNumber;
	}
}
