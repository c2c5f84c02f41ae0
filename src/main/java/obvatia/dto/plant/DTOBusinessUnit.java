/*
 * Mutable business unit row built on PersistentObject, which receives the ID through the
 * constructor that takes it; the other values are set one by one after construction.
 */
package obvatia.dto.plant;

import obvatia.bl.PersistentObject;

/**
 * A business unit as a login or selection list shows it: code, description and plant.
 */
public class DTOBusinessUnit extends PersistentObject {

	private String code;
	private String description;
	/**
	 * Only the plant's ID is kept, not the plant object; it is zero until set.
	 */
	private long plantID;

	public DTOBusinessUnit() {
	}

	public DTOBusinessUnit(long id) {
		super(id);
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

	public long getPlantID() {
		return plantID;
	}

	public void setPlantID(long plantID) {
		this.plantID = plantID;
	}
}
