/*
 * A plain holder of three IDs, not persisted itself, that names a product in a given size and
 * quality grade.
 */
package obvatia.bl.garment;

/** A product, size and quality grade. */
public class ProductSizeQuality {

	private long productID;
	private long sizeDefinitionID;
	/**
	 * Zero until set, like the other two IDs.
	 */
	private long qualityGradeID;

	public long getProductID() {
		return productID;
	}

	public void setProductID(final long productID) {
		this.productID = productID;
	}

	public long getSizeDefinitionID() {
		return sizeDefinitionID;
	}

	public void setSizeDefinitionID(final long sizeDefinitionID) {
		this.sizeDefinitionID = sizeDefinitionID;
	}

	public long getQualityGradeID() {
		return qualityGradeID;
	}

	public void setQualityGradeID(final long qualityGradeID) {
		this.qualityGradeID = qualityGradeID;
	}
}
