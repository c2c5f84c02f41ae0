/*
 * Links one stock room to one supplier by their numeric IDs. It also keeps the supplier's code and
 * name as plain strings and marks whether the link is the default.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

/** A supplier of a stock room. */
public class StockRoomSupplier extends PersistentObject {

	/**
	 * Raw IDs rather than object references, so neither the stock room nor the supplier is loaded
	 * with this row. Both are 0 until set.
	 */
	private long stockRoomID;
	private long supplierID;
	/**
	 * Code and name are stored apart from supplierID, so changing the ID does not refresh them.
	 */
	private String supplierCode;
	private String supplierName;
	/**
	 * Nothing in this class limits a stock room to one default supplier.
	 */
	private boolean defaultSupplier;

	public StockRoomSupplier() {
		super();
	}

	public StockRoomSupplier(final long id) {
		super(id);
	}

	public long getStockRoomID() {
		return stockRoomID;
	}

	public void setStockRoomID(final long stockRoomID) {
		this.stockRoomID = stockRoomID;
	}

	public long getSupplierID() {
		return supplierID;
	}

	public void setSupplierID(final long supplierID) {
		this.supplierID = supplierID;
	}

	public String getSupplierCode() {
		return supplierCode;
	}

	public void setSupplierCode(final String supplierCode) {
		this.supplierCode = supplierCode;
	}

	public String getSupplierName() {
		return supplierName;
	}

	public void setSupplierName(final String supplierName) {
		this.supplierName = supplierName;
	}

	public boolean isDefaultSupplier() {
		return defaultSupplier;
	}

	public void setDefaultSupplier(final boolean defaultSupplier) {
		this.defaultSupplier = defaultSupplier;
	}
}
