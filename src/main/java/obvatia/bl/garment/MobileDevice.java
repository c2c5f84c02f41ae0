/*
 * A persisted mobile device with a code, a description and the plant it belongs to, each read and
 * set through plain accessors.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.Plant;

public class MobileDevice extends PersistentObject {

	private Plant plant;

	public MobileDevice() {
		super();
	}

	/**
	 * Refers to an existing row by its ID; the plant, code and description stay null until set.
	 */
	public MobileDevice(final long id) {
		super(id);
	}

	public Plant getPlant() {
		return plant;
	}

	public void setPlant(final Plant plant) {
		this.plant = plant;
	}

	private String code;

	public String getCode() {
		return code;
	}

	public void setCode(final String code) {
		this.code = code;
	}

	private String description;

	public String getDescription() {
		return description;
	}

	public void setDescription(final String description) {
		this.description = description;
	}
}
