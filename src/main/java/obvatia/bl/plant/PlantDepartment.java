/*
 * Persistent described department of a plant, with a code, a default flag, a back-reference to its
 * plant and a dbFlag that starts at 'X'.
 */
package obvatia.bl.plant;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObjectDesc;

/**
 * A department of a plant.
 */
public class PlantDepartment extends PersistentObjectDesc implements IPOChild {

	private char dbFlag = 'X';
	/**
	 * setPlant stores only this side of the link; it does not add the department to
	 * Plant.getAllPlantDepartments.
	 */
	private Plant plant;
	private String code;
	private boolean defaultPlantDepartment;

	public PlantDepartment() {
	}

	public PlantDepartment(long id) {
		super(id);
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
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

	public boolean isDefaultPlantDepartment() {
		return defaultPlantDepartment;
	}

	public void setDefaultPlantDepartment(boolean defaultPlantDepartment) {
		this.defaultPlantDepartment = defaultPlantDepartment;
	}
}
