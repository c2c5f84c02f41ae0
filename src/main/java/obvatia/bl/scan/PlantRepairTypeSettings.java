package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

public class PlantRepairTypeSettings extends PersistentObject {



	public PlantRepairTypeSettings() {
		super();
	}

	public PlantRepairTypeSettings(final long id) {
		super(id);
	}


	private RepairType repairType;

	public RepairType getRepairType() {
		return repairType;
	}

	public void setRepairType(final RepairType repairType) {
		this.repairType = repairType;
	}
}
