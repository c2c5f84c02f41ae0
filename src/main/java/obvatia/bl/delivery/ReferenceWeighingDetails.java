/*
 * Carries one line of a reference weighing: the owning ReferenceWeighing, the product and size
 * definition, and the weight of one piece. It is a persistent bean with getters and setters only.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

/** The piece weight of a product in a reference weighing (table REFERENCEWEIGHINGDETAILS). */
public class ReferenceWeighingDetails extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Link back to the weighing this line belongs to.
	 */
	private ReferenceWeighing referenceWeighing;
	private Product product;
	private SizeDefinition sizeDefinition;
	/**
	 * Weight of a single piece for this product and size. As a primitive double, an unset value
	 * reads as 0.0 rather than null.
	 */
	private double pieceWeight;

	public ReferenceWeighingDetails() {
	}

	public ReferenceWeighingDetails(long id) {
		super(id);
	}

	public ReferenceWeighing getReferenceWeighing() {
		return referenceWeighing;
	}

	public void setReferenceWeighing(ReferenceWeighing referenceWeighing) {
		this.referenceWeighing = referenceWeighing;
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public SizeDefinition getSizeDefinition() {
		return sizeDefinition;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition) {
		this.sizeDefinition = sizeDefinition;
	}

	public double getPieceWeight() {
		return pieceWeight;
	}

	public void setPieceWeight(double pieceWeight) {
		this.pieceWeight = pieceWeight;
	}
}
