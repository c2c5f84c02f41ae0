/*
 * Converts between JDBC dates and timestamps, java.time values and long numbers whose digits
 * follow yyyyMMddHHmmss (or a shorter date-only form) as exchanged with mobile apps. Each
 * ForMobile method asks useDateTimeAPI, given the app code and version, whether to take the
 * java.time path or the older ABSDateUtils path. On the java.time path, timestamps travel as UTC
 * digits and are shifted to or from the zone held at index 1 of the DatabaseSettingsCache
 * locale-and-timezone list. The values -999 and 0 act as markers for no value: null inputs produce
 * -999, and the reverse conversions return null for either marker.
 */
package obvatia.util;

import obvatia.bl.Main;
import obvatia.proxy.MobileAppCode;
import obvatia.server.DatabaseSettingsCache;

import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;

public class ABSMobileUtils {

	private ABSMobileUtils() {
		super();
	}
	
	/**
	 * Both branches turn the date into a long; only the conversion helper differs, so the same
	 * calendar day may be encoded differently depending on the app's version.
	 */
	public static long fromDateToLongForMobile(Date date, MobileAppCode mobileAppCode, double raVersion) {
		return (useDateTimeAPI(mobileAppCode, raVersion))
				? ABSDateUtils.fromLocalDateToLong(date.toLocalDate())
				: ABSDateUtils.fromDateToLong(date);
	}

