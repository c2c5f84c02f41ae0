/*
 * Holds a Weight price line of a general price list, keyed by product, size definition, weighing
 * category and a soil flag. These keys match the extra fields of GeneralWeightDiscount.
 */
package obvatia.bl.price;

import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.WeighingCategory;

/**
 * A price (Weight) of a general price list.
 */
public class GeneralWeightPrice extends GenericPrice {

	private Product product;
	private SizeDefinition sizeDefinition;
	private WeighingCategory weighingCategory;
	/**
	 * A primitive flag, so it reads false until setSoil is called and is never absent the way the
	 * object keys can be null.
	 */
	private boolean soil;

	public GeneralWeightPrice() {
	}

	public GeneralWeightPrice(long id) {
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

	public WeighingCategory getWeighingCategory() {
		return weighingCategory;
	}

	public void setWeighingCategory(WeighingCategory weighingCategory) {
		this.weighingCategory = weighingCategory;
	}

	public boolean isSoil() {
		return soil;
	}

	public void setSoil(boolean soil) {
		this.soil = soil;
	}

}
