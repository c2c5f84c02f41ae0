/*
 * Holds one delivery day row of the billing method 6 settings as a persistent child object. It is
 * keyed by the number of deliveries per week and carries a circulating inventory multiplier and a
 * load percentage per day. Every field is a plain getter and setter pair with no checks, so any
 * count or factor, including zero or a negative value, is stored as given.
 */
package obvatia.bl.billing;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

/**
 * The billing method 6 delivery day factors of a customer product for a number of deliveries per week.
 */
public class PLPCBM6DelDays extends PersistentObject implements IPOChild {

	private int deliveriesPerWeek;
	private double circInventoryMultiplier;
	private double loadPercentPerDay;
	/**
	 * Starts as 'X' rather than the char default; other values come only from callers through
	 * setDbFlag and are not read here.
	 */
	private char dbFlag = 'X';

	public PLPCBM6DelDays() {
	}

	public PLPCBM6DelDays(long id) {
		super(id);
	}

	public int getDeliveriesPerWeek() {
		return deliveriesPerWeek;
	}

	public void setDeliveriesPerWeek(int deliveriesPerWeek) {
		this.deliveriesPerWeek = deliveriesPerWeek;
	}

	public double getCircInventoryMultiplier() {
		return circInventoryMultiplier;
	}

	public void setCircInventoryMultiplier(double circInventoryMultiplier) {
		this.circInventoryMultiplier = circInventoryMultiplier;
	}

	public double getLoadPercentPerDay() {
		return loadPercentPerDay;
	}

	public void setLoadPercentPerDay(double loadPercentPerDay) {
		this.loadPercentPerDay = loadPercentPerDay;
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

}
