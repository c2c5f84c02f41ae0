/*
 * Converts between java.util, java.sql and java.time date types, between dates and their long
 * forms, and does the calendar arithmetic, week and month lookups, comparisons and formatting the
 * server needs. Most methods go through toLocalDate or toLocalDateTime in the JVM default zone,
 * compute with java.time and turn the result back into java.sql.Date or Timestamp. Null input
 * gives null, NO_VALUE, 0 or an empty string in the converters and arithmetic, while the methods
 * that take parts of a date need a non-null value.
 */
package obvatia.util;

import java.sql.Time;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.format.TextStyle;
import java.time.temporal.ChronoUnit;
import java.time.temporal.IsoFields;
import java.time.temporal.TemporalAdjusters;
import java.time.temporal.WeekFields;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date helpers of the server. Dates travel to the clients as longs: yyyyMMdd for a date,
 * yyyyMMddHHmmss for a timestamp and HHmmss for a time; -999 stands for no value.
 * ABS days of the week run from 1 (Monday) to 7 (Sunday), weeks are ISO weeks.
 */
public class ABSDateUtils {

	/**
	 * Returned for null input; the long readers treat any value at or below zero as no value.
	 */
	public static final long NO_VALUE = -999L;
	private static final LocalDate ABS_MIN_DATE = LocalDate.of(1900, 1, 1);
	private static final LocalDate ABS_MAX_DATE = LocalDate.of(9999, 12, 31);
	private static final String DEFAULT_DATE_PATTERN = "dd-MM-yyyy";

	private ABSDateUtils() {
	}

	// ---- conversions

	public static LocalDate toLocalDate(Date date) {
		// java.sql.Date has its own conversion, which keeps its date without going through a zone.
		if (date == null) return null;
		if (date instanceof java.sql.Date) return ((java.sql.Date) date).toLocalDate();
		return Instant.ofEpochMilli(date.getTime()).atZone(ZoneId.systemDefault()).toLocalDate();
	}

	private static LocalDateTime toLocalDateTime(Date date) {
		if (date == null) return null;
		// A Timestamp converts directly, keeping its nanoseconds.
		if (date instanceof Timestamp) return ((Timestamp) date).toLocalDateTime();
		if (date instanceof java.sql.Date) return ((java.sql.Date) date).toLocalDate().atStartOfDay();
		return Instant.ofEpochMilli(date.getTime()).atZone(ZoneId.systemDefault()).toLocalDateTime();
	}

	private static java.sql.Date sql(LocalDate localDate) {
		return localDate == null ? null : java.sql.Date.valueOf(localDate);
	}

	public static long fromLocalDateToLong(LocalDate localDate) {
		if (localDate == null) return NO_VALUE;
		// The digits are year, month, day: the ABS maximum date gives 99991231, the minimum
		// 19000101.
		return localDate.getYear() * 10000L + localDate.getMonthValue() * 100L + localDate.getDayOfMonth();
	}

	public static long fromDateToLong(Date date) {
		return fromLocalDateToLong(toLocalDate(date));
	}

	public static LocalDate fromLongToLocalDate(long value) {
		if (value <= 0) return null;
		// More than 8 digits means a timestamp long, e.g. 19000101120000 / 1000000 = 19000101;
		// parts out of range such as month 13 throw DateTimeException.
		if (value > 99999999L) value = value / 1000000L; // a timestamp value: keep its date
		return LocalDate.of((int) (value / 10000L), (int) (value % 10000L / 100L), (int) (value % 100L));
	}

	public static java.sql.Date fromLongToDate(long value) {
		return sql(fromLongToLocalDate(value));
	}

	public static List<java.sql.Date> fromLongListToDateList(List<Long> values) {
		if (values == null) return null;
		List<java.sql.Date> dates = new ArrayList<>(values.size());
		// Null elements stay null in the same position.
		for (Long value : values) dates.add(value == null ? null : fromLongToDate(value));
		return dates;
	}

