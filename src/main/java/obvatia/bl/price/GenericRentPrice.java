/*
 * Base for rent prices. It adds to the inherited price fields the customer product list, product,
 * size, size billing group and finishing method that a line applies to. It also holds the rent
 * terms: changes per week, maximum inventory, type of rent, invoice frequency number and
 * coefficient. GeneralRentPrice extends it without change. No setter checks a range or links one
 * field to another.
 */
package obvatia.bl.price;

import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeBillingGroup;
import obvatia.bl.product.SizeDefinition;

/**
 * A rent price of a product of a customer product list.
 */
public class GenericRentPrice extends GenericPrice {

	/**
	 * Null until set, so a line can exist without a customer product list.
	 */
	private ProductListPerCustomer productListPerCustomer;
	private Product product;
	private SizeDefinition sizeDefinition;
	private SizeBillingGroup sizeBillingGroup;
	/**
	 * These ints default to 0 until set, so an unset count reads as zero rather than absent.
	 */
	private int changesPerWeek;
	private int maxInventory;
	private int typeOfRent;
	private int invoiceFrequencyNumber;
	/**
	 * A double stored as given that defaults to 0.0; nothing in this class applies it to the
	 * price.
	 */
	private double coefficient;
	private FinishingMethod finishingMethod;

	public GenericRentPrice() {
	}

	public GenericRentPrice(long id) {
		super(id);
	}

	public ProductListPerCustomer getProductListPerCustomer() {
		return productListPerCustomer;
	}

	public void setProductListPerCustomer(ProductListPerCustomer productListPerCustomer) {
		this.productListPerCustomer = productListPerCustomer;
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

	public int getChangesPerWeek() {
		return changesPerWeek;
	}

	public void setChangesPerWeek(int changesPerWeek) {
		this.changesPerWeek = changesPerWeek;
	}

	public int getMaxInventory() {
		return maxInventory;
	}

	public void setMaxInventory(int maxInventory) {
		this.maxInventory = maxInventory;
	}

	public int getTypeOfRent() {
		return typeOfRent;
	}

	public void setTypeOfRent(int typeOfRent) {
		this.typeOfRent = typeOfRent;
	}

	public int getInvoiceFrequencyNumber() {
		return invoiceFrequencyNumber;
	}

	public void setInvoiceFrequencyNumber(int invoiceFrequencyNumber) {
		this.invoiceFrequencyNumber = invoiceFrequencyNumber;
	}

	public double getCoefficient() {
		return coefficient;
	}

	public void setCoefficient(double coefficient) {
		this.coefficient = coefficient;
	}

	public FinishingMethod getFinishingMethod() {
		return finishingMethod;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod) {
		this.finishingMethod = finishingMethod;
	}

}
