/*
 * Holds one Insurance price line of a general price list, keyed by product, size definition and
 * finishing method on top of the inherited price, date and audit fields.
 */
package obvatia.bl.price;

import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

/**
 * A price (Insurance) of a general price list.
 */
public class GeneralInsurancePrice extends GenericPrice {

	private Product product;
	private SizeDefinition sizeDefinition;
	/**
	 * Unlike the emblem and image care prices, insurance is also split by finishing method; the
	 * field is null until set.
	 */
	private FinishingMethod finishingMethod;

	public GeneralInsurancePrice() {
	}

	public GeneralInsurancePrice(long id) {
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

	public FinishingMethod getFinishingMethod() {
		return finishingMethod;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod) {
		this.finishingMethod = finishingMethod;
	}

}
