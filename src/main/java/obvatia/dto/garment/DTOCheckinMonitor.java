/*
 * Mutable check-in row for one purchase order line, keyed by its ID and order number, naming the
 * product and size and carrying three quantities. All quantities are longs set independently, and
 * no rule such as received not exceeding ordered is checked here.
 */
package obvatia.dto.garment;

/** A purchase order line to check in: ordered, received and in stock. */
public class DTOCheckinMonitor {

	/**
	 * The line ID and the order number are both stored and neither is derived from the other, so a
	 * producer must fill both.
	 */
	private long purchaseOrderLineID;
	private long purchaseOrderNumber;
	private long productID;
	private long sizeDefinitionID;
	private long quantityOrdered;
	private long quantityReceived;
	private long quantityInStock;

	public long getPurchaseOrderLineID() {
		return purchaseOrderLineID;
	}

	public void setPurchaseOrderLineID(final long purchaseOrderLineID) {
		this.purchaseOrderLineID = purchaseOrderLineID;
	}

	public long getPurchaseOrderNumber() {
		return purchaseOrderNumber;
	}

	public void setPurchaseOrderNumber(final long purchaseOrderNumber) {
		this.purchaseOrderNumber = purchaseOrderNumber;
	}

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

	public long getQuantityOrdered() {
		return quantityOrdered;
	}

	public void setQuantityOrdered(final long quantityOrdered) {
		this.quantityOrdered = quantityOrdered;
	}

	public long getQuantityReceived() {
		return quantityReceived;
	}

	public void setQuantityReceived(final long quantityReceived) {
		this.quantityReceived = quantityReceived;
	}

	public long getQuantityInStock() {
		return quantityInStock;
	}

	public void setQuantityInStock(final long quantityInStock) {
		this.quantityInStock = quantityInStock;
	}
}
