/*
 * Holds a unique item's ID and primary ID together with the ID of the packing note it is linked
 * to. It is a mutable bean whose long fields are 0 until set.
 */
package obvatia.dto.scan;


public class DTOUniqueItemForUndoOutScan {
	private long uniqueItemID;
	private String primaryID;
	private long packingNoteID;


	public long getUniqueItemID() {
		return uniqueItemID;
	}

	public void setUniqueItemID(long uniqueItemID) {
		this.uniqueItemID = uniqueItemID;
	}

	public String getPrimaryID() {
		return primaryID;
	}

	public void setPrimaryID(String primaryID) {
		this.primaryID = primaryID;
	}

	public long getPackingNoteID() {
		return packingNoteID;
	}

	public void setPackingNoteID(long packingNoteID) {
		this.packingNoteID = packingNoteID;
	}
}
