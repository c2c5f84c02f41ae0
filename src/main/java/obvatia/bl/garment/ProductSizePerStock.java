/*
 * The per-size counterpart of ProductPerStock: a stock definition and a size, with the stock on
 * hand and its limits. It is a plain value holder, not a PersistentObject.
 */
package obvatia.bl.garment;

/** A size of a product defined in a stock room, with its stock. */
public class ProductSizePerStock {

	/**
	 * Identifies the stock definition row that this size belongs to.
	 */
	private long stockDefinitionPerItemID;
	private long sizeDefinitionID;
	private String sizeCode;
	/**
	 * The quantities are plain longs with no range checks, and all are zero until set.
	 */
	private long quantityInStock;
	private long minimumStock;
	private long maximumStock;

	public long getStockDefinitionPerItemID() {
		return stockDefinitionPerItemID;
	}

	public void setStockDefinitionPerItemID(final long stockDefinitionPerItemID) {
		this.stockDefinitionPerItemID = stockDefinitionPerItemID;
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

	public long getQuantityInStock() {
		return quantityInStock;
	}

	public void setQuantityInStock(final long quantityInStock) {
		this.quantityInStock = quantityInStock;
	}

	public long getMinimumStock() {
		return minimumStock;
	}

	public void setMinimumStock(final long minimumStock) {
		this.minimumStock = minimumStock;
	}

	public long getMaximumStock() {
		return maximumStock;
	}

	public void setMaximumStock(final long maximumStock) {
		this.maximumStock = maximumStock;
	}
}