	public static long fromLocalDateTimeToLong(LocalDateTime ldt) {
		if (ldt == null) return NO_VALUE;
		// The date long times 1,000,000 plus HHmmss: 23:59:59 on the maximum date gives
		// 99991231235959.
		return fromLocalDateToLong(ldt.toLocalDate()) * 1000000L + ldt.getHour() * 10000L + ldt.getMinute() * 100L + ldt.getSecond();
	}

	public static long fromTimestampToLong(Timestamp timestamp) {
		return fromLocalDateTimeToLong(toLocalDateTime(timestamp));
	}

	public static Timestamp fromLongToTimestamp(long value) {
		if (value <= 0) return null;
		// An 8-digit date long gives midnight of that day.
		if (value <= 99999999L) return Timestamp.valueOf(fromLongToLocalDate(value).atStartOfDay());
		// The last six digits are HHmmss, e.g. 120000 gives 12:00:00.
		long time = value % 1000000L;
		LocalDate date = fromLongToLocalDate(value / 1000000L);
		return Timestamp.valueOf(date.atTime((int) (time / 10000L), (int) (time % 10000L / 100L), (int) (time % 100L)));
	}

	public static long fromTimeToLong(Time time) {
		if (time == null) return NO_VALUE;
		LocalTime lt = time.toLocalTime();
		// Leading zeros vanish: 07:05:09 gives 70509.
		return lt.getHour() * 10000L + lt.getMinute() * 100L + lt.getSecond();
	}

	public static Time fromLongToTime(long value) {
		// Unlike the date readers, 0 is a valid time (midnight); negative values, among them
		// NO_VALUE, give null.
		if (value < 0) return null;
		return Time.valueOf(LocalTime.of((int) (value / 10000L), (int) (value % 10000L / 100L), (int) (value % 100L)));
	}

	public static java.sql.Date fromTimestampToDate(Timestamp timestamp) {
		// The date part is taken in the local wall-clock time of the timestamp.
		return timestamp == null ? null : java.sql.Date.valueOf(timestamp.toLocalDateTime().toLocalDate());
	}

	// ---- fixed dates

	public static java.sql.Date getABSMaxDate() {
		return sql(ABS_MAX_DATE);
	}

	public static java.sql.Date getABSMinDate() {
		return sql(ABS_MIN_DATE);
	}

	/**
	 * Today in the JVM default zone.
	 */
	public static java.sql.Date getTruncSysdate() {
		return sql(LocalDate.now());
	}

	public static Timestamp getSQLTimestamp(Date date, Time time) {
		if (date == null) return null;
		// A null time gives midnight; a non-null time contributes only its wall-clock part.
		return Timestamp.valueOf(toLocalDate(date).atTime(time == null ? LocalTime.MIDNIGHT : time.toLocalTime()));
	}

	/** As getSQLTimestamp(date, time), with the nanoseconds. */
	public static Timestamp getSQLTimestamp(Date date, Time time, int nanos) {
		Timestamp timestamp = getSQLTimestamp(date, time);
		// setNanos replaces the whole fraction of the second.
		if (timestamp != null) timestamp.setNanos(nanos);
		return timestamp;
	}

	public static Timestamp getTimestampForDateWithSystemTime(Date date) {
		if (date == null) return null;
		// Keeps the date and takes the current wall-clock time.
		return Timestamp.valueOf(toLocalDate(date).atTime(LocalTime.now()));
	}

	// ---- comparisons; null sorts before any value

	private static <T extends Comparable<T>> int compare(T a, T b) {
		// signum narrows every result to -1, 0 or 1, so callers may compare with ==.
		if (a == null || b == null) return a == b ? 0 : (a == null ? -1 : 1);
		return Integer.signum(a.compareTo(b));
	}

	public static int compareSQLDates(Date a, Date b) {
		return compare(toLocalDate(a), toLocalDate(b));
	}

	public static int compareSQLDateMonths(Date a, Date b) {
		// Only year and month count, so two dates in the same month compare 0.
		return compare(a == null ? null : YearMonth.from(toLocalDate(a)), b == null ? null : YearMonth.from(toLocalDate(b)));
	}

