/*
 * Carries the IDs of a product, a size definition and a finishing method, all starting at 0 and
 * set through setters; equality is the one inherited from Object, so two holders with the same IDs
 * compare as different.
 */
package obvatia.dto;

/** A product, size and finishing method. */
public class ProductSizeFMDTO implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	private long productID;
	private long sizeDefinitionID;
	private long finishingMethodID;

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

	public long getFinishingMethodID() {
		return finishingMethodID;
	}

	public void setFinishingMethodID(long finishingMethodID) {
		this.finishingMethodID = finishingMethodID;
	}
}
