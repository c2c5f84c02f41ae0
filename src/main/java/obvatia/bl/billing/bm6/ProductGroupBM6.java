/*
 * Maps the PRODUCTGROUPBM6 row of a product group, which BM6Service keys by the group's ID; a
 * product without its own multiplier can take this one.
 */
package obvatia.bl.billing.bm6;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.ProductGroup;

/**
 * The billing method 6 factors of a product group.
 */
public class ProductGroupBM6 extends PersistentObject {

	/**
	 * Must be set before a load or save, because BM6Service reads its ID.
	 */
	private ProductGroup productGroup;
	private Double oneOffPriceMultiplier;

	public ProductGroupBM6() {
	}

	public ProductGroupBM6(long id) {
		super(id);
	}

	public ProductGroup getProductGroup() {
		return productGroup;
	}

	public void setProductGroup(ProductGroup productGroup) {
		this.productGroup = productGroup;
	}

	public Double getOneOffPriceMultiplier() {
		return oneOffPriceMultiplier;
	}

	public void setOneOffPriceMultiplier(Double oneOffPriceMultiplier) {
		this.oneOffPriceMultiplier = oneOffPriceMultiplier;
	}

}
