package obvatia.bl.plant;

import obvatia.bl.PersistentObject;

/**
 * A department of a plant.
 */
public class PlantDepartment extends PersistentObject {

	private Plant plant;
	private String code;
	private String description;
	private boolean defaultPlantDepartment;

	public PlantDepartment() {
	}

	public PlantDepartment(long id) {
		super(id);
	}

	public Plant getPlant() {
		return plant;
	}

	public void setPlant(Plant plant) {
		this.plant = plant;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isDefaultPlantDepartment() {
		return defaultPlantDepartment;
	}

	public void setDefaultPlantDepartment(boolean defaultPlantDepartment) {
		this.defaultPlantDepartment = defaultPlantDepartment;
	}
}
