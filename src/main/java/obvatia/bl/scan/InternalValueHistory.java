/*
 * Bean for one row of internal value history, filled by InternalValueCalculationProcess and stored
 * through PDInternalValueHistory.
 */
package obvatia.bl.scan;

import java.sql.Date;
import obvatia.bl.PersistentObject;

/** The internal value of a unique item at a date. */
public class InternalValueHistory extends PersistentObject {

	private long uniqueItemID;
	/**
	 * Copied from the item's residual value amount, or 0 when that was null.
	 */
	private double internalValue;
	/**
	 * A java.sql.Date without a time part; the process sets it to today's date.
	 */
	private Date calculationDate;

	public InternalValueHistory() {
		super();
	}

	public InternalValueHistory(final long id) {
		super(id);
	}

	public long getUniqueItemID() {
		return uniqueItemID;
	}

	public void setUniqueItemID(final long uniqueItemID) {
		this.uniqueItemID = uniqueItemID;
	}
	public double getInternalValue() {
		return internalValue;
	}

	public void setInternalValue(final double internalValue) {
		this.internalValue = internalValue;
	}
	public Date getCalculationDate() {
		return calculationDate;
	}

	public void setCalculationDate(final Date calculationDate) {
		this.calculationDate = calculationDate;
	}
}
