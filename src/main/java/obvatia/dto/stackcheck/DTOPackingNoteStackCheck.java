/*
 * Holds one serializable packing note line: the note's ID and number, a product ID, a size
 * definition ID and a quantity, through plain getters and setters.
 */
package obvatia.dto.stackcheck;

/** A packing note line for the stack check. */
public class DTOPackingNoteStackCheck implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * packingNoteID and noteNumber are separate longs, and nothing here ties them together.
	 */
	private long packingNoteID;
	private long noteNumber;
	private long productID;
	private long sizeDefinitionID;
	/**
	 * An int with no check, so a zero or negative quantity is stored as given.
	 */
	private int quantity;

	public long getPackingNoteID() {
		return packingNoteID;
	}

	public void setPackingNoteID(long packingNoteID) {
		this.packingNoteID = packingNoteID;
	}

	public long getNoteNumber() {
		return noteNumber;
	}

	public void setNoteNumber(long noteNumber) {
		this.noteNumber = noteNumber;
	}

	public long getProductID() {
		return productID;
	}

	public void setProductID(long productID) {
		this.productID = productID;
	}

	public long getSizeDefinitionID() {
		return sizeDefinitionID;
	}

	public void setSizeDefinitionID(long sizeDefinitionID) {
		this.sizeDefinitionID = sizeDefinitionID;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}
}
