/*
 * Keeps the link between a stock room location, a product, an optional customer and a stock type
 * as bare IDs and flags rather than object references, with plain getters and setters and no
 * checks.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

/** The standard stock room location of a product (and stock type) in a stock room. */
public class StandardLocationPerProduct extends PersistentObject {

	/**
	 * A single char that defaults to the zero character until it is set.
	 */
	private char dbFlag;
	private long stockRoomLocationID;
	private long productID;
	/**
	 * A bare long that is 0 when unset; nothing here requires a customer.
	 */
	private long customerID;
	private boolean customerOwned;
	/**
	 * An int code that StockRoomService.getStandardLocationPerProductStockType shows as N for 1, U
	 * for 2, D for 3 and as an empty string for any other value.
	 */
	private int stockType;

	public StandardLocationPerProduct() {
		super();
	}

	public StandardLocationPerProduct(final long id) {
		super(id);
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(final char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public long getStockRoomLocationID() {
		return stockRoomLocationID;
	}

	public void setStockRoomLocationID(final long stockRoomLocationID) {
		this.stockRoomLocationID = stockRoomLocationID;
	}

	public long getProductID() {
		return productID;
	}

	public void setProductID(final long productID) {
		this.productID = productID;
	}

	public long getCustomerID() {
		return customerID;
	}

	public void setCustomerID(final long customerID) {
		this.customerID = customerID;
	}

	public boolean isCustomerOwned() {
		return customerOwned;
	}

	public void setCustomerOwned(final boolean customerOwned) {
		this.customerOwned = customerOwned;
	}

	public int getStockType() {
		return stockType;
	}

	public void setStockType(final int stockType) {
		this.stockType = stockType;
	}
}
