/*
 * Product subtype for OR packs that adds a supplier, treatment type, assembly label layout,
 * sterile value and expiration code. Because it extends Product and also holds a separate Product
 * reference, one object can be a product and point to another product at the same time.
 */
package obvatia.bl.ors;

import obvatia.bl.garment.LabelLayout;
import obvatia.bl.product.Product;
import obvatia.bl.product.Supplier;
import obvatia.bl.product.TreatmentType;

public class ProductORPack extends Product {

	private Supplier supplier;
	private TreatmentType treatmentType;
	private LabelLayout assemlyLabelLayout;
	/**
	 * An int, not a boolean, so values other than 0 and 1 are possible; no mapping is defined
	 * here.
	 */
	private int sterile;
	/**
	 * A Product held by reference, distinct from the Product state this object inherits.
	 */
	private Product product;
	/**
	 * May stay null; nothing in this class sets a default.
	 */
	private ExpirationCode expirationCode;

	public ProductORPack() {
	}

	public ProductORPack(long id) {
		super(id);
	}

	public Supplier getSupplier() {
		return supplier;
	}

	public void setSupplier(Supplier supplier) {
		this.supplier = supplier;
	}

	public TreatmentType getTreatmentType() {
		return treatmentType;
	}

	public void setTreatmentType(TreatmentType treatmentType) {
		this.treatmentType = treatmentType;
	}

	public LabelLayout getAssemlyLabelLayout() {
		return assemlyLabelLayout;
	}

	public void setAssemlyLabelLayout(LabelLayout assemlyLabelLayout) {
		this.assemlyLabelLayout = assemlyLabelLayout;
	}

	public int getSterile() {
		return sterile;
	}

	public void setSterile(int sterile) {
		this.sterile = sterile;
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public ExpirationCode getExpirationCode() {
		return expirationCode;
	}

	public void setExpirationCode(ExpirationCode expirationCode) {
		this.expirationCode = expirationCode;
	}
}
