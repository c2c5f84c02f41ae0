/*
 * Maps one supplier product, held only by its ID, to a Product reference and a SizeDefinition
 * reference. The references are null and the ID is 0 until set.
 */
package obvatia.bl.product;

import obvatia.bl.PersistentObject;

/**
 * The product and size of the laundry that a supplier product stands for.
 */
public class ProductSizePerSupProduct extends PersistentObject {

	private Product product;
	private SizeDefinition sizeDefinition;
	/**
	 * A raw ID, while the product and size are object references, so loading the supplier product
	 * is left to the caller.
	 */
	private long supplierProductID;

	public ProductSizePerSupProduct() {
	}

	public ProductSizePerSupProduct(long id) {
		super(id);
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

	public long getSupplierProductID() {
		return supplierProductID;
	}

	public void setSupplierProductID(long supplierProductID) {
		this.supplierProductID = supplierProductID;
	}
}
