/*
 * Links a plant to a turnover group as a persistent object; both references are plain getter and
 * setter pairs with no checks.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.Plant;

/**
 * A turnover group used by a plant.
 */
public class PlantTurnoverGroup extends PersistentObject {

	private Plant plant;
	private TurnoverGroup turnoverGroup;

	public PlantTurnoverGroup() {
	}

	public PlantTurnoverGroup(long id) {
		super(id);
	}

	public Plant getPlant() {
		return plant;
	}

	public void setPlant(Plant plant) {
		this.plant = plant;
	}

	public TurnoverGroup getTurnoverGroup() {
		return turnoverGroup;
	}

	public void setTurnoverGroup(TurnoverGroup turnoverGroup) {
		this.turnoverGroup = turnoverGroup;
	}

}
