/*
 * A child row (IPOChild) naming a plant department, with the plant code and name kept as strings
 * beside the department reference and the dbFlag that IPOChild requires.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.plant.PlantDepartment;

/**
 * A plant department for which a general user instruction does not apply.
 */
public class GeneralUserInstructionExclPlantDep extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	/**
	 * Starts as 'X', as in DwhSettingsPerTable; the overrides below only store and return it.
	 */
	private char dbFlag = 'X';

	private PlantDepartment plantDepartment;
	/**
	 * Plant code and name are fields of their own, not read from plantDepartment, so they can
	 * differ from it when one is changed alone.
	 */
	private String plantCode;
	private String plantName;

	public GeneralUserInstructionExclPlantDep() {
	}

	public GeneralUserInstructionExclPlantDep(long id) {
		super(id);
	}

	public PlantDepartment getPlantDepartment() {
		return plantDepartment;
	}

	public void setPlantDepartment(PlantDepartment plantDepartment) {
		this.plantDepartment = plantDepartment;
	}

	public String getPlantCode() {
		return plantCode;
	}

	public void setPlantCode(String plantCode) {
		this.plantCode = plantCode;
	}

	public String getPlantName() {
		return plantName;
	}

	public void setPlantName(String plantName) {
		this.plantName = plantName;
	}

	@Override
	public char getDbFlag() {
		return dbFlag;
	}

	@Override
	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}
}
