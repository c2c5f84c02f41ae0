/*
 * Wraps a Workstation with two flags for whether the in-scan of garments and of residential items
 * may be simulated; the workstation starts null and the flags false until they are set.
 */
package obvatia.dto.applicationaccess;

import obvatia.bl.applicationaccess.Workstation;

import java.io.Serializable;

/** A workstation for its maintenance screen, with whether it may be set to simulate the in-scan of garments and of residential items. */
public class WorkstationDetailsDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private Workstation workstation;
	/**
	 * Both flags default to false, so a holder whose flags were never set allows neither
	 * simulation.
	 */
	private boolean allowSimulateInscanGarments;
	private boolean allowSimulateInscanResidential;

	public Workstation getWorkstation() {
		return workstation;
	}

	/**
	 * Keeps the Workstation passed in by reference, so changes made to it elsewhere show here.
	 */
	public void setWorkstation(Workstation workstation) {
		this.workstation = workstation;
	}

	public boolean isAllowSimulateInscanGarments() {
		return allowSimulateInscanGarments;
	}

	public void setAllowSimulateInscanGarments(boolean allowSimulateInscanGarments) {
		this.allowSimulateInscanGarments = allowSimulateInscanGarments;
	}

	public boolean isAllowSimulateInscanResidential() {
		return allowSimulateInscanResidential;
	}

	public void setAllowSimulateInscanResidential(boolean allowSimulateInscanResidential) {
		this.allowSimulateInscanResidential = allowSimulateInscanResidential;
	}
}
