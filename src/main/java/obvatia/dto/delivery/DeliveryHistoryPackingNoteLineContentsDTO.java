/*
 * Serializable row linking a delivery history record to a packing note line and a product, with a
 * quantity. All four fields are longs, so an unset instance reads as zeros.
 */
package obvatia.dto.delivery;

/** A delivery history line of a pack content product of a packing note, with the quantity to correct it by. */
public class DeliveryHistoryPackingNoteLineContentsDTO implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	private long deliveryHistoryID;
	private long packingNoteLineID;
	private long productID;
	/**
	 * Held as a long with no sign or range check, so a negative correction passes through
	 * unchanged.
	 */
	private long quantity;

	public long getDeliveryHistoryID() {
		return deliveryHistoryID;
	}

	public void setDeliveryHistoryID(long deliveryHistoryID) {
		this.deliveryHistoryID = deliveryHistoryID;
	}

	public long getPackingNoteLineID() {
		return packingNoteLineID;
	}

	public void setPackingNoteLineID(long packingNoteLineID) {
		this.packingNoteLineID = packingNoteLineID;
	}

	public long getProductID() {
		return productID;
	}

	public void setProductID(long productID) {
		this.productID = productID;
	}

	public long getQuantity() {
		return quantity;
	}

	public void setQuantity(long quantity) {
		this.quantity = quantity;
	}
}
