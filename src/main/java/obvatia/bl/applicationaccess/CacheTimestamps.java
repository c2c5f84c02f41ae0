/*
 * Holds one last-change time per cached table: users, workstations, languages, licence languages,
 * flags, repair types, plants, business units and modifications. Every field starts at
 * Timestamp(0), the epoch, so any change time after it compares as newer for a fresh object.
 * Getters return the stored Timestamp objects themselves, so a caller that mutates a returned
 * Timestamp changes the stored value.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

import java.sql.Timestamp;

/**
 * When each cached table of the server was last changed; the caches reload what changed. A new
 * object (the server's state before its first load) holds the earliest time for every table.
 */
public class CacheTimestamps extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * new Timestamp(0) is zero milliseconds after the epoch. Each field gets its own instance
	 * rather than a shared one, so mutating one field's Timestamp leaves the others at zero.
	 */
	private Timestamp systemUser = new Timestamp(0);
	private Timestamp workstation = new Timestamp(0);
	private Timestamp languages = new Timestamp(0);
	private Timestamp licenseLanguages = new Timestamp(0);
	private Timestamp automaticFlag = new Timestamp(0);
	private Timestamp flag = new Timestamp(0);
	private Timestamp repairType = new Timestamp(0);
	private Timestamp plant = new Timestamp(0);
	private Timestamp businessUnit = new Timestamp(0);
	private Timestamp modification = new Timestamp(0);
	private Timestamp modificationGroup = new Timestamp(0);
	/**
	 * Kept apart from modificationGroup, so each of the two has its own time.
	 */
	private Timestamp modificationsPerGroup = new Timestamp(0);

	public CacheTimestamps() {
	}

	/**
	 * Passes the id to PersistentObject; every time field still starts at the epoch.
	 */
	public CacheTimestamps(long id) {
		super(id);
	}

	public Timestamp getSystemUser() {
		return systemUser;
	}

	/**
	 * No null check: a null passed in here, or to any other setter in this class, replaces the
	 * epoch default.
	 */
	public void setSystemUser(Timestamp systemUser) {
		this.systemUser = systemUser;
	}

	public Timestamp getWorkstation() {
		return workstation;
	}

	public void setWorkstation(Timestamp workstation) {
		this.workstation = workstation;
	}

	public Timestamp getLanguages() {
		return languages;
	}

	public void setLanguages(Timestamp languages) {
		this.languages = languages;
	}

	public Timestamp getLicenseLanguages() {
		return licenseLanguages;
	}

	public void setLicenseLanguages(Timestamp licenseLanguages) {
		this.licenseLanguages = licenseLanguages;
	}

	public Timestamp getAutomaticFlag() {
		return automaticFlag;
	}

	public void setAutomaticFlag(Timestamp automaticFlag) {
		this.automaticFlag = automaticFlag;
	}

	public Timestamp getFlag() {
		return flag;
	}

	public void setFlag(Timestamp flag) {
		this.flag = flag;
	}

	public Timestamp getRepairType() {
		return repairType;
	}

	public void setRepairType(Timestamp repairType) {
		this.repairType = repairType;
	}

	public Timestamp getPlant() {
		return plant;
	}

	public void setPlant(Timestamp plant) {
		this.plant = plant;
	}

	public Timestamp getBusinessUnit() {
		return businessUnit;
	}

	public void setBusinessUnit(Timestamp businessUnit) {
		this.businessUnit = businessUnit;
	}

	public Timestamp getModification() {
		return modification;
	}

	public void setModification(Timestamp modification) {
		this.modification = modification;
	}

	public Timestamp getModificationGroup() {
		return modificationGroup;
	}

	public void setModificationGroup(Timestamp modificationGroup) {
		this.modificationGroup = modificationGroup;
	}

	public Timestamp getModificationsPerGroup() {
		return modificationsPerGroup;
	}

	public void setModificationsPerGroup(Timestamp modificationsPerGroup) {
		this.modificationsPerGroup = modificationsPerGroup;
	}
}
