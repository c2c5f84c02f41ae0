/*
 * Persistent link from a plant department, held by numeric ID, to a FinishingMethod object, with a
 * dbFlag character.
 */
package obvatia.bl.plant;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.FinishingMethod;

public class PlantDepartmentFinMethod extends PersistentObject {

	private long plantDepartmentID;
	private FinishingMethod finishingMethod;
	/**
	 * Not initialised, so it starts at the char zero value rather than 'X', and the class does not
	 * declare IPOChild.
	 */
	private char dbFlag;


	public PlantDepartmentFinMethod() {
	}

	public PlantDepartmentFinMethod(long id) {
		super(id);
	}

	public long getPlantDepartmentID() {
		return plantDepartmentID;
	}

	public void setPlantDepartmentID(long plantDepartmentID) {
		this.plantDepartmentID = plantDepartmentID;
	}

	public FinishingMethod getFinishingMethod() {
		return finishingMethod;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod) {
		this.finishingMethod = finishingMethod;
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}
}
