/*
 * A persistent pairing of a business unit with a repair type. Both references start null until
 * set. The constructors either leave the id to PersistentObject or hand it a given one.
 */
package obvatia.bl.scan;

import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.PersistentObject;

/** A repair type offered by a business unit. */
public class RepairTypesPerBU extends PersistentObject {

	private BusinessUnit businessUnit;
	private RepairType repairType;

	public RepairTypesPerBU() {
		super();
	}

	public RepairTypesPerBU(final long id) {
		super(id);
	}

	public BusinessUnit getBusinessUnit() {
		return businessUnit;
	}

	public void setBusinessUnit(final BusinessUnit businessUnit) {
		this.businessUnit = businessUnit;
	}
	public RepairType getRepairType() {
		return repairType;
	}

	public void setRepairType(final RepairType repairType) {
		this.repairType = repairType;
	}
}
