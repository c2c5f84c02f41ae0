/*
 * A product's stock figures for one stock definition: the IDs, product code and description, the
 * owning customer, laundry ownership, the quantity in stock, and the minimum and maximum levels,
 * all in plain fields.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

/** A product defined in a stock room, with its stock. */
public class ProductPerStock extends PersistentObject {

	/**
	 * The STOCKDEFINITIONPERITEM row these figures belong to; MoveStockProcess.moveStock changes
	 * that row's customer link and ownership.
	 */
	private long stockDefinitionPerItemID;
	private long productID;
	private String productCode;
	private String productDescription;
	private long customerID;
	/**
	 * Held apart from customerID; the two are set independently, and nothing here keeps them
	 * consistent.
	 */
	private boolean laundryOwned;
	/**
	 * No check keeps this between minimumStock and maximumStock, or keeps the minimum below the
	 * maximum.
	 */
	private long quantityInStock;
	private long minimumStock;
	private long maximumStock;

	public ProductPerStock() {
		super();
	}

	public ProductPerStock(final long id) {
		super(id);
	}

	public long getStockDefinitionPerItemID() {
		return stockDefinitionPerItemID;
	}

	public void setStockDefinitionPerItemID(final long stockDefinitionPerItemID) {
		this.stockDefinitionPerItemID = stockDefinitionPerItemID;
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

	public String getProductDescription() {
		return productDescription;
	}

	public void setProductDescription(final String productDescription) {
		this.productDescription = productDescription;
	}

	public long getCustomerID() {
		return customerID;
	}

	public void setCustomerID(final long customerID) {
		this.customerID = customerID;
	}

	public boolean isLaundryOwned() {
		return laundryOwned;
	}

	public void setLaundryOwned(final boolean laundryOwned) {
		this.laundryOwned = laundryOwned;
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
