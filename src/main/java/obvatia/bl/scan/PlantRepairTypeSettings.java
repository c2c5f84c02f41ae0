/*
 * Persistent record pairing a repair type with a one-character database flag, whose accessors
 * implement the obvatia.bl.IPOChild contract.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

public class PlantRepairTypeSettings extends PersistentObject implements obvatia.bl.IPOChild {

	/**
	 * Starts as 'X' rather than the char default, so a new instance reports 'X' until setDbFlag
	 * runs.
	 */
	private char dbFlag = 'X';



	public PlantRepairTypeSettings() {
		super();
	}

	public PlantRepairTypeSettings(final long id) {
		super(id);
	}


	private RepairType repairType;

	@Override
	public char getDbFlag() {
		return dbFlag;
	}

	@Override
	public void setDbFlag(final char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public RepairType getRepairType() {
		return repairType;
	}

	public void setRepairType(final RepairType repairType) {
		this.repairType = repairType;
	}
}
