/*
 * Holds one persistent box record: the packing note and container it belongs to and its box
 * number, all set and read through plain accessors that do no checking.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;

/** A numbered box of a packing note, packed in a container (table PACKINGNOTEBOX). */
public class PackingNoteBox extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private PackingNote packingNote;
	private Container container;
	/**
	 * Starts at 0 until set; no range or uniqueness among a note's boxes is enforced here.
	 */
	private int boxNumber;

	public PackingNoteBox() {
	}

	public PackingNoteBox(long id) {
		super(id);
	}

	public PackingNote getPackingNote() {
		return packingNote;
	}

	public void setPackingNote(PackingNote packingNote) {
		this.packingNote = packingNote;
	}

	public Container getContainer() {
		return container;
	}

	public void setContainer(Container container) {
		this.container = container;
	}

	public int getBoxNumber() {
		return boxNumber;
	}

	public void setBoxNumber(int boxNumber) {
		this.boxNumber = boxNumber;
	}
}
