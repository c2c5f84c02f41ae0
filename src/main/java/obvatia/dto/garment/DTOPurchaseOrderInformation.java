/*
 * One purchase order that a location's stock came from: the header ID, the order number, the
 * supplier's delivery note number and the quantity from it.
 */
package obvatia.dto.garment;

/** A purchase order that stock in a location was received from. */
public class DTOPurchaseOrderInformation {

	private long purchaseOrderHeaderID;
	/**
	 * The order number is an int here, while DTOCheckinMonitor keeps it as a long, so copying from
	 * there needs a cast.
	 */
	private int purchaseOrderNumber;
	private String supplierDelNoteNumber;
	private int quantity;

	public long getPurchaseOrderHeaderID() {
		return purchaseOrderHeaderID;
	}

	public void setPurchaseOrderHeaderID(final long purchaseOrderHeaderID) {
		this.purchaseOrderHeaderID = purchaseOrderHeaderID;
	}

	public int getPurchaseOrderNumber() {
		return purchaseOrderNumber;
	}

	public void setPurchaseOrderNumber(final int purchaseOrderNumber) {
		this.purchaseOrderNumber = purchaseOrderNumber;
	}

	public String getSupplierDelNoteNumber() {
		return supplierDelNoteNumber;
	}

	public void setSupplierDelNoteNumber(final String supplierDelNoteNumber) {
		this.supplierDelNoteNumber = supplierDelNoteNumber;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(final int quantity) {
		this.quantity = quantity;
	}
}
