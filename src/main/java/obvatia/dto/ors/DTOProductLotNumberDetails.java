/*
 * Holds one movement of a lot number: the size by ID and code, when it took place, how many
 * pieces, and a reference string. It is serializable with a fixed serialVersionUID and plain
 * accessors. The product and the lot number are not fields of this class.
 */
package obvatia.dto.ors;

/**
 * Data of the order picking (OR pack) dialogs: one reception (in stock) or use (in an OR pack) of a product lot number.
 */
public class DTOProductLotNumberDetails implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	private long sizeDefinitionID;
	private String sizeCode;
	private java.sql.Timestamp timestamp;
	private long quantity;
	/**
	 * Free text; this class gives it no format and no check.
	 */
	private String reference;

	public long getSizeDefinitionID() {
		return sizeDefinitionID;
	}

	public void setSizeDefinitionID(final long sizeDefinitionID) {
		this.sizeDefinitionID = sizeDefinitionID;
	}

	public String getSizeCode() {
		return sizeCode;
	}

	public void setSizeCode(final String sizeCode) {
		this.sizeCode = sizeCode;
	}

	public java.sql.Timestamp getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(final java.sql.Timestamp timestamp) {
		this.timestamp = timestamp;
	}

	public long getQuantity() {
		return quantity;
	}

	public void setQuantity(final long quantity) {
		this.quantity = quantity;
	}

	public String getReference() {
		return reference;
	}

	public void setReference(final String reference) {
		this.reference = reference;
	}

}
