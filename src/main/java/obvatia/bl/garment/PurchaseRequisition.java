/*
 * A persisted requisition that holds the stock room, product, size, supplier and purchase order
 * header by ID, together with the quantity, price, status and the date needed.
 */
package obvatia.bl.garment;

import java.util.Date;
import obvatia.bl.PersistentObject;

/** A requisition to purchase a product size from a supplier for a stock room. */
public class PurchaseRequisition extends PersistentObject {

	private long stockRoomID;
	private long productID;
	private long sizeDefinitionID;
	private long supplierID;
	/**
	 * Zero until set; kept as a long ID rather than as a PurchaseOrderHeader reference.
	 */
	private long purchaseOrderHeaderID;
	private long quantity;
	private double price;
	private int status;
	/**
	 * A mutable java.util.Date that the getter and setter pass through as the same object, without
	 * copying.
	 */
	private Date neededDate;

	public PurchaseRequisition() {
		super();
	}

	public PurchaseRequisition(final long id) {
		super(id);
	}

	public long getStockRoomID() {
		return stockRoomID;
	}

	public void setStockRoomID(final long stockRoomID) {
		this.stockRoomID = stockRoomID;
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

	public long getSupplierID() {
		return supplierID;
	}

	public void setSupplierID(final long supplierID) {
		this.supplierID = supplierID;
	}

	public long getPurchaseOrderHeaderID() {
		return purchaseOrderHeaderID;
	}

	public void setPurchaseOrderHeaderID(final long purchaseOrderHeaderID) {
		this.purchaseOrderHeaderID = purchaseOrderHeaderID;
	}

	public long getQuantity() {
		return quantity;
	}

	public void setQuantity(final long quantity) {
		this.quantity = quantity;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(final double price) {
		this.price = price;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(final int status) {
		this.status = status;
	}

	public Date getNeededDate() {
		return neededDate;
	}

	public void setNeededDate(final Date neededDate) {
		this.neededDate = neededDate;
	}
}
