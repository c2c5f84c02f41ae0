/*
 * Holds the key and value of one PLANTPGSETTINGSBM6 row: BM6Service reads the plant and product
 * group IDs as the key, in that order, and stores oneOffPriceMultiplier.
 */
package obvatia.bl.billing.bm6;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.ProductGroup;

/**
 * The billing method 6 factors of a product group in a plant.
 */
public class PlantPGSettingsBM6 extends PersistentObject {

	private Plant plant;
	private ProductGroup productGroup;
	/**
	 * Null when the row is missing or its value is null; saving null still writes a row.
	 */
	private Double oneOffPriceMultiplier;

	public PlantPGSettingsBM6() {
	}

	public PlantPGSettingsBM6(long id) {
		super(id);
	}

	public Plant getPlant() {
		return plant;
	}

	public void setPlant(Plant plant) {
		this.plant = plant;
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
