package obvatia.bl.price;

import obvatia.bl.scan.RepairType;

/**
 * A repair price of a general price list.
 */
public class GeneralRepairPrice extends GenericPrice {

	private RepairType repairType;

	public GeneralRepairPrice() {
	}

	public GeneralRepairPrice(long id) {
		super(id);
	}

	public RepairType getRepairType() {
		return repairType;
	}

	public void setRepairType(RepairType repairType) {
		this.repairType = repairType;
	}

}
