/*
 * Holds one price of a delivery term: a unit price that applies from a given weight onward and
 * from a start date, linked back to its owning DeliveryTerm as a child object. A one-character
 * database flag is kept beside the persisted fields.
 */
package obvatia.bl.delivery;

import java.sql.Date;
import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

public class DeliveryTermPrice extends PersistentObject implements IPOChild {

	/**
	 * The owning term, set by the caller; the setter stores whatever it gets, null included.
	 */
	private DeliveryTerm deliveryTerm;
	private double fromWeight;
	private Date startDate;
	private double unitPrice;

	public DeliveryTermPrice() {
	}

	public DeliveryTermPrice(long id) {
		super(id);
	}

	public DeliveryTerm getDeliveryTerm() {
		return deliveryTerm;
	}

	public void setDeliveryTerm(DeliveryTerm deliveryTerm) {
		this.deliveryTerm = deliveryTerm;
	}

	public double getFromWeight() {
		return fromWeight;
	}

	public void setFromWeight(double fromWeight) {
		this.fromWeight = fromWeight;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public double getUnitPrice() {
		return unitPrice;
	}

	public void setUnitPrice(double unitPrice) {
		this.unitPrice = unitPrice;
	}

	/**
	 * Starts as 'X' for every new instance, whichever constructor is used, and stays so until
	 * setDbFlag changes it.
	 */
	private char dbFlag = 'X';

	@Override
	public char getDbFlag() {
		return dbFlag;
	}

	@Override
	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}
}
