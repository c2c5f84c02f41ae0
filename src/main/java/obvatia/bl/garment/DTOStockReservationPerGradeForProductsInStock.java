/*
 * A plain row for the products-in-stock list that describes one reservation of a product, size and
 * grade in a location, with its location code already resolved.
 */
package obvatia.bl.garment;

/** Stock of a product, size and grade in a stock room location, for the products in stock list. */
public class DTOStockReservationPerGradeForProductsInStock {

	private long stockReservationPerGradeID;
	private long stockRoomLocationID;
	private String locationCode;
	private long productID;
	private long sizeDefinitionID;
	private long qualityGradeID;
	/**
	 * Quantity and reserved are independent longs. The class keeps no rule between them, so any
	 * available count must be worked out from both by whoever reads them.
	 */
	private long quantity;
	private long reserved;

	public long getStockReservationPerGradeID() {
		return stockReservationPerGradeID;
	}

	public void setStockReservationPerGradeID(final long stockReservationPerGradeID) {
		this.stockReservationPerGradeID = stockReservationPerGradeID;
	}

	public long getStockRoomLocationID() {
		return stockRoomLocationID;
	}

	public void setStockRoomLocationID(final long stockRoomLocationID) {
		this.stockRoomLocationID = stockRoomLocationID;
	}

	public String getLocationCode() {
		return locationCode;
	}

	public void setLocationCode(final String locationCode) {
		this.locationCode = locationCode;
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

	public long getQualityGradeID() {
		return qualityGradeID;
	}

	public void setQualityGradeID(final long qualityGradeID) {
		this.qualityGradeID = qualityGradeID;
	}

	public long getQuantity() {
		return quantity;
	}

	public void setQuantity(final long quantity) {
		this.quantity = quantity;
	}

	public long getReserved() {
		return reserved;
	}

	public void setReserved(final long reserved) {
		this.reserved = reserved;
	}
}
