/*
 * Pairs a cart with a unique item, and its setUniqueItem also copies the item's ID onto this
 * record.
 */
package obvatia.bl.ors;

import obvatia.bl.PersistentObject;
import obvatia.bl.scan.UniqueItem;

public class UniqueORPackCart extends PersistentObject {

	private Cart cart;
	private UniqueItem uniqueItem;

	public UniqueORPackCart() {
	}

	public UniqueORPackCart(long id) {
		super(id);
	}

	public Cart getCart() {
		return cart;
	}

	public void setCart(Cart cart) {
		this.cart = cart;
	}

	public UniqueItem getUniqueItem() {
		return uniqueItem;
	}

	/** The row is keyed by its unique item (UNIQUEITEM_ID), so that is its ID too. */
	public void setUniqueItem(UniqueItem uniqueItem) {
		this.uniqueItem = uniqueItem;
		// A null item clears the reference but keeps whatever ID was set before.
		if (uniqueItem != null) {
			setID(uniqueItem.getID());
		}
	}
}
