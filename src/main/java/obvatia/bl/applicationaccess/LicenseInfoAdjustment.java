/*
 * Persistent record of one plant whose modules differ between two licences. LicenseComparator
 * fills the two licence IDs and the plant but sets no ID of its own.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.Plant;

/**
 * A plant whose licence changed between two licence infos (the server's and a client's).
 */
public class LicenseInfoAdjustment extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * LicenseComparator stores the ID of the current licence here.
	 */
	private long serverLicenseInfoID;
	/**
	 * LicenseComparator stores the ID of the new licence here.
	 */
	private long clientLicenseInfoID;
	/**
	 * Built from the plant ID alone, so only its ID can be relied on.
	 */
	private Plant plant;

	public LicenseInfoAdjustment() {
	}

	public LicenseInfoAdjustment(long id) {
		super(id);
	}

	public long getServerLicenseInfoID() {
		return serverLicenseInfoID;
	}

	public void setServerLicenseInfoID(long serverLicenseInfoID) {
		this.serverLicenseInfoID = serverLicenseInfoID;
	}

	public long getClientLicenseInfoID() {
		return clientLicenseInfoID;
	}

	public void setClientLicenseInfoID(long clientLicenseInfoID) {
		this.clientLicenseInfoID = clientLicenseInfoID;
	}

	public Plant getPlant() {
		return plant;
	}

	public void setPlant(Plant plant) {
		this.plant = plant;
	}
}
