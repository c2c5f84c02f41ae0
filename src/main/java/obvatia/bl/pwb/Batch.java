package obvatia.bl.pwb;

import obvatia.bl.PersistentObject;

import java.sql.Date;

/**
 * A batch (washing round) of residential items, by year and week.
 */
public class Batch extends PersistentObject {

	private long batchNumber;
	private Date batchDate;
	private int year;
	private int week;

	public Batch() {
	}

	public Batch(long id) {
		super(id);
	}

	public long getBatchNumber() {
		return batchNumber;
	}

	public void setBatchNumber(long batchNumber) {
		this.batchNumber = batchNumber;
	}

	public Date getBatchDate() {
		return batchDate;
	}

	public void setBatchDate(Date batchDate) {
		this.batchDate = batchDate;
	}

	public int getYear() {
		return year;
	}

	public void setYear(int year) {
		this.year = year;
	}

	public int getWeek() {
		return week;
	}

	public void setWeek(int week) {
		this.week = week;
	}
}
