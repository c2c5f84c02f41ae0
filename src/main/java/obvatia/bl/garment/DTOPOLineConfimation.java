/*
 * A plain holder for one confirmation of a purchase order line: the line, product and size IDs,
 * the quantity confirmed, and who recorded it and when.
 */
package obvatia.bl.garment;

import java.sql.Timestamp;

/** A confirmation of a purchase order line: quantity and date confirmed, and by whom. */
public class DTOPOLineConfimation {

	private long purchaseOrderLineID;
	private long productID;
	private long sizeDefinitionID;
	/**
	 * A long, unlike the int quantities used elsewhere in check-in; nothing here rejects negative
	 * values.
	 */
	private long quantityConfirmed;
	/**
	 * The date the confirmation gives. It is kept apart from transactionTimestamp, which marks
	 * when the confirmation was recorded.
	 */
	private Timestamp confirmedDate;
	private Timestamp transactionTimestamp;
	/**
	 * The recording user as a raw ID, not as an object.
	 */
	private long systemUserID;

	public long getPurchaseOrderLineID() {
		return purchaseOrderLineID;
	}

	public void setPurchaseOrderLineID(final long purchaseOrderLineID) {
		this.purchaseOrderLineID = purchaseOrderLineID;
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

	public long getQuantityConfirmed() {
		return quantityConfirmed;
	}

	public void setQuantityConfirmed(final long quantityConfirmed) {
		this.quantityConfirmed = quantityConfirmed;
	}

	public Timestamp getConfirmedDate() {
		return confirmedDate;
	}

	public void setConfirmedDate(final Timestamp confirmedDate) {
		this.confirmedDate = confirmedDate;
	}

	public Timestamp getTransactionTimestamp() {
		return transactionTimestamp;
	}

	public void setTransactionTimestamp(final Timestamp transactionTimestamp) {
		this.transactionTimestamp = transactionTimestamp;
	}

	public long getSystemUserID() {
		return systemUserID;
	}

	public void setSystemUserID(final long systemUserID) {
		this.systemUserID = systemUserID;
	}
}
