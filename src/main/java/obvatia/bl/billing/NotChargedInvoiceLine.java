/*
 * Records the figures of an invoice line that was not charged: amount, billed quantity and price,
 * plus a no-charge reason code. Its related records are held as raw long IDs, not as objects:
 * invoice header, line type and subtype, product, customer product list, size definition,
 * finishing method and wearer employment. The class only stores these values, so any consistency
 * between them is up to the code that fills it.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;

/**
 * An invoice line that was not charged, and why (its no-charge reason).
 */
public class NotChargedInvoiceLine extends PersistentObject {

	/**
	 * amount, billedQty and price are set independently; nothing here computes amount from the
	 * other two.
	 */
	private double amount;
	private double billedQty;
	/**
	 * These IDs are primitive longs, so an unset link reads as 0 rather than null, and callers
	 * cannot tell a missing link from an ID of 0.
	 */
	private long finishingMethodID;
	private long invoiceHeaderID;
	/**
	 * Typed long like the ID fields around it, though it is not itself named as an ID.
	 */
	private long invoiceLineSubType;
	private long invoiceLineTypeID;
	/**
	 * A plain int code; the setter takes any value unchecked.
	 */
	private int noChargeReasonType;
	private double price;
	private long productLinkID;
	private long productListPerCustomerID;
	private long sizeDefinitionLinkID;
	private long wearerEmploymentLinkID;

	public NotChargedInvoiceLine() {
	}

	public NotChargedInvoiceLine(long id) {
		// Passes the ID to PersistentObject; the no-argument constructor leaves it to that class's
		// default.
		super(id);
	}

	public double getAmount() {
		return amount;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}

	public double getBilledQty() {
		return billedQty;
	}

	public void setBilledQty(double billedQty) {
		this.billedQty = billedQty;
	}

	public long getFinishingMethodID() {
		return finishingMethodID;
	}

	public void setFinishingMethodID(long finishingMethodID) {
		this.finishingMethodID = finishingMethodID;
	}

	public long getInvoiceHeaderID() {
		return invoiceHeaderID;
	}

	public void setInvoiceHeaderID(long invoiceHeaderID) {
		this.invoiceHeaderID = invoiceHeaderID;
	}

	public long getInvoiceLineSubType() {
		return invoiceLineSubType;
	}

	public void setInvoiceLineSubType(long invoiceLineSubType) {
		this.invoiceLineSubType = invoiceLineSubType;
	}

	public long getInvoiceLineTypeID() {
		return invoiceLineTypeID;
	}

	public void setInvoiceLineTypeID(long invoiceLineTypeID) {
		this.invoiceLineTypeID = invoiceLineTypeID;
	}

	public int getNoChargeReasonType() {
		return noChargeReasonType;
	}

	public void setNoChargeReasonType(int noChargeReasonType) {
		this.noChargeReasonType = noChargeReasonType;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public long getProductLinkID() {
		return productLinkID;
	}

	public void setProductLinkID(long productLinkID) {
		this.productLinkID = productLinkID;
	}

	public long getProductListPerCustomerID() {
		return productListPerCustomerID;
	}

	public void setProductListPerCustomerID(long productListPerCustomerID) {
		this.productListPerCustomerID = productListPerCustomerID;
	}

	public long getSizeDefinitionLinkID() {
		return sizeDefinitionLinkID;
	}

	public void setSizeDefinitionLinkID(long sizeDefinitionLinkID) {
		this.sizeDefinitionLinkID = sizeDefinitionLinkID;
	}

	public long getWearerEmploymentLinkID() {
		return wearerEmploymentLinkID;
	}

	public void setWearerEmploymentLinkID(long wearerEmploymentLinkID) {
		this.wearerEmploymentLinkID = wearerEmploymentLinkID;
	}

}
