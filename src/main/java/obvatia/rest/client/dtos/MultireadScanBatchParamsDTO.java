/*
 * Plain bean with three long IDs, one each for a packing note, a uniqueORPackID and a cart.
 */
package obvatia.rest.client.dtos;

/**
 * The packing note, OR pack or cart that a multi-read scan batch is made for.
 */
public class MultireadScanBatchParamsDTO {
	/**
	 * Any ID left unset reads 0, and nothing here enforces that exactly one of the three is given.
	 */
	private long packingNoteID;
	private long uniqueORPackID;
	private long cartID;

	public long getPackingNoteID() {
		return packingNoteID;
	}

	public void setPackingNoteID(long packingNoteID) {
		this.packingNoteID = packingNoteID;
	}

	public long getUniqueORPackID() {
		return uniqueORPackID;
	}

	public void setUniqueORPackID(long uniqueORPackID) {
		this.uniqueORPackID = uniqueORPackID;
	}

	public long getCartID() {
		return cartID;
	}

	public void setCartID(long cartID) {
		this.cartID = cartID;
	}
}
