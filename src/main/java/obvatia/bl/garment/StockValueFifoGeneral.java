/*
 * Non-persistent row holding the stocked quantity and value of one product size in one stock room,
 * keyed by ids plus their readable codes. Ids and codes are set separately, so nothing stops
 * productID and productCode, or sizeDefinitionID and sizeCode, from describing different records.
 */
package obvatia.bl.garment;

/** The stock value of a product size in a stock room: quantity and value in stock. */
public class StockValueFifoGeneral {

	private long stockRoomID;
	private long productID;
	private String productCode;
	private long sizeDefinitionID;
	private String sizeCode;
	/**
	 * A plain long, so an unset row reads 0 rather than null, and a missing customer cannot be
	 * told apart from an id of 0.
	 */
	private long customerID;
	private long quantity;
	private double value;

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

	public long getCustomerID() {
		return customerID;
	}

	public void setCustomerID(final long customerID) {
		this.customerID = customerID;
	}

	public long getQuantity() {
		return quantity;
	}

	public void setQuantity(final long quantity) {
		this.quantity = quantity;
	}

	public double getValue() {
		return value;
	}

	public void setValue(final double value) {
		this.value = value;
	}
}
