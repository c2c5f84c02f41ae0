/*
 * Holds a packing note ID, a product ID and code, a quantity and a reduce quantity, each through a
 * plain accessor.
 */
package obvatia.dto.delivery;

/** A product of a packing note with the quantity to be reduced by the linen smoothener. */
public class DTOLinenSmoothenerQuantities implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	private long packingNoteID;
	private long productID;
	private String productCode;
	/**
	 * quantity and reduceQuantity are ints stored as given. The class does not subtract one from
	 * the other, and it does not keep reduceQuantity within quantity, so a pair such as 10 and 12
	 * is accepted like any other.
	 */
	private int quantity;
	private int reduceQuantity;

	public long getPackingNoteID() {
		return packingNoteID;
	}

	public void setPackingNoteID(long packingNoteID) {
		this.packingNoteID = packingNoteID;
	}

	public long getProductID() {
		return productID;
	}

	public void setProductID(long productID) {
		this.productID = productID;
	}

	public String getProductCode() {
		return productCode;
	}

	public void setProductCode(String productCode) {
		this.productCode = productCode;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public int getReduceQuantity() {
		return reduceQuantity;
	}

	public void setReduceQuantity(int reduceQuantity) {
		this.reduceQuantity = reduceQuantity;
	}
}