	/** withMillis false compares to the second. */
	public static int compareTimestamps(Timestamp a, Timestamp b, boolean withMillis) {
		LocalDateTime la = toLocalDateTime(a), lb = toLocalDateTime(b);
		if (!withMillis) {
			// Truncating both sides drops milliseconds and nanoseconds; a null side stays null.
			la = la == null ? null : la.truncatedTo(ChronoUnit.SECONDS);
			lb = lb == null ? null : lb.truncatedTo(ChronoUnit.SECONDS);
		}
		return compare(la, lb);
	}

	public static int compareTimes(Time a, Time b) {
		return compare(a == null ? null : a.toLocalTime(), b == null ? null : b.toLocalTime());
	}

	/** True when today lies within [dateActive, dateInactive). */
	public static boolean isActive(Date dateActive, Date dateInactive) {
		LocalDate today = LocalDate.now();
		// The interval is half-open: on the inactive date itself the item is no longer active; a
		// null bound leaves that side open.
		return (dateActive == null || !toLocalDate(dateActive).isAfter(today))
				&& (dateInactive == null || toLocalDate(dateInactive).isAfter(today));
	}

	public static <T extends Date> T getMaxDate(T a, T b) {
		// Only the date part counts, so two timestamps of the same day return a; a null b also
		// returns a, a null a returns b.
		return compareSQLDates(a, b) >= 0 ? a : b;
	}

	public static <T extends Date> T getMaxDateAcceptNull(T a, T b) {
		if (a == null) return b;
		if (b == null) return a;
		return getMaxDate(a, b);
	}

	public static <T extends Date> T getMinDateAcceptNull(T a, T b) {
		if (a == null) return b;
		if (b == null) return a;
		// On the same day a is returned.
		return compareSQLDates(a, b) <= 0 ? a : b;
	}

	// ---- arithmetic

	public static java.sql.Date getDatePlusDays(Date date, int days) {
		return date == null ? null : sql(toLocalDate(date).plusDays(days));
	}

	public static java.sql.Date getDateMinusDays(Date date, int days) {
		return getDatePlusDays(date, -days);
	}

	public static java.sql.Date getDatePlusWeeks(Date date, int weeks) {
		return date == null ? null : sql(toLocalDate(date).plusWeeks(weeks));
	}

	public static java.sql.Date getDatePlusMonths(Date date, int months) {
		// plusMonths clamps to the month's end, so the 31st plus one month gives the last day of a
		// shorter month.
		return date == null ? null : sql(toLocalDate(date).plusMonths(months));
	}

	public static java.sql.Date getDatePlusYears(Date date, int years) {
		return date == null ? null : sql(toLocalDate(date).plusYears(years));
	}

	/** Number of days between the two dates, whatever their order; 0 when one of them is missing (a container never out-scanned, a rag put back on stock). */
	public static int getNoDaysInBetween(Date a, Date b) {
		// Time of day is ignored; only calendar dates count.
		return a == null || b == null ? 0 : Math.abs((int) ChronoUnit.DAYS.between(toLocalDate(b), toLocalDate(a)));
	}

	/** Number of days between the two dates, whatever their order; 0 when one of them is missing. */
	public static int getDaysBetween(Date a, Date b) {
		return getNoDaysInBetween(a, b);
	}

	/** Whole weeks between the two dates, whatever their order. */
	public static int getNoWeeksInBetween(Date a, Date b) {
		// Integer division: 13 days give 1, 14 give 2.
		return getDaysBetween(a, b) / 7;
	}

	/** Weeks from the start week up to and including the end week. */
	public static int getNoWeeksInBetween(int startYear, int startWeek, int endYear, int endWeek) {
		// Both weeks are mapped to their Monday, and the +1 makes the count inclusive: the same
		// week gives 1, the next week 2.
		LocalDate start = getLocalDateFromYearWeekDay(startYear, startWeek, DayOfWeek.MONDAY);
		LocalDate end = getLocalDateFromYearWeekDay(endYear, endWeek, DayOfWeek.MONDAY);
		return (int) ChronoUnit.WEEKS.between(start, end) + 1;
	}

