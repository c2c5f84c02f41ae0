/*
 * Holds one BgProtection price line of a general price list: the inherited price fields plus a
 * product, a size definition and a price component number.
 */
package obvatia.bl.price;

import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

/**
 * A price (BgProtection) of a general price list.
 */
public class GeneralBgProtectionPrice extends GenericPrice {

	private Product product;
	private SizeDefinition sizeDefinition;
	/**
	 * An int that defaults to 0 until set; this class does not interpret its values.
	 */
	private int priceComponent;

	public GeneralBgProtectionPrice() {
	}

	public GeneralBgProtectionPrice(long id) {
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

	public int getPriceComponent() {
		return priceComponent;
	}

	public void setPriceComponent(int priceComponent) {
		this.priceComponent = priceComponent;
	}

}
