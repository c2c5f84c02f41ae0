/*
 * Mutable check-in row for one purchase order line under its header. It names the product and size
 * by both ID and code, gives the quality grade, and carries three int quantities plus a flag for
 * unique items. Fields are independent and no relation among ordered, received and cancelled is
 * enforced, so any remainder must be computed by the reader.
 */
package obvatia.dto.garment;

/** A purchase order line to check in: ordered, received and cancelled quantities of a product size. */
public class DTOPurchaseOrderLine {

	private long purchaseOrderLineID;
	private long purchaseOrderHeaderID;
	private long productID;
	/**
	 * Product and size are each held as both an ID and a code, and nothing keeps each pair
	 * consistent.
	 */
	private String productCode;
	private long sizeDefinitionID;
	private String sizeCode;
	private long qualityGradeID;
	/**
	 * Quantities here are ints, unlike the long quantities of DTOCheckinMonitor for the same kind
	 * of line.
	 */
	private int quantityOrdered;
	private int quantityReceived;
	private int quantityCancelled;
	/**
	 * A plain flag that defaults to false; nothing here ties it to the quantities.
	 */
	private boolean uniqueItem;

	public long getPurchaseOrderLineID() {
		return purchaseOrderLineID;
	}

	public void setPurchaseOrderLineID(final long purchaseOrderLineID) {
		this.purchaseOrderLineID = purchaseOrderLineID;
	}

	public long getPurchaseOrderHeaderID() {
		return purchaseOrderHeaderID;
	}

	public void setPurchaseOrderHeaderID(final long purchaseOrderHeaderID) {
		this.purchaseOrderHeaderID = purchaseOrderHeaderID;
	}

	public long getProductID() {
		return productID;
	}

	public void setProductID(final long productID) {
		this.productID = productID;
	}

	public String getProductCode() {
		return productCode;
	}

	public void setProductCode(final String productCode) {
		this.productCode = productCode;
	}

	public long getSizeDefinitionID() {
		return sizeDefinitionID;
	}

	public void setSizeDefinitionID(final long sizeDefinitionID) {
		this.sizeDefinitionID = sizeDefinitionID;
	}

	public String getSizeCode() {
		return sizeCode;
	}

	public void setSizeCode(final String sizeCode) {
		this.sizeCode = sizeCode;
	}

	public long getQualityGradeID() {
		return qualityGradeID;
	}

	public void setQualityGradeID(final long qualityGradeID) {
		this.qualityGradeID = qualityGradeID;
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

	public int getQuantityCancelled() {
		return quantityCancelled;
	}

	public void setQuantityCancelled(final int quantityCancelled) {
		this.quantityCancelled = quantityCancelled;
	}

	public boolean isUniqueItem() {
		return uniqueItem;
	}

	public void setUniqueItem(final boolean uniqueItem) {
		this.uniqueItem = uniqueItem;
	}
}
