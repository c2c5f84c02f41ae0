/*
 * Carries a multi-read scan batch as six flat numeric IDs. The setters fill the IDs, and
 * convertToMultiReadScanBatch then builds the batch entity with a reference object for every
 * positive ID.
 */
package obvatia.dto.uhfconcentrator;

import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.ors.Cart;
import obvatia.bl.ors.UniqueORPack;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.scan.MultiReadScanBatch;

/** A multi-read scan batch as the UHF concentrator sends it: the IDs of its references (0 or less: none). */
public class MultiReadScanBatchDTO {

	private long id;
	private long businessUnitID;
	private long cartID;
	private long packingNoteID;
	private long uniqueORPackID;
	private long workstationID;

	public long getId() {
		return id;
	}

	public void setId(final long id) {
		this.id = id;
	}

	public long getBusinessUnitID() {
		return businessUnitID;
	}

	public void setBusinessUnitID(final long businessUnitID) {
		this.businessUnitID = businessUnitID;
	}

	public long getCartID() {
		return cartID;
	}

	public void setCartID(final long cartID) {
		this.cartID = cartID;
	}

	public long getPackingNoteID() {
		return packingNoteID;
	}

	public void setPackingNoteID(final long packingNoteID) {
		this.packingNoteID = packingNoteID;
	}

	public long getUniqueORPackID() {
		return uniqueORPackID;
	}

	public void setUniqueORPackID(final long uniqueORPackID) {
		this.uniqueORPackID = uniqueORPackID;
	}

	public long getWorkstationID() {
		return workstationID;
	}

	public void setWorkstationID(final long workstationID) {
		this.workstationID = workstationID;
	}

	/** The batch with the DTO's ID (-1 when it has none, i.e. a new one) and references. */
	public MultiReadScanBatch convertToMultiReadScanBatch() {
		// For example, id 0 and id -5 both give a batch with ID -1, while id 42 is kept as 42.
		MultiReadScanBatch batch = new MultiReadScanBatch(id > 0 ? id : -1);
		// Each reference follows the same rule: businessUnitID 7 gives new BusinessUnit(7), while
		// 0 or any negative value leaves the business unit null. The next four lines apply this
		// rule to the cart, packing note, unique OR pack and workstation IDs.
		batch.setBusinessUnit(businessUnitID > 0 ? new BusinessUnit(businessUnitID) : null);
		batch.setCart(cartID > 0 ? new Cart(cartID) : null);
		batch.setPackingNote(packingNoteID > 0 ? new PackingNote(packingNoteID) : null);
		batch.setUniqueORPack(uniqueORPackID > 0 ? new UniqueORPack(uniqueORPackID) : null);
		batch.setWorkstation(workstationID > 0 ? new Workstation(workstationID) : null);
		return batch;
	}
}
