/*
 * Holds the terms under which a supplier delivers a product. These are the supplier's own product
 * and size codes, a description and remark, minimum order and box quantities, a transport charge
 * percentage, a purchase price, and flags for uniqueness and activity. Dated prices and volume
 * discounts live in SupplierProductPrice and SupplierProdVolumeDiscountPrice, which point back
 * here. This class holds no list of them.
 */
package obvatia.bl.product;

import obvatia.bl.PersistentObject;

/**
 * A product as a supplier delivers it: its code and size code in the supplier's catalogue, and its ordering terms.
 */
public class SupplierProduct extends PersistentObject {

	private Supplier supplier;
	private String supplierProductCode;
	private String supplierSizeCode;
	private String supplierProductDescription;
	private String remark;
	/**
	 * Both this and boxQuantity default to zero and are not checked against each other here.
	 */
	private int minOrderQty;
	private int boxQuantity;
	/**
	 * Held as an int, so only whole percentages fit, and nothing in this class applies it to
	 * purchasePrice.
	 */
	private int transportchargepercentage;
	/**
	 * Defaults to false, and this class does nothing else with it.
	 */
	private boolean unique;
	private boolean active;
	/**
	 * A single double price, kept apart from the dated prices in SupplierProductPrice. Nothing
	 * here keeps the two in step.
	 */
	private double purchasePrice;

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

	public String getSupplierProductCode() {
		return supplierProductCode;
	}

	public void setSupplierProductCode(String supplierProductCode) {
		this.supplierProductCode = supplierProductCode;
	}

	public String getSupplierSizeCode() {
		return supplierSizeCode;
	}

	public void setSupplierSizeCode(String supplierSizeCode) {
		this.supplierSizeCode = supplierSizeCode;
	}

	public String getSupplierProductDescription() {
		return supplierProductDescription;
	}

	public void setSupplierProductDescription(String supplierProductDescription) {
		this.supplierProductDescription = supplierProductDescription;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public int getMinOrderQty() {
		return minOrderQty;
	}

	public void setMinOrderQty(int minOrderQty) {
		this.minOrderQty = minOrderQty;
	}

	public int getBoxQuantity() {
		return boxQuantity;
	}

	public void setBoxQuantity(int boxQuantity) {
		this.boxQuantity = boxQuantity;
	}

	public int getTransportchargepercentage() {
		return transportchargepercentage;
	}

	public void setTransportchargepercentage(int transportchargepercentage) {
		this.transportchargepercentage = transportchargepercentage;
	}

	public boolean isUnique() {
		return unique;
	}

	public void setUnique(boolean unique) {
		this.unique = unique;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public double getPurchasePrice() {
		return purchasePrice;
	}

	public void setPurchasePrice(double purchasePrice) {
		this.purchasePrice = purchasePrice;
	}
}
