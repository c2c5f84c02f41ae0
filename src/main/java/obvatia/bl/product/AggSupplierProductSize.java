/*
 * Holds the size-level row under a supplier product: it points by ID to the parent
 * AggSupplierProduct, a product and a size definition, and repeats the ordering and pricing terms
 * levels for that size. It is a plain persistent bean with no checks, so the levels here may
 * differ from those on the parent row.
 */
package obvatia.bl.product;

import obvatia.bl.PersistentObject;

public class AggSupplierProductSize extends PersistentObject {

	/**
	 * The parent row's ID, kept as a raw long and not resolved here.
	 */
	private long aggSupplierProductID;
	private long productID;
	private long sizeDefinitionID;
	/**
	 * Primitive ints, 0 on a fresh object until set.
	 */
	private int orderTermsLevel;
	private int priceTermsLevel;


	public AggSupplierProductSize() {
	}

	public AggSupplierProductSize(long id) {
		super(id);
	}

	public long getAggSupplierProductID() {
		return aggSupplierProductID;
	}

	public void setAggSupplierProductID(long aggSupplierProductID) {
		this.aggSupplierProductID = aggSupplierProductID;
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

	public int getOrderTermsLevel() {
		return orderTermsLevel;
	}

	public void setOrderTermsLevel(int orderTermsLevel) {
		this.orderTermsLevel = orderTermsLevel;
	}

	public int getPriceTermsLevel() {
		return priceTermsLevel;
	}

	public void setPriceTermsLevel(int priceTermsLevel) {
		this.priceTermsLevel = priceTermsLevel;
	}
}
