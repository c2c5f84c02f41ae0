/*
 * Bean combining nested product, size definition and finishing method resources with a bundle
 * quantity and an integer type; it extends no resource, so it has no id or timestamp.
 */
package obvatia.rest.client.entities;

/**
 * A product, size and finishing method that can be added to a packing note.
 */
public class PackingNoteProductResponse {
	private ProductResource product;
	private SizeDefinitionResource sizeDefinition;
	private FinishingMethodResource finishingMethod;
	/**
	 * Primitive int, 0 until set.
	 */
	private int bundleQty;
	/**
	 * Plain integer, 0 until set; no values are defined in this class.
	 */
	private int type;

	public ProductResource getProduct() {
		return product;
	}

	public void setProduct(ProductResource product) {
		this.product = product;
	}

	public SizeDefinitionResource getSizeDefinition() {
		return sizeDefinition;
	}

	public void setSizeDefinition(SizeDefinitionResource sizeDefinition) {
		this.sizeDefinition = sizeDefinition;
	}

	public FinishingMethodResource getFinishingMethod() {
		return finishingMethod;
	}

	public void setFinishingMethod(FinishingMethodResource finishingMethod) {
		this.finishingMethod = finishingMethod;
	}

	public int getBundleQty() {
		return bundleQty;
	}

	public void setBundleQty(int bundleQty) {
		this.bundleQty = bundleQty;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
}
