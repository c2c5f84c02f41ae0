/*
 * Persistent described storage location of a plant, with a code, a uniqueID string and an active
 * flag. Its plant department is held only as a numeric ID, while the plant itself is held as an
 * object.
 */
package obvatia.bl.plant;

import obvatia.bl.PersistentObjectDesc;

/**
 * A location of the flexible storage of a plant.
 */
public class FlexibleStorageLocation extends PersistentObjectDesc {

	private Plant plant;
	private String code;
	private String uniqueID;
	private long plantDepartmentID;
	/**
	 * False on a new instance, so a location built with new is inactive until setActive(true) is
	 * called.
	 */
	private boolean active;

	public FlexibleStorageLocation() {
	}

	public FlexibleStorageLocation(long id) {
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

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public String getUniqueID() {
		return uniqueID;
	}

	public void setUniqueID(String uniqueID) {
		this.uniqueID = uniqueID;
	}

	public long getPlantDepartmentID() {
		return plantDepartmentID;
	}

	public void setPlantDepartmentID(long plantDepartmentID) {
		this.plantDepartmentID = plantDepartmentID;
	}
}
