/*
 * Converts between java.sql or java.time values and plain long numbers whose decimal digits hold
 * the fields: yyyyMMddHHmmss for date-times, yyyyMMdd for dates and HHmmss for times. The
 * date-time encoder moves the value from its named zone to UTC before packing it. The decoder
 * reads the number as UTC and returns it in the JVM default zone. The java.sql overloads unwrap
 * their value and delegate to the java.time versions. A null input always encodes to -999, and any
 * long that is zero or negative always decodes to null, so the sentinel maps back to null.
 */
package obvatia.util;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.TimeZone;

public class ABSDateUtilsJavaScript {

	/**
	 * Only static methods; instances are never created.
	 */
	private ABSDateUtilsJavaScript(){}
	
	/**
	 * Convert from corresponding Timestamp in the provided Time Zone to long UTC
	 * @param timestamp
	 * @param timestampTimeZone
	 * @return long UTC
	 */
	public static long fromTimestampToLongUTC(Timestamp timestamp, String timestampTimeZone){
	  
		if(timestamp == null){
			return -999;
		}
		return fromLocalDateTimeToLongUTC(timestamp.toLocalDateTime(), timestampTimeZone);
	}
	
	/**
	 * Convert from corresponding LocalDateTime in the provided Time Zone to long UTC
	 * @param localDateTime
	 * @param localDateTimeZone
	 * @return long UTC
	 */	
	public static long fromLocalDateTimeToLongUTC(LocalDateTime localDateTime, String localDateTimeZone){
		
		if(localDateTime == null){
			return -999;
		}	
		// SHORT_IDS lets abbreviations such as "EST" resolve to full region IDs, while other IDs
		// are parsed normally. An unknown zone makes ZoneId.of throw.
		LocalDateTime utcLocalDateTime = ZonedDateTime.of(localDateTime, ZoneId.of(localDateTimeZone, ZoneId.SHORT_IDS)).withZoneSameInstant(ZoneId.of("UTC")).toLocalDateTime();
		
		// Each field is shifted into its own decimal slot, so the digits read yyyyMMddHHmmss. For
		// example, a UTC time of 14:07:09 contributes 14*10000 + 7*100 + 9 = 140709 to the low six
		// digits.
		return ((long)utcLocalDateTime.getYear()*10000000000L)
			+ ((long)utcLocalDateTime.getMonthValue()*100000000) 
			+ ((long)utcLocalDateTime.getDayOfMonth()*1000000)
			+ ((long)utcLocalDateTime.getHour()*10000)
			+ ((long)utcLocalDateTime.getMinute()*100)
			+ (long)utcLocalDateTime.getSecond();				
	}
	
	/**
	 * Convert from long UTC to corresponding Timestamp in the default Time Zone
	 * @param dateTimeValue
	 * @return Timestamp
	 */
	public static Timestamp fromLongUTCToTimestamp(long dateTimeValue){
		
		if(dateTimeValue<=0){
			return null;
		}
		LocalDateTime localDateTime = fromLongUTCToLocalDateTime(dateTimeValue);
		// The encoder's zone is not kept in the number, so the result is in the server's default
		// zone, whatever zone was used to encode it.
		return (localDateTime!=null) ? Timestamp.valueOf(localDateTime) : null;
	}	
	
	/**
	 * Convert from long UTC to corresponding LocalDateTime in the default Time Zone
	 * @param dateTimeValue
	 * @return LocalDateTime
	 */	
	public static LocalDateTime fromLongUTCToLocalDateTime(long dateTimeValue){
		
		if(dateTimeValue<=0){
			return null;
		}
		// Each field is peeled off by modulo and division. An invalid field, such as month 13,
		// makes ZonedDateTime.of throw DateTimeException rather than return null.
		int year = (int) (dateTimeValue / 10000000000L);
		int month = (int) ((dateTimeValue % 10000000000L) / 100000000L);
		int day =(int) ((dateTimeValue % 100000000L) / 1000000L);
		int hour = (int) ((dateTimeValue % 1000000L) / 10000L);
		int minute = (int) ((dateTimeValue % 10000L) / 100L);
		int second = (int) (dateTimeValue % 100L);
		
		// The result is UTC shifted to TimeZone.getDefault(), so the same number yields different
		// wall times on servers set to different zones.
		return ZonedDateTime.of(year, month, day, hour, minute, second, 0, ZoneId.of("UTC")).withZoneSameInstant(TimeZone.getDefault().toZoneId()).toLocalDateTime();		
	}
	
