/*
 * Holds the key and value of one PLANTPRODSETTINGSBM6 row, keyed by plant ID and then product ID.
 */
package obvatia.bl.billing.bm6;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.Product;

/**
 * The billing method 6 factors of a product in a plant.
 */
public class PlantProdSettingsBM6 extends PersistentObject {

	/**
	 * Plant and product must both be set before BM6Service loads or saves, since it reads their
	 * IDs.
	 */
	private Plant plant;
	private Product product;
	private Double oneOffPriceMultiplier;

	public PlantProdSettingsBM6() {
	}

	public PlantProdSettingsBM6(long id) {
		super(id);
	}

	public Plant getPlant() {
		return plant;
	}

	public void setPlant(Plant plant) {
		this.plant = plant;
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public Double getOneOffPriceMultiplier() {
		return oneOffPriceMultiplier;
	}

	public void setOneOffPriceMultiplier(Double oneOffPriceMultiplier) {
		this.oneOffPriceMultiplier = oneOffPriceMultiplier;
	}

}
