/*
 * Price row extending GenericPrice with the customer, product, size definition and size billing
 * group it applies to; setting the customer ID also rebuilds the customer object.
 */
package obvatia.bl.price;

import obvatia.bl.customer.Customer;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeBillingGroup;
import obvatia.bl.product.SizeDefinition;

/**
 * A replacement price agreed with a customer.
 */
public class CustomerReplacementPrice extends GenericPrice {

	private Customer customer;
	private long customerID;
	private Product product;
	private SizeDefinition sizeDefinition;
	private SizeBillingGroup sizeBillingGroup;

	public CustomerReplacementPrice() {
	}

	public CustomerReplacementPrice(long id) {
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

	/** The customer by its ID (the anniversary price update sets it so; the persistence writes the customer). */
	public void setCustomerID(long customerID) {
		this.customerID = customerID;
		// Replaces any Customer set before: setCustomer(c) then setCustomerID(5) leaves a new
		// Customer(5) and drops c. In the other order, setCustomerID(5) then setCustomer(c) keeps
		// c and leaves customerID at 5, since setCustomer does not touch the ID.
		this.customer = new Customer(customerID);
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

	public SizeBillingGroup getSizeBillingGroup() {
		return sizeBillingGroup;
	}

	public void setSizeBillingGroup(SizeBillingGroup sizeBillingGroup) {
		this.sizeBillingGroup = sizeBillingGroup;
	}

}
