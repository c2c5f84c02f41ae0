package obvatia.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.Calendar;

import org.junit.jupiter.api.Test;

/** The date rules that the clients' long dates, the week-based billing and the schedules rest on. */
class ABSDateUtilsTest {

	@Test
	void longDatesRoundTripAndMarkMissingValues() {
		Date date = Date.valueOf("2024-03-05");
		assertEquals(20240305L, ABSDateUtils.fromDateToLong(date));
		assertEquals(date, ABSDateUtils.fromLongToDate(20240305L));
		assertEquals(20240305140709L, ABSDateUtils.fromTimestampToLong(Timestamp.valueOf("2024-03-05 14:07:09")));
		assertEquals(Timestamp.valueOf("2024-03-05 14:07:09"), ABSDateUtils.fromLongToTimestamp(20240305140709L));
		assertEquals(-999L, ABSDateUtils.fromDateToLong(null));
		assertNull(ABSDateUtils.fromLongToDate(-999L));
		assertNull(ABSDateUtils.fromLongToDate(0L));
	}

	@Test
	void weeksAreIsoWeeksAcrossTheYearEnd() {
		Date newYear = Date.valueOf("2027-01-01");
		assertEquals(53, ABSDateUtils.getWeekNumber(newYear));
		assertEquals(2026, ABSDateUtils.getYearNumberOfWeek(newYear));
		assertEquals(2027, ABSDateUtils.getYearNumber(newYear));
		assertEquals(5, ABSDateUtils.getABSDayOfWeek(newYear)); // Friday
		assertEquals(Date.valueOf("2026-12-28"), ABSDateUtils.getDateFirstDayOfWeek(newYear));
		assertEquals(Date.valueOf("2027-01-03"), ABSDateUtils.getDateLastDayOfWeek(newYear));
		assertEquals(Date.valueOf("2026-12-28"), ABSDateUtils.getDateFromYearWeekDay(2026, 53, Calendar.MONDAY));
		assertEquals(Date.valueOf("2027-01-03"), ABSDateUtils.getDateFromYearWeekDay(2026, 53, Calendar.SUNDAY));
		assertEquals(Calendar.SUNDAY, ABSDateUtils.fromABSToJavaDayOfWeek(7));
		assertEquals(1, ABSDateUtils.fromJavaToABSDayOfWeek(Calendar.MONDAY));
		assertEquals(53, ABSDateUtils.getWeeksInYear(2026, java.util.Locale.GERMANY));
		assertEquals(4, ABSDateUtils.getNoWeeksInBetween(2026, 51, 2027, 1));
	}

	@Test
	void monthsAndPeriodsFollowTheCalendar() {
		assertEquals(Date.valueOf("2024-02-29"), ABSDateUtils.getDatePlusMonths(Date.valueOf("2024-01-31"), 1));
		assertEquals(Date.valueOf("2024-02-29"), ABSDateUtils.getLastMonthDate(2024, 1));
		assertEquals(29, ABSDateUtils.getMaxDayOfMonth(2024, ABSDateUtils.fromABSToJavaMonth(2)));
		assertEquals(Date.valueOf("2024-03-03"), ABSDateUtils.getPrevEndOfWeekBeforeDate(Date.valueOf("2024-03-04")));
		assertEquals(Date.valueOf("2024-02-25"), ABSDateUtils.getPrevEndOfWeekBeforeDate(Date.valueOf("2024-03-03")));
		assertEquals(Date.valueOf("2024-03-11"), ABSDateUtils.getNextDayAfterDate(Date.valueOf("2024-03-04"), 1));
		assertEquals(3, ABSDateUtils.getNoDaysInBetween(Date.valueOf("2024-03-04"), Date.valueOf("2024-03-01")));
		assertEquals(3, ABSDateUtils.getDaysBetween(Date.valueOf("2024-03-01"), Date.valueOf("2024-03-04")));
	}

	@Test
	void comparisonsIgnoreTimeForDatesAndMillisWhenAsked() {
		assertEquals(0, ABSDateUtils.compareSQLDates(Timestamp.valueOf("2024-03-05 23:59:00"), Date.valueOf("2024-03-05")));
		assertEquals(-1, ABSDateUtils.compareSQLDates(null, Date.valueOf("2024-03-05")));
		Timestamp a = Timestamp.valueOf("2024-03-05 10:00:00.100");
		Timestamp b = Timestamp.valueOf("2024-03-05 10:00:00.900");
		assertEquals(0, ABSDateUtils.compareTimestamps(a, b, false));
		assertEquals(-1, ABSDateUtils.compareTimestamps(a, b, true));
		LocalDate today = LocalDate.now();
		assertTrue(ABSDateUtils.isActive(Date.valueOf(today), Date.valueOf(today.plusDays(1))));
		assertTrue(!ABSDateUtils.isActive(Date.valueOf(today.minusDays(2)), Date.valueOf(today)));
	}
}
