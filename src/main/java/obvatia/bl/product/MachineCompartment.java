/*
 * Persistent, described compartment that belongs to one machine and has a code and a maximum load.
 */
package obvatia.bl.product;

import obvatia.bl.PersistentObjectDesc;

/**
 * A compartment of a machine.
 */
public class MachineCompartment extends PersistentObjectDesc {

	private Machine machine;
	/**
	 * Plain int with no unit or range check here; it defaults to 0 when unset.
	 */
	private int maxLoad;
	private String code;

	public MachineCompartment() {
	}

	public MachineCompartment(long id) {
		super(id);
	}

	public Machine getMachine() {
		return machine;
	}

	public void setMachine(Machine machine) {
		this.machine = machine;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public int getMaxLoad() {
		return maxLoad;
	}

	public void setMaxLoad(int maxLoad) {
		this.maxLoad = maxLoad;
	}
}
