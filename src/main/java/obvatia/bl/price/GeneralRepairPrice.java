/*
 * Holds a general price list's repair price for one repair type.
 */
package obvatia.bl.price;

import obvatia.bl.scan.RepairType;

/**
 * A repair price of a general price list.
 */
public class GeneralRepairPrice extends GenericPrice {

	private RepairType repairType;
	/**
	 * Kept apart from the inherited price, so one line can store both a fixed amount and a
	 * per-minute amount.
	 */
	private double pricePerMinute;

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

	public double getPricePerMinute() {
		return pricePerMinute;
	}

	public void setPricePerMinute(double pricePerMinute) {
		this.pricePerMinute = pricePerMinute;
	}

}
