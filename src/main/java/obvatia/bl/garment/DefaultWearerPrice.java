/*
 * A default price of a wearer function that applies from a start date. It carries the IPOChild
 * dbFlag and is an IPOPrice.
 */
package obvatia.bl.garment;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.price.IPOPrice;
import java.sql.Date;

public class DefaultWearerPrice extends PersistentObject implements IPOChild, IPOPrice {

	private double price;
	private Date startDate;
	private WearerFunction wearerFunction;
	/**
	 * Every new instance starts with 'X', the same as in DefaultWearerInvPrice.
	 */
	private char dbFlag = 'X';

	public DefaultWearerPrice() {
		super();
	}

	public DefaultWearerPrice(final long id) {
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

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(final Date startDate) {
		this.startDate = startDate;
	}

	public WearerFunction getWearerFunction() {
		return wearerFunction;
	}

	public void setWearerFunction(final WearerFunction wearerFunction) {
		this.wearerFunction = wearerFunction;
	}
}
