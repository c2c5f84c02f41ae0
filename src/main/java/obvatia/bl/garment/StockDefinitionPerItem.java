/*
 * Defines one product size as a stock item of a stock room, optionally for a customer and as
 * customer owned. It also holds the item's default supplier and its maximum quantities for new and
 * used items. StockRoomService finds these by stock room, product, size, ownership and customer,
 * and builds new ones holding only ID references before handing them to its persistence layer.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.Supplier;

public class StockDefinitionPerItem extends PersistentObject {

	/**
	 * Left null by StockRoomService when the customer ID is zero or less.
	 */
	private Customer customer;
	private boolean customerOwned;
	/**
	 * StockRoomService sets this from an explicit supplier ID, or otherwise has putDefaultSupplier
	 * fill it before the definition is created.
	 */
	private Supplier defaultSupplier;
	/**
	 * Both maxima are primitive ints, so an unset maximum reads as 0.
	 */
	private int maxQtyNew;
	private int maxQtyUsed;
	private Product product;
	private SizeDefinition sizeDefinition;
	private StockRoom stockRoom;

	public StockDefinitionPerItem() {
		super();
	}

	public StockDefinitionPerItem(final long id) {
		super(id);
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(final Customer customer) {
		this.customer = customer;
	}

	public boolean isCustomerOwned() {
		return customerOwned;
	}

	public void setCustomerOwned(final boolean customerOwned) {
		this.customerOwned = customerOwned;
	}

	public Supplier getDefaultSupplier() {
		return defaultSupplier;
	}

	public void setDefaultSupplier(final Supplier defaultSupplier) {
		this.defaultSupplier = defaultSupplier;
	}

	public int getMaxQtyNew() {
		return maxQtyNew;
	}

	public void setMaxQtyNew(final int maxQtyNew) {
		this.maxQtyNew = maxQtyNew;
	}

	public int getMaxQtyUsed() {
		return maxQtyUsed;
	}

	public void setMaxQtyUsed(final int maxQtyUsed) {
		this.maxQtyUsed = maxQtyUsed;
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(final Product product) {
		this.product = product;
	}

	public SizeDefinition getSizeDefinition() {
		return sizeDefinition;
	}

	public void setSizeDefinition(final SizeDefinition sizeDefinition) {
		this.sizeDefinition = sizeDefinition;
	}

	public StockRoom getStockRoom() {
		return stockRoom;
	}

	public void setStockRoom(final StockRoom stockRoom) {
		this.stockRoom = stockRoom;
	}
}
