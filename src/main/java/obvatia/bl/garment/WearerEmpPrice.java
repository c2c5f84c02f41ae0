/*
 * Persistent price with a start date for one wearer employment, carrying the same one-character
 * dbFlag marker as the employment. It points back to its WearerEmployment, while the employment
 * holds one such price as actualPrice and a list of them as defaultPrices.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;
import java.util.Date;

public class WearerEmpPrice extends PersistentObject {

	private char dbFlag;
	private double price;
	private Date startDate;
	private WearerEmployment wearerEmployment;

	public WearerEmpPrice() {
		super();
	}

	public WearerEmpPrice(final long id) {
		super(id);
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(final char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(final double price) {
		this.price = price;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(final Date startDate) {
		this.startDate = startDate;
	}

	public WearerEmployment getWearerEmployment() {
		return wearerEmployment;
	}

	public void setWearerEmployment(final WearerEmployment wearerEmployment) {
		this.wearerEmployment = wearerEmployment;
	}
}
