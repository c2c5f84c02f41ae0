/*
 * Persistent, described machine record tying a code to its plant, machine type and active flag.
 * Compartments and packing families point to a Machine; it does not hold them itself.
 */
package obvatia.bl.product;

import obvatia.bl.PersistentObjectDesc;

import obvatia.bl.plant.Plant;

/**
 * A machine of the plant.
 */
public class Machine extends PersistentObjectDesc {

	/**
	 * Object references stay null until set, and the id constructor does not load them.
	 */
	private Plant plant;
	private String code;
	private MachineType machinetype;
	/**
	 * Defaults to false, so a new machine is inactive until set.
	 */
	private boolean active;

	public Machine() {
	}

	public Machine(long id) {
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

	public MachineType getMachinetype() {
		return machinetype;
	}

	public void setMachinetype(MachineType machinetype) {
		this.machinetype = machinetype;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}
}