	public static long convertTimestampToZonedDateTimeUtcLong(Timestamp timestamp) { 
		// A null timestamp becomes the -999 marker, which fromLongUtcToZonedDateTime and
		// fromLongZonedDateTimeToTimestamp treat as no value.
		if (timestamp == null) return -999L;
		ArrayList<String> localeAndTimezone = (ArrayList<String>) Main.getBean(DatabaseSettingsCache.class).getDatabaseSettingsLocaleAndTimezone();
		// The timestamp's wall-clock fields are read as time in the configured database zone and
		// then moved to UTC, so a local 14:30:00 in a zone two hours ahead of UTC is written as
		// 12:30:00.
		ZonedDateTime zdt = timestamp.toLocalDateTime().atZone(ZoneId.of(localeAndTimezone.get(1)))
				.withZoneSameInstant(ZoneId.of("UTC"));
		
		// The formatted text is fourteen digits, so it fits in a long and keeps chronological
		// order when compared numerically.
		return Long.parseLong(zdt.format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")));
	}
	
	public static long fromTimestampToLongForMobile(Timestamp timestamp, MobileAppCode mobileAppCode, double mobileAppVersion) {
		return (useDateTimeAPI(mobileAppCode, mobileAppVersion))
				? convertTimestampToZonedDateTimeUtcLong(timestamp)
				: ABSDateUtils.fromTimestampToLong(timestamp);
	}
	
	public static ZonedDateTime fromLongUtcToZonedDateTime(long zonedDateTimeLong) {
		// Zero and -999 are both treated as no value, so they never reach the parser.
		if (zonedDateTimeLong == 0 || zonedDateTimeLong == -999L) return null;

		ArrayList<String> localeAndTimezone = (ArrayList<String>) Main.getBean(DatabaseSettingsCache.class).getDatabaseSettingsLocaleAndTimezone();
		// This reverses the conversions that write UTC digits: the digits are read as UTC and
		// shifted into the configured zone, with three-letter zone IDs resolved through
		// ZoneId.SHORT_IDS.
		return LocalDateTime.parse(String.valueOf(zonedDateTimeLong),
			DateTimeFormatter.ofPattern("yyyyMMddHHmmss"))
			.atZone(ZoneId.of("UTC"))
			.withZoneSameInstant(ZoneId.of(localeAndTimezone.get(1), ZoneId.SHORT_IDS));
	}
	
	public static Timestamp fromLongZonedDateTimeToTimestamp(long zonedDateTimeLong) {
		if (zonedDateTimeLong == 0 || zonedDateTimeLong == -999L) return null;
		ZonedDateTime zonedDateTime = fromLongUtcToZonedDateTime(zonedDateTimeLong);
		// Timestamp.valueOf keeps the wall-clock fields of the zone-shifted time, so the result
		// shows local time in the configured zone, not UTC.
		if (zonedDateTime != null) return Timestamp.valueOf(zonedDateTime.toLocalDateTime());
		return null;
	}
	
	public static Timestamp fromLongToTimestampForMobile(long timestampLong, MobileAppCode mobileAppCode, double mobileAppVersion) {
		return (useDateTimeAPI(mobileAppCode, mobileAppVersion))
				? fromLongZonedDateTimeToTimestamp(timestampLong)
				: ABSDateUtils.fromLongToTimestamp(timestampLong);
	}
	
	public static Date fromLongLocalDateToDateForMobile(long dateLong, MobileAppCode mobileAppCode, double mobileAppVersion) {
		return (useDateTimeAPI(mobileAppCode, mobileAppVersion))
				? Date.valueOf(ABSDateUtils.fromLongToLocalDate(dateLong)) 
				: ABSDateUtils.fromLongToDate(dateLong); //the *java.sql* method
	}
	
	public static Date fromLongLocalDateTimeToDateForMobile(long localDateTimeLong, MobileAppCode mobileAppCode, double mobileAppVersion) {
		LocalDateTime localDateTime = fromLongToLocalDateTimeForMobile(localDateTimeLong, mobileAppCode, mobileAppVersion );
		if (localDateTime == null) return null;

		// The legacy branch ignores the LocalDateTime computed above and decodes the original long
		// again through ABSDateUtils.fromLongToTimestamp.
		return (useDateTimeAPI(mobileAppCode, mobileAppVersion) )
				? Date.valueOf(localDateTime.toLocalDate())
				: new Date(ABSDateUtils.fromLongToTimestamp(localDateTimeLong).getTime()); //the *java.sql* method

	}
	
	
	public static long fromLocalDateTimeToUtcLong(LocalDateTime localDateTime) {
		// The null check mirrors convertTimestampToZonedDateTimeUtcLong and returns the same -999
		// marker.
		if (localDateTime == null) return -999L;
		
		ArrayList<String> localeAndTimezone = (ArrayList<String>) Main.getBean(DatabaseSettingsCache.class).getDatabaseSettingsLocaleAndTimezone();
		ZonedDateTime zdt = localDateTime.atZone(ZoneId.of(localeAndTimezone.get(1), ZoneId.SHORT_IDS))
			.withZoneSameInstant(ZoneId.of("UTC"));

		return Long.parseLong(zdt.format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")));
	}
	
	public static long fromLocalDateTimeToLongForMobile(LocalDateTime localDateTime, MobileAppCode mobileAppCode, double mobileAppVersion ) {
		return (useDateTimeAPI(mobileAppCode, mobileAppVersion))
				? fromLocalDateTimeToUtcLong(localDateTime)
				: ABSDateUtils.fromTimestampToLong(Timestamp.valueOf(localDateTime));
	}
	
	public static long fromLocalDateToLongForMobile(LocalDate localDate, MobileAppCode mobileAppCode, double mobileAppVersion ) {
		return (useDateTimeAPI(mobileAppCode, mobileAppVersion))
			? ABSDateUtils.fromLocalDateToLong(localDate)
			:  ABSDateUtils.fromDateToLong(Date.valueOf(localDate));
	}
	
	public static Date fromLongToDateForMobile(long localDate, MobileAppCode mobileAppCode, double mobileAppVersion ) {
		return (useDateTimeAPI(mobileAppCode, mobileAppVersion))
				? Date.valueOf(ABSDateUtils.fromLongToLocalDate(localDate))
				: ABSDateUtils.fromLongToDate(localDate);
	}
	
	public static LocalDateTime fromLongToLocalDateTimeForMobile(Long localDateTime, MobileAppCode mobileAppCode, double mobileAppVersion ) {
		// The parameter is a boxed Long, so null is checked before the comparisons that unbox it.
		if (localDateTime == null || localDateTime == 0 || localDateTime == -999L) return null;
		
		LocalDateTime dateTime = null;
		// values longer than 8 digits carry a UTC time, shorter ones are plain dates
		if (useDateTimeAPI(mobileAppCode, mobileAppVersion)) {
			
			// The digit count decides the format: 14-digit values are UTC date-times, and values
			// of 8 digits or fewer are dates that map to midnight.
			if (String.valueOf(localDateTime).length() > 8) {
				ZonedDateTime zonedDateTime = fromLongUtcToZonedDateTime(localDateTime);
				if (zonedDateTime != null) {
					dateTime = zonedDateTime.toLocalDateTime();
				}
			} else {
				dateTime = ABSDateUtils.fromLongToLocalDate(localDateTime).atStartOfDay();
			}
		} 
		// The legacy branch is used when the app is not on the java.time path, or when that path
		// produced no value; it applies the same 8-digit test.
		return (useDateTimeAPI(mobileAppCode, mobileAppVersion) && dateTime != null)
				? dateTime
				: (String.valueOf(localDateTime).length() > 8)
					? ABSDateUtils.fromLongToTimestamp(localDateTime).toLocalDateTime()
					: ABSDateUtils.fromLongToDate(localDateTime).toLocalDate().atStartOfDay();
	}
	

	public static LocalDateTime fromLongToLocalDateTimeNoTimeForMobile(long localDateTime, MobileAppCode mobileAppCode, double mobileAppVersion ) {
		LocalDateTime lDateTime = fromLongToLocalDateTimeForMobile(localDateTime, mobileAppCode, mobileAppVersion);
		// Any time of day is cut back to midnight, and null passes through unchanged.
		return lDateTime != null
					? lDateTime.toLocalDate().atStartOfDay()
					: null;
	}

	
	// NOTE: If the version is RA or ECA the latest version will use the new method JAVA8 for dates
	private static boolean useDateTimeAPI(MobileAppCode mobileAppCode, double mobileAppVersion ) {
		// Only RA from version 1014.0 and ECA from version 100.0 use java.time, so RA at 1013.9
		// stays on the legacy path, and every other code returns false. A null app code throws
		// NullPointerException from the enum switch.
		return (switch (mobileAppCode) {
				case RA -> mobileAppVersion >= 1014.0;
				case ECA -> mobileAppVersion >= 100.0;
				default -> false;
		});
				
	}
	
}
