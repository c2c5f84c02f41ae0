/*
 * Describes a depot by code and description, with its plant and business unit, two switches and
 * the IDs of a driving day and a packing day.
 */
package obvatia.bl.plant;

import obvatia.bl.PersistentObject;

public class Depot extends PersistentObject {

	private String code;
	private String description;
	private Plant plant;
	/**
	 * Held alongside plant; nothing here checks that this unit's plant matches the depot's plant.
	 */
	private BusinessUnit businessUnit;
	/**
	 * managingStock and active both start false, so a new depot is inactive until setActive(true)
	 * is called.
	 */
	private boolean managingStock;
	/**
	 * Raw long IDs rather than object references, so they read 0 until set and are not resolved
	 * here.
	 */
	private long drivingDayID;
	private long packingDayID;
	private boolean active;


	public Depot() {
	}

	public Depot(long id) {
		super(id);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Plant getPlant() {
		return plant;
	}

	public void setPlant(Plant plant) {
		this.plant = plant;
	}

	public BusinessUnit getBusinessUnit() {
		return businessUnit;
	}

	public void setBusinessUnit(BusinessUnit businessUnit) {
		this.businessUnit = businessUnit;
	}

	public boolean isManagingStock() {
		return managingStock;
	}

	public void setManagingStock(boolean managingStock) {
		this.managingStock = managingStock;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public long getDrivingDayID() {
		return drivingDayID;
	}

	public void setDrivingDayID(long drivingDayID) {
		this.drivingDayID = drivingDayID;
	}

	public long getPackingDayID() {
		return packingDayID;
	}

	public void setPackingDayID(long packingDayID) {
		this.packingDayID = packingDayID;
	}
}
