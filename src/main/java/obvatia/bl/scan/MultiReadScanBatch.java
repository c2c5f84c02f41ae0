/*
 * Persistent header of a multi-read scan batch, linking the business unit, workstation, cart,
 * packing note and unique OR pack it was scanned for, plus a subatch number. Batch lines in
 * MultiReadScanBatchContents point back to it.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.ors.Cart;
import obvatia.bl.ors.UniqueORPack;
import obvatia.bl.plant.BusinessUnit;

public class MultiReadScanBatch extends PersistentObject {

	/** What a multiread procedure run does with the batch's ID codes (the procedure's operation parameter). */
	public enum MultiReadOperationTypeEnum {
		VALIDATE_ONLY(1), PROCESS_ONLY(2), VALIDATE_AND_PROCESS(3);

		/**
		 * Values are fixed in the constructor rather than taken from ordinal(), so reordering the
		 * constants never changes them: PROCESS_ONLY keeps type 2 even though its ordinal is 1.
		 */
		public final int type;

		MultiReadOperationTypeEnum(int type) {
			this.type = type;
		}
	}

	private BusinessUnit businessUnit;
	private Cart cart;
	private PackingNote packingNote;
	private UniqueORPack uniqueORPack;
	private Workstation workstation;
	/**
	 * Plain int that defaults to 0 until set; the name subatch is used as it stands, with
	 * getSubatch and setSubatch matching it.
	 */
	private int subatch;

	public MultiReadScanBatch() {
		super();
	}

	public MultiReadScanBatch(final long id) {
		super(id);
	}

	public BusinessUnit getBusinessUnit() {
		return businessUnit;
	}

	public void setBusinessUnit(final BusinessUnit businessUnit) {
		this.businessUnit = businessUnit;
	}

	public Cart getCart() {
		return cart;
	}

	public void setCart(final Cart cart) {
		this.cart = cart;
	}

	public PackingNote getPackingNote() {
		return packingNote;
	}

	public void setPackingNote(final PackingNote packingNote) {
		this.packingNote = packingNote;
	}

	public UniqueORPack getUniqueORPack() {
		return uniqueORPack;
	}

	public void setUniqueORPack(final UniqueORPack uniqueORPack) {
		this.uniqueORPack = uniqueORPack;
	}

	public Workstation getWorkstation() {
		return workstation;
	}

	public void setWorkstation(final Workstation workstation) {
		this.workstation = workstation;
	}

	public int getSubatch() {
		return subatch;
	}

	public void setSubatch(int subatch) {
		this.subatch = subatch;
	}
}
