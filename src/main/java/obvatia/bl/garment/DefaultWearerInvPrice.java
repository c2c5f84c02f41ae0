/*
 * A default price of a standard inventory that applies from a start date. It carries the IPOChild
 * dbFlag and is an IPOPrice.
 */
package obvatia.bl.garment;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.price.IPOPrice;
import java.sql.Date;

public class DefaultWearerInvPrice extends PersistentObject implements IPOChild, IPOPrice {

	private double price;
	private StandardInventory standardInventory;
	/**
	 * Uses java.sql.Date, whereas the emblem template prices use java.util.Date.
	 */
	private Date startDate;
	/**
	 * Every new instance starts with 'X' until setDbFlag changes it.
	 */
	private char dbFlag = 'X';

	public DefaultWearerInvPrice() {
		super();
	}

	public DefaultWearerInvPrice(final long id) {
		super(id);
	}

	@Override
	public char getDbFlag() {
		return dbFlag;
	}

	@Override
	public void setDbFlag(final char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(final double price) {
		this.price = price;
	}

	public StandardInventory getStandardInventory() {
		return standardInventory;
	}

	public void setStandardInventory(final StandardInventory standardInventory) {
		this.standardInventory = standardInventory;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(final Date startDate) {
		this.startDate = startDate;
	}
}
