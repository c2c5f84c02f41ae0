/*
 * Holds a replacement price line of a general price list, keyed by product, size definition and
 * size billing group on top of the inherited GenericPrice fields.
 */
package obvatia.bl.price;

import obvatia.bl.product.Product;
import obvatia.bl.product.SizeBillingGroup;
import obvatia.bl.product.SizeDefinition;

/**
 * A replacement price of a general price list.
 */
public class GeneralReplacementPrice extends GenericPrice {

	private Product product;
	private SizeDefinition sizeDefinition;
	/**
	 * Uses the same three keys as GeneralSalesPrice and CustomerSalesPrice. It is null until set,
	 * and nothing here ties it to the size definition.
	 */
	private SizeBillingGroup sizeBillingGroup;

	public GeneralReplacementPrice() {
	}

	public GeneralReplacementPrice(long id) {
		super(id);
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
