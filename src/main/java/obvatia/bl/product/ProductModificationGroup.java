/*
 * Adds to ModificationGroup the owning product as a bare ID and a short sequence number, both 0
 * until set.
 */
package obvatia.bl.product;


/**
 * A modification group as it is linked to a product, in its sequence.
 */
public class ProductModificationGroup extends ModificationGroup {

	/**
	 * A raw ID rather than a Product reference, unlike the product field of
	 * ProductFinishingMethod.
	 */
	private long productID;
	private short sequenceNumber;

	public ProductModificationGroup() {
	}

	public ProductModificationGroup(long id) {
		super(id);
	}

	public long getProductID() {
		return productID;
	}

	public void setProductID(long productID) {
		this.productID = productID;
	}

	public short getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(short sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}
}
