/*
 * A persisted purchase order line: product, size and quality grade, the ordered, received and
 * cancelled quantities, a unique item flag, and a back reference to its header.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

public class PurchaseOrderLine extends PersistentObject {

	private Product product;
	private QualityGrade qualityGrade;
	/**
	 * The three quantities are separate ints, with no check that received plus cancelled stays
	 * within ordered.
	 */
	private int quantityCancelled;
	private int quantityOrdered;
	private int quantityReceived;
	private SizeDefinition sizeDefinition;
	/**
	 * Marks a line for unique items rather than for non-unique quantities.
	 */
	private boolean uniqueitem;

	public PurchaseOrderLine() {
		super();
	}

	public PurchaseOrderLine(final long id) {
		super(id);
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(final Product product) {
		this.product = product;
	}

	public QualityGrade getQualityGrade() {
		return qualityGrade;
	}

	public void setQualityGrade(final QualityGrade qualityGrade) {
		this.qualityGrade = qualityGrade;
	}

	public int getQuantityCancelled() {
		return quantityCancelled;
	}

	public void setQuantityCancelled(final int quantityCancelled) {
		this.quantityCancelled = quantityCancelled;
	}

	public int getQuantityOrdered() {
		return quantityOrdered;
	}

	public void setQuantityOrdered(final int quantityOrdered) {
		this.quantityOrdered = quantityOrdered;
	}

	public int getQuantityReceived() {
		return quantityReceived;
	}

	public void setQuantityReceived(final int quantityReceived) {
		this.quantityReceived = quantityReceived;
	}

	public SizeDefinition getSizeDefinition() {
		return sizeDefinition;
	}

	public void setSizeDefinition(final SizeDefinition sizeDefinition) {
		this.sizeDefinition = sizeDefinition;
	}

	public boolean isUniqueitem() {
		return uniqueitem;
	}

	public void setUniqueitem(final boolean uniqueitem) {
		this.uniqueitem = uniqueitem;
	}

	/**
	 * Set separately from the header's list of lines; nothing here adds the line to the header or
	 * the header to the line.
	 */
	private PurchaseOrderHeader purchaseOrderHeader;

	public PurchaseOrderHeader getPurchaseOrderHeader() {
		return purchaseOrderHeader;
	}

	public void setPurchaseOrderHeader(final PurchaseOrderHeader purchaseOrderHeader) {
		this.purchaseOrderHeader = purchaseOrderHeader;
	}
}
