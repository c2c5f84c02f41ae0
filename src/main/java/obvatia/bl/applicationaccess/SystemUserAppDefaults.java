/*
 * A plain per-user defaults record. It holds a default plant department by reference, plus three
 * flags and an int mode. Lombok generates the accessors for those four at compile time. There is
 * no logic, and paMode is stored without any range check.
 */
package obvatia.bl.applicationaccess;

import lombok.Getter;
import lombok.Setter;
import obvatia.bl.PersistentObject;
import obvatia.bl.plant.PlantDepartment;

/**
 * The defaults of a system user in the applications: the plant department.
 */
public class SystemUserAppDefaults extends PersistentObject {

	@Getter @Setter private boolean leftHandOperation;
	@Getter @Setter private boolean piecesNotBundles;
	@Getter @Setter private boolean printParkedSheet;
	/**
	 * Zero unless set. Its codes are not defined in this class.
	 */
	@Getter @Setter private int paMode;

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
