/*
 * Price row that extends GenericPrice with the customer, product, size definition and integer
 * price component it applies to.
 */
package obvatia.bl.price;

import obvatia.bl.customer.Customer;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

/**
 * A price (BgProtection) agreed with a customer.
 */
public class CustomerBgProtectionPrice extends GenericPrice {

	private Customer customer;
	/**
	 * Set separately from customer: setCustomer leaves this ID unchanged and setCustomerID leaves
	 * the object unchanged, unlike CustomerReplacementPrice, so a caller changing the customer
	 * must update both.
	 */
	private long customerID;
	private Product product;
	private SizeDefinition sizeDefinition;
	/**
	 * Defaults to 0 on a new instance.
	 */
	private int priceComponent;

	public CustomerBgProtectionPrice() {
	}

	public CustomerBgProtectionPrice(long id) {
		super(id);
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public long getCustomerID() {
		return customerID;
	}

	public void setCustomerID(long customerID) {
		this.customerID = customerID;
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public SizeDefinition getSizeDefinition() {
		return sizeDefinition;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition) {
		this.sizeDefinition = sizeDefinition;
	}

	public int getPriceComponent() {
		return priceComponent;
	}

	public void setPriceComponent(int priceComponent) {
		this.priceComponent = priceComponent;
	}

}