	// ---- parts of a date

	public static int getYearNumber(Date date) {
		return toLocalDate(date).getYear();
	}

	/** 1 to 12. */
	public static int getMonthNumber(Date date) {
		return toLocalDate(date).getMonthValue();
	}

	public static int getWeekNumber(Date date) {
		return getWeekNumber(toLocalDate(date));
	}

	public static int getWeekNumber(LocalDate date) {
		// ISO weeks start on Monday; early January can still be week 52 or 53 of the year before,
		// so pair it with getYearNumberOfWeek.
		return date.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR);
	}

	public static int getYearNumberOfWeek(Date date) {
		return getYearNumberOfWeek(toLocalDate(date));
	}

	public static int getYearNumberOfWeek(LocalDate date) {
		return date.get(IsoFields.WEEK_BASED_YEAR);
	}

	public static int getWeeksInYear(int year, Locale locale) {
		WeekFields wf = WeekFields.of(locale == null ? Locale.getDefault() : locale);
		// Unlike the ISO methods, this uses the locale's week rules; 1 July lies well inside the
		// year, and the range maximum is 52 or 53.
		return (int) LocalDate.of(year, 7, 1).range(wf.weekOfWeekBasedYear()).getMaximum();
	}

	/** 1 (Monday) to 7 (Sunday). */
	public static int getABSDayOfWeek(Date date) {
		return toLocalDate(date).getDayOfWeek().getValue();
	}

	public static int fromABSToJavaDayOfWeek(int absDay) {
		// 7 (Sunday) gives 1 = Calendar.SUNDAY, 1 (Monday) gives 2 = Calendar.MONDAY.
		return absDay % 7 + 1;
	}

	public static int fromJavaToABSDayOfWeek(int javaDay) {
		// Calendar.SUNDAY (1) becomes 7, any other Java day moves down by one.
		return javaDay == Calendar.SUNDAY ? 7 : javaDay - 1;
	}

	/** ABS months run from 1 to 12, Java's from 0 to 11. */
	public static int fromABSToJavaMonth(int absMonth) {
		return absMonth - 1;
	}

	public static String getDayOfTheWeek(int absDay) {
		// DayOfWeek.of throws for values outside 1 to 7.
		return DayOfWeek.of(absDay).getDisplayName(TextStyle.FULL, Locale.getDefault());
	}

	public static int getMaxDayOfMonth(int year, int javaMonth) {
		// javaMonth is 0 to 11, so 1 (February) reads YearMonth month 2.
		return YearMonth.of(year, javaMonth + 1).lengthOfMonth();
	}

	private static LocalDate getLocalDateFromYearWeekDay(int year, int week, DayOfWeek day) {
		// 4 January always lies in ISO week 1, so setting the week from there lands in the right
		// week-based year before moving to the day.
		return LocalDate.of(year, 1, 4).with(IsoFields.WEEK_OF_WEEK_BASED_YEAR, week).with(day);
	}

	/** The given Java day (Calendar.SUNDAY ...) of the ISO week of the year. */
	public static java.sql.Date getDateFromYearWeekDay(int year, int week, int javaDay) {
		// The Java day is turned into an ABS day, whose numbering matches java.time's DayOfWeek.
		return sql(getLocalDateFromYearWeekDay(year, week, DayOfWeek.of(fromJavaToABSDayOfWeek(javaDay))));
	}

	public static java.sql.Date getDateFromYearMonthDay(int year, int javaMonth, int day) {
		return sql(LocalDate.of(year, javaMonth + 1, day));
	}

	public static java.sql.Date getDateFirstDayOfWeek(Date date) {
		// Monday of the ISO week, the date itself on a Monday.
		return sql(toLocalDate(date).with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)));
	}

	public static java.sql.Date getDateLastDayOfWeek(Date date) {
		// Sunday of the week, the date itself on a Sunday.
		return sql(toLocalDate(date).with(TemporalAdjusters.nextOrSame(DayOfWeek.SUNDAY)));
	}

	public static java.sql.Date getDateABSLastDayOfWeek(Date date) {
		return getDateLastDayOfWeek(date);
	}

	/** The last Sunday before the date. */
	public static java.sql.Date getPrevEndOfWeekBeforeDate(Date date) {
		// previous is strict: a Sunday gives the Sunday seven days earlier.
		return sql(toLocalDate(date).with(TemporalAdjusters.previous(DayOfWeek.SUNDAY)));
	}

	/** The first date after the given one that falls on the ABS day of the week. */
	public static java.sql.Date getNextDayAfterDate(Date date, int absDayOfWeek) {
		// next is strict: on that weekday the result is seven days later.
		return sql(toLocalDate(date).with(TemporalAdjusters.next(DayOfWeek.of(absDayOfWeek))));
	}

	public static java.sql.Date getDateFirstDayOfMonth(Date date) {
		return sql(toLocalDate(date).withDayOfMonth(1));
	}

	public static java.sql.Date getDateLastDayOfMonth(Date date) {
		return sql(toLocalDate(date).with(TemporalAdjusters.lastDayOfMonth()));
	}

	public static java.sql.Date getLastMonthDate(Date date) {
		return getDateLastDayOfMonth(date);
	}

	public static java.sql.Date getLastMonthDate(int year, int javaMonth) {
		return sql(YearMonth.of(year, javaMonth + 1).atEndOfMonth());
	}

	public static YearMonth getPreviousYearMonth(int monthsBack) {
		return YearMonth.now().minusMonths(monthsBack);
	}

	// ---- formatting

	public static DateFormat getDefaultDateFormat() {
		// A new instance each call, because SimpleDateFormat keeps state and is not safe to share
		// between threads.
		return new SimpleDateFormat(DEFAULT_DATE_PATTERN);
	}

	public static String formatSimpleDate(Date date) {
		return date == null ? "" : getDefaultDateFormat().format(date);
	}

	public static String getDateTime() {
		return getDateTime(Calendar.getInstance());
	}

	public static String getDateTime(Calendar cal) {
		return new SimpleDateFormat(DEFAULT_DATE_PATTERN + " HH:mm:ss").format(cal.getTime());
	}

	/** The value rounded half up to the given decimals; integerDigits is the field's size, for the caller's layout. */
	public static String formatDoubleValue(double value, int integerDigits, int decimals) {
		// BigDecimal.valueOf works from the double's decimal text, so 2.345 with 2 decimals rounds
		// half up to "2.35"; negative decimals count as 0.
		return java.math.BigDecimal.valueOf(value).setScale(Math.max(decimals, 0), java.math.RoundingMode.HALF_UP).toPlainString();
	}

	// ---- time zones

	public static int getTimeZoneHrsDiff(String timezone, String otherTimezone) {
		long now = System.currentTimeMillis();
		// Offsets are taken at the current instant, so daylight saving applies; integer division
		// drops half hours, e.g. +05:30 against UTC gives 5, and an unknown ID is read as GMT by
		// TimeZone.getTimeZone.
		return (TimeZone.getTimeZone(timezone).getOffset(now) - TimeZone.getTimeZone(otherTimezone).getOffset(now)) / 3600000;
	}

	/** A zone such as "+02:00", "UTC" or "Europe/Brussels" that java.time reads. */
	public static boolean isNormalizedTimeZone(String timezone) {
		try {
			// ZoneId.of throws for unknown IDs and for null, both caught here.
			ZoneId.of(timezone);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static boolean isAvailableTimeZone(String timezone) {
		// An exact, case-sensitive match against TimeZone's region IDs; offsets such as "+02:00"
		// are not in that list.
		return Arrays.asList(TimeZone.getAvailableIDs()).contains(timezone);
	}
}
