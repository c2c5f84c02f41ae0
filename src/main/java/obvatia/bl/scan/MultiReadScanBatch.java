package obvatia.bl.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.ors.Cart;
import obvatia.bl.ors.UniqueORPack;
import obvatia.bl.plant.BusinessUnit;

public class MultiReadScanBatch extends PersistentObject {

	private BusinessUnit businessUnit;
	private Cart cart;
	private PackingNote packingNote;
	private UniqueORPack uniqueORPack;
	private Workstation workstation;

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
}
