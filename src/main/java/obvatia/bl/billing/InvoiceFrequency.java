/*
 * Describes how often a customer is invoiced, from the frequency number, and does the date
 * arithmetic for those periods. The monthly kinds (4–7) are mapped to a number of months and the
 * weekly kinds to a number of weeks. getNextDateForFrequency steps a date forward by whole
 * periods. The static getDefaultCutOffDateForInvoicePerActivity finds the last day of the period
 * that holds a date, optionally counting from a financial-year start month. Descriptions in
 * several languages are kept in allDescriptions and looked up by language ID.
 */
package obvatia.bl.billing;

import java.sql.Date;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.List;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Language;

/**
 * How often a customer is invoiced. The invoice frequency number says the period: 1 weekly,
 * 2 every two weeks, 3 every four weeks, 4 monthly, 5 quarterly, 6 half-yearly, 7 yearly.
 */
public class InvoiceFrequency extends PersistentObject {

	public static final int WEEKLY = 1;
	public static final int TWO_WEEKLY = 2;
	public static final int FOUR_WEEKLY = 3;
	public static final int MONTHLY = 4;
	public static final int QUARTERLY = 5;
	public static final int HALF_YEARLY = 6;
	public static final int YEARLY = 7;

	private String code;
	private String description;
	private int invoiceFrequencyNumber;
	/**
	 * Starts empty, but the setter accepts null, which is why addDescription and
	 * getDescription(Language) both guard against it.
	 */
	private List<DescriptionObject> allDescriptions = new ArrayList<>();

	public InvoiceFrequency() {
	}

	public InvoiceFrequency(long id) {
		super(id);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public List<DescriptionObject> getAllDescriptions() {
		return allDescriptions;
	}

	public void setAllDescriptions(List<DescriptionObject> allDescriptions) {
		this.allDescriptions = allDescriptions;
	}

	/**
	 * Recreates the list when it has been set to null, so adding never fails on a null list;
	 * duplicates are not checked.
	 */
	public void addDescription(DescriptionObject description) {
		if (allDescriptions == null) {
			allDescriptions = new ArrayList<>();
		}
		allDescriptions.add(description);
	}

	/** The description in the given language, or null when there is none. */
	public DescriptionObject getDescription(Language language) {
		if (allDescriptions != null) {
			for (DescriptionObject d : allDescriptions) {
				// Matches by language ID, not identity, and returns the first match. A null
				// language, or descriptions without a language, never match, so a null language
				// always gives null.
				if (language != null && d.getLanguage() != null && d.getLanguage().getID() == language.getID()) {
					return d;
				}
			}
		}
		return null;
	}

	public int getInvoiceFrequencyNumber() {
		return invoiceFrequencyNumber;
	}

	public void setInvoiceFrequencyNumber(int invoiceFrequencyNumber) {
		this.invoiceFrequencyNumber = invoiceFrequencyNumber;
	}

	/** Whether the periods are calendar months (monthly, quarterly, half-yearly, yearly). */
	public boolean isMonthly() {
		// Relies on the numbering order: every number from MONTHLY (4) up counts, including any
		// number above YEARLY.
		return invoiceFrequencyNumber >= MONTHLY;
	}

	/**
	 * Returns zero for the weekly kinds and for unknown numbers, which callers use as the sign to
	 * count in weeks instead.
	 */
	private static int monthsOf(int frequencyNumber) {
		switch (frequencyNumber) {
			case MONTHLY: return 1;
			case QUARTERLY: return 3;
			case HALF_YEARLY: return 6;
			case YEARLY: return 12;
			default: return 0;
		}
	}

	/**
	 * Any number that is not two- or four-weekly counts as one week, so WEEKLY and unknown numbers
	 * behave alike.
	 */
	private static int weeksOf(int frequencyNumber) {
		switch (frequencyNumber) {
			case TWO_WEEKLY: return 2;
			case FOUR_WEEKLY: return 4;
			default: return 1;
		}
	}

	/** The date that lies the given number of periods of this frequency after the date. */
	public Date getNextDateForFrequency(Date date, int periods) {
		if (date == null) {
			return null;
		}
		LocalDate d = date.toLocalDate();
		int months = monthsOf(invoiceFrequencyNumber);
		// plusMonths clamps to the end of the month, so monthly from 31 January plus 1 period
		// gives 28 or 29 February. Two-weekly with 3 periods adds 6 weeks. A negative period count
		// steps backwards.
		d = months > 0 ? d.plusMonths((long) months * periods) : d.plusWeeks((long) weeksOf(invoiceFrequencyNumber) * periods);
		return Date.valueOf(d);
	}

	/**
	 * The cut-off date of the invoice period that holds the date: the end of its week (Sunday) for
	 * weekly frequencies, else the last day of its month, quarter, half year or year. With a
	 * financial year (clusterFinancial), quarters and years count from the month
	 * clusterFinancialYearStart (1-12) on.
	 */
	public static Date getDefaultCutOffDateForInvoicePerActivity(Date date, int frequencyNumber,
			boolean clusterFinancial, int clusterFinancialYearStart) {
		if (date == null) {
			return null;
		}
		LocalDate d = date.toLocalDate();
		int months = monthsOf(frequencyNumber);
		if (months == 0) {
			// nextOrSame keeps a Sunday as its own cut-off. Weekly, two-weekly and four-weekly
			// frequencies all cut off at the Sunday of the date's own week.
			return Date.valueOf(d.with(TemporalAdjusters.nextOrSame(DayOfWeek.SUNDAY)));
		}
		// A start month outside 1–12, or no financial year, falls back to January.
		int startMonth = clusterFinancial && clusterFinancialYearStart >= 1 && clusterFinancialYearStart <= 12 ? clusterFinancialYearStart : 1;
		// months since the start of the (financial) year, and the end of the period holding them
		int offset = Math.floorMod(d.getMonthValue() - startMonth, 12);
		// Quarterly with the year starting in April, a date of 10 February: offset = floorMod(2 −
		// 4, 12) = 10, monthsToEnd = (10/3 + 1)·3 − 10 − 1 = 1. That lands in March, so the
		// cut-off is 31 March.
		int monthsToEnd = (offset / months + 1) * months - offset - 1;
		return Date.valueOf(d.plusMonths(monthsToEnd).with(TemporalAdjusters.lastDayOfMonth()));
	}
}
