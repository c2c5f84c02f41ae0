/*
 * A ContainersPerStop row tied to one packing note, kept as a child record whose database flag
 * starts as 'X' for each new instance.
 */
package obvatia.bl.delivery;

import obvatia.bl.IPOChild;
import obvatia.bl.delivery.ContainersPerStop;

public class ContainersPerPNStop extends ContainersPerStop implements IPOChild {

	private PackingNote packingNote;

	public ContainersPerPNStop() {
	}

	public ContainersPerPNStop(long id) {
		super(id);
	}

	public PackingNote getPackingNote() {
		return packingNote;
	}

	public void setPackingNote(PackingNote packingNote) {
		this.packingNote = packingNote;
	}

	private char dbFlag = 'X';

	@Override
	public char getDbFlag() {
		return dbFlag;
	}

	@Override
	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}
}
