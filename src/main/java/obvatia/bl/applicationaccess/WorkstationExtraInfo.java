/*
 * Holds the extra settings of one workstation: the plant department machine it is tied to, plus
 * four print and simulation flags. It has no reference back to its workstation; Workstation
 * reaches it through getWorkstationExtraInfo.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.PlantDepartmentMachine;

/**
 * Extra settings of a workstation: the plant department machine it runs.
 */
public class WorkstationExtraInfo extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Null until set; this class never creates one itself.
	 */
	private PlantDepartmentMachine plantDepartmentMachine;
	private boolean printCleanReturnTicket;
	private boolean printContainerLabel;
	/**
	 * Both simulate flags start false and are independent of each other, so any combination may be
	 * stored.
	 */
	private boolean simulateInscanGarments;
	private boolean simulateInscanResidential;

	public WorkstationExtraInfo() {
	}

	public WorkstationExtraInfo(long id) {
		super(id);
	}

	public PlantDepartmentMachine getPlantDepartmentMachine() {
		return plantDepartmentMachine;
	}

	public void setPlantDepartmentMachine(PlantDepartmentMachine plantDepartmentMachine) {
		this.plantDepartmentMachine = plantDepartmentMachine;
	}

	public boolean isPrintCleanReturnTicket() {
		return printCleanReturnTicket;
	}

	public void setPrintCleanReturnTicket(boolean printCleanReturnTicket) {
		this.printCleanReturnTicket = printCleanReturnTicket;
	}

	public boolean isPrintContainerLabel() {
		return printContainerLabel;
	}

	public void setPrintContainerLabel(boolean printContainerLabel) {
		this.printContainerLabel = printContainerLabel;
	}

	public boolean isSimulateInscanGarments() {
		return simulateInscanGarments;
	}

	public void setSimulateInscanGarments(boolean simulateInscanGarments) {
		this.simulateInscanGarments = simulateInscanGarments;
	}

	public boolean isSimulateInscanResidential() {
		return simulateInscanResidential;
	}

	public void setSimulateInscanResidential(boolean simulateInscanResidential) {
		this.simulateInscanResidential = simulateInscanResidential;
	}
}