	/**
	 * Convert from corresponding Date to long
	 * @param date
	 * @return long
	 */
	public static long fromDateToLong(Date date){

		if(date == null){
			return -999;
		}
		return fromLocalDateToLong(date.toLocalDate());
	}
	
	/**
	 * Convert from corresponding LocalDate to long
	 * @param localDate
	 * @return long
	 */	
	public static long fromLocalDateToLong(LocalDate localDate){

		if(localDate == null){
			return -999;
		}
		// No zone conversion is made here; the date's own fields are packed as yyyyMMdd.
		return ((long)localDate.getYear()*10000L)
			+ ((long)localDate.getMonthValue() * 100) 
			+ ((long)localDate.getDayOfMonth());		
	}
	
	/**
	 * Convert from long to corresponding Date
	 * @param dateValue
	 * @return Date
	 */
	public static Date fromLongToDate(long dateValue){

		if(dateValue <= 0){
			return null;
		}
		LocalDate localDate = fromLongToLocalDate(dateValue);
		return (localDate != null) ? Date.valueOf(localDate) : null;
	}
	
	/**
	 * Convert from long to corresponding LocalDate
	 * @param dateValue
	 * @return LocalDate
	 */	
	public static LocalDate fromLongToLocalDate(long dateValue){
		
		if(dateValue <= 0){
			return null;
		}
		// LocalDate.of throws for impossible values, such as day 31 in a 30-day month.
		int year = (int) (dateValue / 10000L);
		int month = (int) ((dateValue % 10000L) / 100L);
		int day = (int) (dateValue % 100L);
		
		return LocalDate.of(year, month, day);			
	}	
	
	/**
	 * Convert from corresponding Time to long
	 * @param time
	 * @return long
	 */
	public static long fromTimeToLong(Time time){

		if(time == null){
			return -999;
		}
		return fromLocalTimeToLong(time.toLocalTime());
	}
	
	/**
	 * Convert from corresponding LocalTime to long
	 * @param localTime
	 * @return long
	 */	
	public static long fromLocalTimeToLong(LocalTime localTime){

		if(localTime == null){
			return -999;
		}
		// Nanoseconds are dropped. For example, 09:05:30 packs to 9*10000 + 5*100 + 30 = 90530.
		// Midnight packs to 0, which the decoders below turn back into null.
		return ((long)localTime.getHour()*10000)
			+ ((long)localTime.getMinute() * 100) 
			+ ((long)localTime.getSecond());				
	}

	/**
	 * Convert from long to corresponding Time
	 * @param timeValue
	 * @return Time
	 */
	public static Time fromLongToTime(long timeValue){

		// 00:00:00 encodes to 0 and is caught by this check, so midnight comes back as null rather
		// than as a Time.
		if(timeValue <= 0){
			return null;
		}
		LocalTime localTime = fromLongToLocalTime(timeValue);
		return (localTime != null) ? Time.valueOf(localTime) : null;
	}
	
	/**
	 * Convert from long to corresponding LocalTime
	 * @param timeValue
	 * @return LocalTime
	 */	
	public static LocalTime fromLongToLocalTime(long timeValue){

		if(timeValue <= 0){
			return null;
		}
		// For example, 90530 splits into hour 9, minute 5 (0530 / 100) and second 30. LocalTime.of
		// throws when any part is out of range.
		int hour = (int) (timeValue / 10000L);
		int minute = (int) ((timeValue % 10000L) / 100L);
		int second = (int) (timeValue % 100L);
		
		return LocalTime.of(hour, minute, second);			
	}	
}
