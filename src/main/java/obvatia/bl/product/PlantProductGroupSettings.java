/*
 * Persistent record tying a plant to a product group; the class holds only the two references.
 */
package obvatia.bl.product;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.Plant;

public class PlantProductGroupSettings extends PersistentObject {

	public PlantProductGroupSettings() {
	}

	public PlantProductGroupSettings(long id) {
		super(id);
	}

	/**
	 * Declared after the constructors; both references are null until set.
	 */
	private Plant plant;
	private ProductGroup productGroup;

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
}
