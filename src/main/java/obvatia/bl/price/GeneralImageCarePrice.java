/*
 * Holds one ImageCare price line of a general price list: the inherited price fields plus the
 * product and size definition it applies to, both starting null.
 */
package obvatia.bl.price;

import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

/**
 * A price (ImageCare) of a general price list.
 */
public class GeneralImageCarePrice extends GenericPrice {

	private Product product;
	private SizeDefinition sizeDefinition;

	public GeneralImageCarePrice() {
	}

	public GeneralImageCarePrice(long id) {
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

}
