/*
 * Carries the workstation an agent is tied to: its numeric ID, code, description and a flag for an
 * attached multi-read scanner.
 */
package obvatia.rest.client.dtos.peripheralagent;

import java.io.Serializable;

/**
 * Container for Peripheral Agent Workstation Configuration
 */
public class PeripheralAgentWorkstationDTO implements Serializable {

	/**
	 * Stays 0 until set, so an unset ID cannot be told apart from an ID of 0.
	 */
	private long workstationID;

	private String workstationCode;

	private String workstationDescription;

	/**
	 * Defaults to false, so a workstation built with the empty constructor and never updated
	 * reports no such scanner.
	 */
	private boolean multiReadScannerAttached;

	/**
	 * Empty constructor
	 */
	public PeripheralAgentWorkstationDTO() {
	}

	public long getWorkstationID() {
		return workstationID;
	}

	public void setWorkstationID(long workstationID) {
		this.workstationID = workstationID;
	}

	public String getWorkstationCode() {
		return workstationCode;
	}

	public void setWorkstationCode(String workstationCode) {
		this.workstationCode = workstationCode;
	}

	public String getWorkstationDescription() {
		return workstationDescription;
	}

	public void setWorkstationDescription(String workstationDescription) {
		this.workstationDescription = workstationDescription;
	}

	public boolean isMultiReadScannerAttached() {
		return multiReadScannerAttached;
	}

	public void setMultiReadScannerAttached(boolean multiReadScannerAttached) {
		this.multiReadScannerAttached = multiReadScannerAttached;
	}
}
