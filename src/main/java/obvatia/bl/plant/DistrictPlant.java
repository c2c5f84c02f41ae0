/*
 * Holds one plant reference, declared after the constructors and null until setPlant is called.
 */
package obvatia.bl.plant;

import obvatia.bl.PersistentObject;

public class DistrictPlant extends PersistentObject {

	public DistrictPlant() {
	}

	public DistrictPlant(long id) {
		super(id);
	}

	private Plant plant;

	public Plant getPlant() {
		return plant;
	}

	public void setPlant(Plant plant) {
		this.plant = plant;
	}
}
