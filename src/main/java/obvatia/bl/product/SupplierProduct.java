package obvatia.bl.product;

import obvatia.bl.PersistentObject;

/**
 * A product as a supplier delivers it.
 */
public class SupplierProduct extends PersistentObject {

	private Supplier supplier;
	private Product product;

	public SupplierProduct() {
	}

	public SupplierProduct(long id) {
		super(id);
	}

	public Supplier getSupplier() {
		return supplier;
	}

	public void setSupplier(Supplier supplier) {
		this.supplier = supplier;
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}
}
