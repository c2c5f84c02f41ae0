/*
 * Extends a finishing method with the product it belongs to and a sequence number that it exposes
 * through IPOSequence. The product link is a full Product reference.
 */
package obvatia.bl.product;

import obvatia.bl.IPOSequence;

/**
 * A finishing method in which a product is delivered (its ID is the finishing method's ID), in its sequence.
 */
public class ProductFinishingMethod extends FinishingMethod implements IPOSequence {

	private Product product;
	/**
	 * A short, so sequence values are limited to the range from -32768 to 32767.
	 */
	private short sequenceNumber;

	public ProductFinishingMethod() {
	}

	public ProductFinishingMethod(long id) {
		super(id);
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public short getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(short sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}
}
