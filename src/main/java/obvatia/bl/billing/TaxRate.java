/*
 * Keeps a tax rate that switches from an old value to a new one on a start date, along with a tax
 * type code and a db flag. getActiveTaxRate picks the value that applies on a given date.
 */
package obvatia.bl.billing;

import java.sql.Date;
import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

/**
 * A tax rate that changes on a start date: the old rate applies before it, the new rate from it on.
 */
public class TaxRate extends PersistentObject implements IPOChild {

	private int taxType;
	private Date startDateTaxRate;
	private double oldTaxRate;
	private double newTaxRate;
	private char dbFlag = 'X';

	public TaxRate() {
	}

	public TaxRate(long id) {
		super(id);
	}

	public int getTaxType() {
		return taxType;
	}

	public void setTaxType(int taxType) {
		this.taxType = taxType;
	}

	public Date getStartDateTaxRate() {
		return startDateTaxRate;
	}

	public void setStartDateTaxRate(Date startDateTaxRate) {
		this.startDateTaxRate = startDateTaxRate;
	}

	public double getOldTaxRate() {
		return oldTaxRate;
	}

	public void setOldTaxRate(double oldTaxRate) {
		this.oldTaxRate = oldTaxRate;
	}

	public double getNewTaxRate() {
		return newTaxRate;
	}

	public void setNewTaxRate(double newTaxRate) {
		this.newTaxRate = newTaxRate;
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	/** The rate in force on the given date. */
	public double getActiveTaxRate(java.util.Date date) {
		// The new rate applies when no start date is set, when no date is given, or when the date
		// is on or after the start, since a date equal to the start is not before it. Only a date
		// strictly earlier than the start gets the old rate.
		if (startDateTaxRate == null || date == null || !date.before(startDateTaxRate)) {
			return newTaxRate;
		}
		return oldTaxRate;
	}
}
