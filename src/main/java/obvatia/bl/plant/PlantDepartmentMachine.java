/*
 * Persistent child linking a Machine to the PlantDepartment it stands in, with a bag registration
 * flag and a dbFlag that both constructors leave at 'X'.
 */
package obvatia.bl.plant;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.product.Machine;

/**
 * A machine placed in a plant department.
 */
public class PlantDepartmentMachine extends PersistentObject implements IPOChild {

	private char dbFlag = 'X';
	/**
	 * setPlantDepartment stores only this reference and does not register the machine with the
	 * department.
	 */
	private PlantDepartment plantDepartment;
	private Machine machine;
	/**
	 * The flag stays false on a new instance until setEnableBagRegistration(true) is called.
	 */
	private boolean enableBagRegistration;

	public PlantDepartmentMachine() {
	}

	public PlantDepartmentMachine(long id) {
		super(id);
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public PlantDepartment getPlantDepartment() {
		return plantDepartment;
	}

	public void setPlantDepartment(PlantDepartment plantDepartment) {
		this.plantDepartment = plantDepartment;
	}

	public Machine getMachine() {
		return machine;
	}

	public void setMachine(Machine machine) {
		this.machine = machine;
	}

	public boolean isEnableBagRegistration() {
		return enableBagRegistration;
	}

	public void setEnableBagRegistration(boolean enableBagRegistration) {
		this.enableBagRegistration = enableBagRegistration;
	}
}
