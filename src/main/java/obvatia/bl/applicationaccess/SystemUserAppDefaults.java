package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.PlantDepartment;

/**
 * The defaults of a system user in the applications: the plant department.
 */
public class SystemUserAppDefaults extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private PlantDepartment defaultPlantDepartment;

	public SystemUserAppDefaults() {
	}

	public SystemUserAppDefaults(long id) {
		super(id);
	}

	public PlantDepartment getDefaultPlantDepartment() {
		return defaultPlantDepartment;
	}

	public void setDefaultPlantDepartment(PlantDepartment defaultPlantDepartment) {
		this.defaultPlantDepartment = defaultPlantDepartment;
	}
}
