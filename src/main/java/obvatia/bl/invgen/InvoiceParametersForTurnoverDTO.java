/*
 * Holds the turnover-forecast settings on top of the global run parameters: the business unit, the
 * forecast date, a year with a first and last week number, and a skip flag. Every value is stored
 * as given.
 */
package obvatia.bl.invgen;

import java.sql.Date;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dto.invgen.InvoiceParametersForGlobalUseDTO;

/** Parameters of a turnover forecast run over a range of weeks. */
public class InvoiceParametersForTurnoverDTO extends InvoiceParametersForGlobalUseDTO {

	private static final long serialVersionUID = 1L;

	private BusinessUnit businessUnit;
	/**
	 * A java.sql.Date, so it carries a date with no time of day.
	 */
	private Date forecastDate;
	private int year;
	/**
	 * No check ties this to toWeekNo or to year; both week numbers are 0 until set, and a range
	 * with from greater than to is accepted.
	 */
	private int fromWeekNo;
	private int toWeekNo;
	private boolean skip;

	public BusinessUnit getBusinessUnit() {
		return businessUnit;
	}

	public void setBusinessUnit(BusinessUnit businessUnit) {
		this.businessUnit = businessUnit;
	}

	public Date getForecastDate() {
		return forecastDate;
	}

	public void setForecastDate(Date forecastDate) {
		this.forecastDate = forecastDate;
	}

	public int getYear() {
		return year;
	}

	public void setYear(int year) {
		this.year = year;
	}

	public int getFromWeekNo() {
		return fromWeekNo;
	}

	public void setFromWeekNo(int fromWeekNo) {
		this.fromWeekNo = fromWeekNo;
	}

	public int getToWeekNo() {
		return toWeekNo;
	}

	public void setToWeekNo(int toWeekNo) {
		this.toWeekNo = toWeekNo;
	}

	public boolean isSkip() {
		return skip;
	}

	public void setSkip(boolean skip) {
		this.skip = skip;
	}
}
