package obvatia.bl.plant;

import obvatia.bl.PersistentObject;

/**
 * A machine placed in a plant department.
 */
public class PlantDepartmentMachine extends PersistentObject {

	private PlantDepartment plantDepartment;
	private boolean enableBagRegistration;

	public PlantDepartmentMachine() {
	}

	public PlantDepartmentMachine(long id) {
		super(id);
	}

	public PlantDepartment getPlantDepartment() {
		return plantDepartment;
	}

	public void setPlantDepartment(PlantDepartment plantDepartment) {
		this.plantDepartment = plantDepartment;
	}

	public boolean isEnableBagRegistration() {
		return enableBagRegistration;
	}

	public void setEnableBagRegistration(boolean enableBagRegistration) {
		this.enableBagRegistration = enableBagRegistration;
	}
}
