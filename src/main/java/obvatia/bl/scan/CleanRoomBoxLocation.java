/*
 * Links a Container to a Workstation and an int location, together with the product it holds, a
 * packing note and an int quantity. All links are plain references and the quantity is an
 * unchecked int, so counting pieces in or out is left to whoever calls setQuantity.
 */
package obvatia.bl.scan;

import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.delivery.Container;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.product.Product;
import obvatia.bl.PersistentObject;

/** A clean-room container at a location, filled with one product for a packing note. */
public class CleanRoomBoxLocation extends PersistentObject {

	private Container container;
	private Product product;
	private PackingNote packingNote;
	private Workstation workstation;
	/**
	 * A numeric location, unlike the String locations of ActiveStockLocation.
	 */
	private int location;
	/**
	 * Defaults to 0; no range is enforced.
	 */
	private int quantity;

	public CleanRoomBoxLocation() {
		super();
	}

	public CleanRoomBoxLocation(final long id) {
		super(id);
	}

	public Container getContainer() {
		return container;
	}

	public void setContainer(final Container container) {
		this.container = container;
	}
	public Product getProduct() {
		return product;
	}

	public void setProduct(final Product product) {
		this.product = product;
	}
	public PackingNote getPackingNote() {
		return packingNote;
	}

	public void setPackingNote(final PackingNote packingNote) {
		this.packingNote = packingNote;
	}
	public Workstation getWorkstation() {
		return workstation;
	}

	public void setWorkstation(final Workstation workstation) {
		this.workstation = workstation;
	}
	public int getLocation() {
		return location;
	}

	public void setLocation(final int location) {
		this.location = location;
	}
	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(final int quantity) {
		this.quantity = quantity;
	}
}
