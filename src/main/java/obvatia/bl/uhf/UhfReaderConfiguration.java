package obvatia.bl.uhf;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.plant.Plant;

/**
 * Persistent reader configuration that links an attached workstation, a description and a plant;
 * each stays null until set.
 */
public class UhfReaderConfiguration extends PersistentObject {

	/**
	 * The setters store the given objects as they are, with no copying or validation.
	 */
	private Workstation attachedWorkstation;
	private String description;
	private Plant plant;

	public UhfReaderConfiguration() {
		super();
	}

	public UhfReaderConfiguration(final long id) {
		super(id);
	}

	public Workstation getAttachedWorkstation() {
		return attachedWorkstation;
	}

	public void setAttachedWorkstation(final Workstation attachedWorkstation) {
		this.attachedWorkstation = attachedWorkstation;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(final String description) {
		this.description = description;
	}

	public Plant getPlant() {
		return plant;
	}

	public void setPlant(final Plant plant) {
		this.plant = plant;
	}
}
