/*
 * Links one workstation to the network address and port of its PLC. The reference runs from this
 * object to the Workstation, not the other way.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

/**
 * The PLC (machine controller) that a workstation talks to: its address and port.
 */
public class WorkstationPLCConfig extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private Workstation workstation;
	private String plcAddress;
	/**
	 * Int with no range check. It starts at 0, and the setter also accepts values outside 0 to
	 * 65535.
	 */
	private int plcPort;

	public WorkstationPLCConfig() {
	}

	public WorkstationPLCConfig(long id) {
		super(id);
	}

	public Workstation getWorkstation() {
		return workstation;
	}

	public void setWorkstation(Workstation workstation) {
		this.workstation = workstation;
	}

	public String getPlcAddress() {
		return plcAddress;
	}

	public void setPlcAddress(String plcAddress) {
		this.plcAddress = plcAddress;
	}

	public int getPlcPort() {
		return plcPort;
	}

	public void setPlcPort(int plcPort) {
		this.plcPort = plcPort;
	}
}
