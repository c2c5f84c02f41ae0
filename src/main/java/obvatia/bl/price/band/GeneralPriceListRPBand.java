/*
 * One revenue band of a GeneralPriceList, with a code, a description, an active switch and a daily
 * revenue threshold. It points to its price list, and as an IPOChild it carries a dbFlag that
 * starts at 'X' and changes only through setDbFlag. Nothing here orders the bands or picks one by
 * revenue.
 */
package obvatia.bl.price.band;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.price.GeneralPriceList;

/**
 * A revenue price band of a general price list: from its daily revenue threshold on, its band prices apply.
 */
public class GeneralPriceListRPBand extends PersistentObject implements IPOChild {

	private String code;
	private String description;
	/**
	 * Defaults to false, so a band built without setActive(true) is inactive.
	 */
	private boolean active;
	/**
	 * A plain double with no check, so a threshold can be 0 or negative.
	 */
	private double dailyRevenueThreshold;
	private GeneralPriceList generalPriceList;
	private char dbFlag = 'X';

	public GeneralPriceListRPBand() {
	}

	public GeneralPriceListRPBand(long id) {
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

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public double getDailyRevenueThreshold() {
		return dailyRevenueThreshold;
	}

	public void setDailyRevenueThreshold(double dailyRevenueThreshold) {
		this.dailyRevenueThreshold = dailyRevenueThreshold;
	}

	public GeneralPriceList getGeneralPriceList() {
		return generalPriceList;
	}

	public void setGeneralPriceList(GeneralPriceList generalPriceList) {
		this.generalPriceList = generalPriceList;
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

}
