/*
 * A persisted purchase order header: its lines, customer, supplier, stock room and status, its
 * numbers, type and remark. The list of lines starts empty rather than null, and getOrdertype
 * returns the type under a second name.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.Status;
import obvatia.bl.product.Supplier;

public class PurchaseOrderHeader extends PersistentObject {

	/**
	 * The getter returns this list itself, so changes made through it change the header's lines;
	 * the setter replaces it without copying.
	 */
	private java.util.List<PurchaseOrderLine> allPurchaseOrderLines = new java.util.ArrayList<>();
	private Customer customer;
	private long exportBatchnumber;
	private int purchaseOrderNumber;
	/**
	 * Read by both getPurchaseorderType and getOrdertype.
	 */
	private int purchaseorderType;
	private String remark;
	private Status status;
	private StockRoom stockRoom;
	private Supplier supplier;

	public PurchaseOrderHeader() {
		super();
	}

	public PurchaseOrderHeader(final long id) {
		super(id);
	}

	public java.util.List<PurchaseOrderLine> getAllPurchaseOrderLines() {
		return allPurchaseOrderLines;
	}

	public void setAllPurchaseOrderLines(final java.util.List<PurchaseOrderLine> allPurchaseOrderLines) {
		this.allPurchaseOrderLines = allPurchaseOrderLines;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(final Customer customer) {
		this.customer = customer;
	}

	public long getExportBatchnumber() {
		return exportBatchnumber;
	}

	public void setExportBatchnumber(final long exportBatchnumber) {
		this.exportBatchnumber = exportBatchnumber;
	}

	public int getPurchaseOrderNumber() {
		return purchaseOrderNumber;
	}

	public void setPurchaseOrderNumber(final int purchaseOrderNumber) {
		this.purchaseOrderNumber = purchaseOrderNumber;
	}

	public int getPurchaseorderType() {
		return purchaseorderType;
	}

	public void setPurchaseorderType(final int purchaseorderType) {
		this.purchaseorderType = purchaseorderType;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(final String remark) {
		this.remark = remark;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(final Status status) {
		this.status = status;
	}

	public StockRoom getStockRoom() {
		return stockRoom;
	}

	public void setStockRoom(final StockRoom stockRoom) {
		this.stockRoom = stockRoom;
	}

	public Supplier getSupplier() {
		return supplier;
	}

	public void setSupplier(final Supplier supplier) {
		this.supplier = supplier;
	}

	/** The order type (purchaseorderType), as the scanning code reads it. */
	public int getOrdertype() {
		return purchaseorderType;
	}
}
