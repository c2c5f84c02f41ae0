/*
 * Answers a new Calendar in the JVM's default time zone and locale on each call.
 */
package obvatia.util;

import java.util.Calendar;

/** The server's calendar: the default time zone and locale, as set from the database settings at start. */
public class ABSCalendar {

	private ABSCalendar() {
	}

	public static Calendar getInstance() {
		return Calendar.getInstance();
	}
}
