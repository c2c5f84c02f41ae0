/*
 * Adds only a plant to the inherited flag options; everything else comes from FlagOptions.
 */
package obvatia.bl.garment;

import obvatia.bl.plant.Plant;

/** The options of a flag in a dialog for one plant, overriding the flag's default options. */
public class PlantFlagOptions extends FlagOptions {

	private Plant plant;

	public PlantFlagOptions() {
		super();
	}

	public PlantFlagOptions(final long id) {
		super(id);
	}

	public Plant getPlant() {
		return plant;
	}

	public void setPlant(final Plant plant) {
		this.plant = plant;
	}
}
