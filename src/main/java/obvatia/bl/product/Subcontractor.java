/*
 * Holds a subcontractor's code, name and active flag, and ties it to a plant by numeric ID instead
 * of by object reference.
 */
package obvatia.bl.product;

import obvatia.bl.PersistentObject;

public class Subcontractor extends PersistentObject {

	private String code;
	private String name;
	/**
	 * Zero until setPlantID is called, and nothing here checks the ID.
	 */
	private long plantID;
	private boolean active;


	public Subcontractor() {
	}

	public Subcontractor(long id) {
		super(id);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getPlantID() {
		return plantID;
	}

	public void setPlantID(long plantID) {
		this.plantID = plantID;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}
}
