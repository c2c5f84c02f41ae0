/*
 * Holds a weight discount of a general discount list, adding a weighing category and a soil flag
 * to the inherited discount fields.
 */
package obvatia.bl.price;

import obvatia.bl.product.WeighingCategory;

/**
 * A weight discount of a general discount list.
 */
public class GeneralWeightDiscount extends GenericDiscount {

	private WeighingCategory weighingCategory;
	/**
	 * A primitive flag that reads false until setSoil is called.
	 */
	private boolean soil;

	public GeneralWeightDiscount() {
	}

	public GeneralWeightDiscount(long id) {
		super(id);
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
