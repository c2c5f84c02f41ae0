/*
 * A persistent settings row for the data warehouse that only stores values. It holds a language, a
 * fiscal year start date and number of years, int codes for fiscal and period type, week and month
 * offsets, a load flag, and format and NLS strings. Nothing here checks ranges or combinations, so
 * callers must keep the codes, offsets and formats consistent with each other.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Language;

import java.sql.Date;

/**
 * The data warehouse settings: fiscal calendar, load options and the NLS formats of the export.
 */
public class DwhSettings extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private Language language;
	/**
	 * A java.sql.Date, so it carries a day without a time of day; null until set.
	 */
	private Date yearStartDate;
	/**
	 * A plain int with no lower bound checked here; 0 until set.
	 */
	private int numberOfYears;
	/**
	 * fiscalType and periodType are plain int codes, 0 until set; no value is rejected here.
	 */
	private int fiscalType;
	private boolean loadPimsyn;
	private int periodType;
	/**
	 * Format strings kept as text; nothing here parses them, so a pattern that does not parse
	 * fails only where it is used.
	 */
	private String shortDateFormat;
	private String longDateFormat;
	/**
	 * NLS language and territory are stored as given, with no check against the values the
	 * database accepts.
	 */
	private String nlsLanguage;
	private String nlsTeritory;
	/**
	 * Signed offsets with no range check; both are 0 until set.
	 */
	private int fiscalWeekOffset;
	private int fiscalMonthOffset;

	public DwhSettings() {
	}

	/**
	 * Sets only the id through PersistentObject; every setting keeps its default until its setter
	 * runs.
	 */
	public DwhSettings(long id) {
		super(id);
	}

	public Language getLanguage() {
		return language;
	}

	public void setLanguage(Language language) {
		this.language = language;
	}

	public Date getYearStartDate() {
		return yearStartDate;
	}

	public void setYearStartDate(Date yearStartDate) {
		this.yearStartDate = yearStartDate;
	}

	public int getNumberOfYears() {
		return numberOfYears;
	}

	public void setNumberOfYears(int numberOfYears) {
		this.numberOfYears = numberOfYears;
	}

	public int getFiscalType() {
		return fiscalType;
	}

	public void setFiscalType(int fiscalType) {
		this.fiscalType = fiscalType;
	}

	public boolean isLoadPimsyn() {
		return loadPimsyn;
	}

	public void setLoadPimsyn(boolean loadPimsyn) {
		this.loadPimsyn = loadPimsyn;
	}

	public int getPeriodType() {
		return periodType;
	}

	public void setPeriodType(int periodType) {
		this.periodType = periodType;
	}

	public String getShortDateFormat() {
		return shortDateFormat;
	}

	public void setShortDateFormat(String shortDateFormat) {
		this.shortDateFormat = shortDateFormat;
	}

	public String getLongDateFormat() {
		return longDateFormat;
	}

	public void setLongDateFormat(String longDateFormat) {
		this.longDateFormat = longDateFormat;
	}

	public String getNlsLanguage() {
		return nlsLanguage;
	}

	public void setNlsLanguage(String nlsLanguage) {
		this.nlsLanguage = nlsLanguage;
	}

	public String getNlsTeritory() {
		return nlsTeritory;
	}

	public void setNlsTeritory(String nlsTeritory) {
		this.nlsTeritory = nlsTeritory;
	}

	public int getFiscalWeekOffset() {
		return fiscalWeekOffset;
	}

	public void setFiscalWeekOffset(int fiscalWeekOffset) {
		this.fiscalWeekOffset = fiscalWeekOffset;
	}

	public int getFiscalMonthOffset() {
		return fiscalMonthOffset;
	}

	public void setFiscalMonthOffset(int fiscalMonthOffset) {
		this.fiscalMonthOffset = fiscalMonthOffset;
	}
}
