/*
 * Holds extra per-line counts, a new-item quantity and three COG quantities for repair, rewash and
 * ragging, as a persistent child that PackingNoteLine references through its
 * packingNoteLineSpecial field. It has no logic; every count defaults to 0 and accepts any int.
 */
package obvatia.bl.delivery;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

public class PackingNoteLineSpecial extends PersistentObject implements IPOChild {

	/**
	 * This flag is its own and separate from the dbFlag of the line that references it.
	 */
	private char dbFlag;
	private int qtyNewItem;
	private int qtyRepairNeededCOG;
	private int qtyRewashNeededCOG;
	private int qtyRaggingNeededCOG;

	public PackingNoteLineSpecial() {
	}

	public PackingNoteLineSpecial(long id) {
		super(id);
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public int getQtyNewItem() {
		return qtyNewItem;
	}

	public void setQtyNewItem(int qtyNewItem) {
		this.qtyNewItem = qtyNewItem;
	}

	public int getQtyRepairNeededCOG() {
		return qtyRepairNeededCOG;
	}

	public void setQtyRepairNeededCOG(int qtyRepairNeededCOG) {
		this.qtyRepairNeededCOG = qtyRepairNeededCOG;
	}

	public int getQtyRewashNeededCOG() {
		return qtyRewashNeededCOG;
	}

	public void setQtyRewashNeededCOG(int qtyRewashNeededCOG) {
		this.qtyRewashNeededCOG = qtyRewashNeededCOG;
	}

	public int getQtyRaggingNeededCOG() {
		return qtyRaggingNeededCOG;
	}

	public void setQtyRaggingNeededCOG(int qtyRaggingNeededCOG) {
		this.qtyRaggingNeededCOG = qtyRaggingNeededCOG;
	}
}
