package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.PlantDepartmentMachine;

/**
 * Extra settings of a workstation: the plant department machine it runs.
 */
public class WorkstationExtraInfo extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private PlantDepartmentMachine plantDepartmentMachine;

	public WorkstationExtraInfo() {
	}

	public WorkstationExtraInfo(long id) {
		super(id);
	}

	public PlantDepartmentMachine getPlantDepartmentMachine() {
		return plantDepartmentMachine;
	}

	public void setPlantDepartmentMachine(PlantDepartmentMachine plantDepartmentMachine) {
		this.plantDepartmentMachine = plantDepartmentMachine;
	}
}
