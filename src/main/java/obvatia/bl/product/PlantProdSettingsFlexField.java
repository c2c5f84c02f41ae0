/*
 * Persistent record tying a product to a plant. Only the plant and the product are held here; no
 * field value is stored in this class.
 */
package obvatia.bl.product;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.Plant;

/**
 * A flexible field value of a product's settings in one plant.
 */
public class PlantProdSettingsFlexField extends PersistentObject {

	/**
	 * Both references are null until set.
	 */
	private Plant plant;
	private Product product;

	public PlantProdSettingsFlexField() {
	}

	public PlantProdSettingsFlexField(long id) {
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
}
