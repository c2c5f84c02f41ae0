/*
 * Persistent configuration record whose only data, beside the inherited id, is the workstation the
 * device belongs to.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

/**
 * The configuration of a SorTexx sorting device, connected to one workstation
 * (SORTEXXDEVICECONFIG).
 */
public class SorTexxDeviceConfig extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Null until set. No other device settings are held in this class.
	 */
	private Workstation workstation;

	public SorTexxDeviceConfig() {
	}

	public SorTexxDeviceConfig(long id) {
		super(id);
	}

	public Workstation getWorkstation() { return workstation; }
	public void setWorkstation(Workstation workstation) { this.workstation = workstation; }
}
