/*
 * A persistent back-order record that holds only an int quantity besides its ID.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

public class BackOrderWOLE extends PersistentObject {

	private int quantity;

	public BackOrderWOLE() {
		super();
	}

	public BackOrderWOLE(final long id) {
		super(id);
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(final int quantity) {
		this.quantity = quantity;
	}
}
