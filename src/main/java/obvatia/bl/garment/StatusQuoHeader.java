/*
 * Holds the header of a status quo record. It covers the business units it is processed and
 * invoiced for, the period as a date plus week, month and year, its type and subtype codes, a
 * total quantity and the process job it belongs to. Everything is plain state with getters and
 * setters, with no check that the period fields agree with one another.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.plant.BusinessUnit;
import java.sql.Date;

public class StatusQuoHeader extends PersistentObject {

	private AbsLogProcessJob absLogProcessJob;
	private BusinessUnit invoiceBusinessUnit;
	private int month;
	private BusinessUnit processBusinessUnit;
	/**
	 * This is java.sql.Date, imported in place of java.util.Date, so callers must pass that type
	 * to the setter.
	 */
	private Date statusQuoDate;
	/**
	 * Both type codes are ints with no constants in this class and default to 0.
	 */
	private int statusQuoType;
	private int subType;
	/**
	 * A stored total; nothing here recomputes it, so whoever sets it must keep it in step.
	 */
	private int totalQuantity;
	private int week;
	private int year;

	public StatusQuoHeader() {
		super();
	}

	public StatusQuoHeader(final long id) {
		super(id);
	}

	public AbsLogProcessJob getAbsLogProcessJob() {
		return absLogProcessJob;
	}

	public void setAbsLogProcessJob(final AbsLogProcessJob absLogProcessJob) {
		this.absLogProcessJob = absLogProcessJob;
	}

	public BusinessUnit getInvoiceBusinessUnit() {
		return invoiceBusinessUnit;
	}

	public void setInvoiceBusinessUnit(final BusinessUnit invoiceBusinessUnit) {
		this.invoiceBusinessUnit = invoiceBusinessUnit;
	}

	public int getMonth() {
		return month;
	}

	public void setMonth(final int month) {
		this.month = month;
	}

	public BusinessUnit getProcessBusinessUnit() {
		return processBusinessUnit;
	}

	public void setProcessBusinessUnit(final BusinessUnit processBusinessUnit) {
		this.processBusinessUnit = processBusinessUnit;
	}

	public Date getStatusQuoDate() {
		return statusQuoDate;
	}

	public void setStatusQuoDate(final Date statusQuoDate) {
		this.statusQuoDate = statusQuoDate;
	}

	public int getStatusQuoType() {
		return statusQuoType;
	}

	public void setStatusQuoType(final int statusQuoType) {
		this.statusQuoType = statusQuoType;
	}

	public int getSubType() {
		return subType;
	}

	public void setSubType(final int subType) {
		this.subType = subType;
	}

	public int getTotalQuantity() {
		return totalQuantity;
	}

	public void setTotalQuantity(final int totalQuantity) {
		this.totalQuantity = totalQuantity;
	}

	public int getWeek() {
		return week;
	}

	public void setWeek(final int week) {
		this.week = week;
	}

	public int getYear() {
		return year;
	}

	public void setYear(final int year) {
		this.year = year;
	}
}
