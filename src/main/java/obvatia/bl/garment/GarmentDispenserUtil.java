/*
 * Static helpers for garment dispenser import and export: database lookups of dispenser IDs and
 * legacy product or size codes, export file names and quoted export fields, cutting a field out of
 * an import line between two indexes, choosing the export charset from a plant setting, and
 * parsing the date layouts the interfaces use. Most turn bad or missing input into a fallback
 * value (-1, null, an empty string or the input itself); convertStringToDate instead throws
 * IllegalArgumentException when no pattern matches.
 */
package obvatia.bl.garment;

import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSCalendar;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSStringUtils;

import java.nio.charset.Charset;
import java.sql.Date;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Calendar;
import java.util.stream.Stream;

public class GarmentDispenserUtil {

	private GarmentDispenserUtil(){}
	
	protected static final int TABLE_TYPE_PRODUCT     = 1;
	
	/**
	 * Returns -1 when no GARMENTDISPENSER row has this customer and code; any other exception from
	 * the lookup is not caught here.
	 */
	public static long getIDForCustomerAndCode(long customerID, String unit) throws ServerArchipelException{
		try{
			return HelperService.getIDByCode("GARMENTDISPENSER", "GARMENTDISPENSER_ID", "CUSTOMER_ID", Long.valueOf(customerID),
																"CODE", unit); 	
		}
		catch (ExhaustedResultSetException ex){
			return -1;
		}
	}

	public static String getKRFileName(boolean isEnhanced){
		String result = "";
		// Enhanced names are 's', a second-precision timestamp and '.dat'; the short form is 'S',
		// one month character, day, hour, minute and '.TXT'.
		if (isEnhanced){
			result = "s";
            SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");    
			result += f.format(ABSCalendar.getInstance().getTime());
			result += ".dat";
		}
		else{
			result = "S";
			Calendar cal = ABSCalendar.getInstance();
			int monthCode = cal.get(Calendar.MONTH)+1;
			// Months 1 to 9 stay one digit and 10, 11 and 12 become A, B and C, so November starts
			// the name with 'SB'.
			if (monthCode < 10){
				result += String.valueOf(monthCode);
			} 
			else{
				if (monthCode == 10){
					result += "A";
				}
				else{
					if (monthCode == 11){
						result += "B";
					}
					else{
						result += "C";
					}
				}
			}
			result += ABSStringUtils.fill2chars(String.valueOf(cal.get(Calendar.DAY_OF_MONTH)));
			result += ABSStringUtils.fill2chars(String.valueOf(cal.get(Calendar.HOUR_OF_DAY)));
			result += ABSStringUtils.fill2chars(String.valueOf(cal.get(Calendar.MINUTE)));			
			result += ".TXT";
		}
		return result;
	}
	
  /**
   * Returns the trimmed text from prevIdx + 2 up to, not including, nextIdx - 1; for prevIdx 3 and
   * nextIdx 10 that is characters 5 to 8.
   */
  public static String getStrUnimat(int prevIdx, int nextIdx, String importLine) {
        if (prevIdx < 0) return "";
        if (prevIdx + 2 > importLine.length()) return "";
        if ("".equals(importLine)) return "";
        // An empty or inverted range, as when nextIdx is 6 and prevIdx is 3 or more, yields an
        // empty string instead of a substring call.
        if (nextIdx < 1 || prevIdx + 2 >= nextIdx - 1) {
            return "";
        } else {
            return importLine.substring(prevIdx + 2, nextIdx - 1).trim();
        }
    }  	
	
	public static Charset getAsciiCharset(){
		
		// 7 is used whenever the plant setting cannot be read for any reason, such as having no
		// current session.
		int chset = 7;
        try{
            chset = Main.getBean(SystemSettingsAndModulesMgr.class).getIntSettingValue(ServerSessionMgr.getCurrentSession().getCurrentBusinessUnit().getPlant(), "EXPORTCHARSET");
		}
		catch(Exception ex){
			chset = 7;
		}
		String charsetName = ABSStringUtils.getCharsetForSystemSetting(chset);
		return Charset.forName(charsetName);
	}

	public static Date getDateFromString(String str){
		
		return getDateFromString(str, 9);  
	}
	
	
 public static Date getSQLDateFromString(String input){
	 java.util.Date result = null;
	 // SimpleDateFormat is lenient by default, so an out-of-range month or day rolls over into a
	 // later date instead of failing.
	 SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
		try {
			result = df.parse(input);		
		} catch (ParseException pex){
			result = null;
		}	

	 if (result != null){	 	
   Calendar cal = ABSCalendar.getInstance();
   cal.setTime(result);
					 
   return new java.sql.Date(cal.getTime().getTime());
	 }

	 return null;
 	}
 	
 	public static String getExportStr(String strRead, int posNr){
		 // Null or empty input yields a pair of double quotes; otherwise the text is cut to posNr
		 // characters and quoted, so ABCDEF with posNr 4 gives "ABCD".
		 String hlpStr = "\"\"";
		 if (strRead != null){
		 	if (!"".equals(strRead)){
			if (strRead.length() > posNr){
				hlpStr = "\"" + strRead.substring(0, posNr) + "\"";
			}
			else{
				hlpStr = "\"" + strRead + "\"";
			}	
				}
		 }		
		 return hlpStr;
	}

	
 	/**
 	 * Modulo 9 reads ddMMyyyy; modulo 8 reads yyyyMMdd, since the offset of 4 wraps the year
 	 * positions to 0 to 4 and moves month and day to 4 to 6 and 6 to 8.
 	 */
 	public static Date getDateFromString(String str, int modulo){
		if (str == null || "".equals(str.trim()))
			return null;
		 
		// Only 8 shifts the offset; any modulo above 8 reads as 9 does, because 4 and 8 stay
		// unchanged by the remainder.
		int base = 0;		
		switch (modulo) {
			case 8 : base = 4; break;
			case 9 : base = 0; break;
			default : base = 0; break;
		}
		
		int offset = base;
		try { 
			// Only year, month and day are set below, so the time-of-day fields keep whatever this
			// ABSCalendar instance carries.
			Calendar cal = ABSCalendar.getInstance();	
			String dummyStr = null;
			Integer dummyInteger = null;
			
			dummyStr = str.substring((4+offset) % modulo, (8+offset) % modulo);
			dummyInteger = Integer.valueOf(dummyStr);
			int year = dummyInteger.intValue();
			if (year < 1900 || year > 9999){
				return null;
			} else {
				cal.set(java.util.Calendar.YEAR, year);
			}
			
			// The month lies between day and year: 4 to 6 for modulo 8, 2 to 4 for modulo 9.
			dummyStr = str.substring(2+offset/2, 4+offset/2);
			dummyInteger = Integer.valueOf(dummyStr);
			int month = dummyInteger.intValue();
			if (month < 1 || month > 12){
				return null;
			} else {
				cal.set(java.util.Calendar.MONTH, ABSDateUtils.fromABSToJavaMonth(dummyInteger.intValue()));
			}		
			
			//determine days per month for month and year
			int maxDayOfMonth = ABSDateUtils.getMaxDayOfMonth(year,ABSDateUtils.fromABSToJavaMonth(month));
			dummyStr = str.substring(offset*3/2, 2+offset*3/2);
			dummyInteger = Integer.valueOf(dummyStr);
			if (dummyInteger.intValue() < 1 || dummyInteger.intValue() > maxDayOfMonth){
				return null;
			} else {
				cal.set(Calendar.DAY_OF_MONTH, dummyInteger.intValue());
			}
				
			return new java.sql.Date(cal.getTime().getTime());
						
		} catch (Exception ex){
			// malformed input yields no date
		}
		
		// Reached when any substring or number parse fails, such as a string that is too short or
		// holds non-digits.
		return null;
	} 
	
	public static String getLegacyCode(String code, int table){
		// Null or empty codes come back unchanged without a lookup.
		if (code == null || "".equals(code)) return code;
		String rtn = "";
		String[] codeFld = new String[1];
		codeFld[0] = "CODE";
		String[] codeVal = new String[1];
		codeVal[0] = code;
		
		String tableName = "";
		String fldName = "";
		if (table == TABLE_TYPE_PRODUCT){
			tableName = "PRODUCT";
			fldName   = "LEGACYPRODUCTCODE";			
		}
		else{
			tableName = "SIZEDEFINITION";
			fldName = "LEGACYSIZECODE";
		}
		
		try{
			rtn = (String) HelperService.getObjectByCode(tableName, fldName, 1, codeFld, codeVal);
		}
		catch(Exception ex){
			rtn = "";
		}
		
		// A failed lookup, a non-string result or an empty legacy value all fall back to the given
		// code.
		if (rtn == null || "".equals(rtn))
			return code;
		
		return rtn;
	}
	
   public static java.util.Date convertStringToDate(String input) {
        DateTimeFormatter[] parseDateTimeFormatters = Stream.of("yyyy-MM-dd HH:mm:ss","yyyyMMddHHmmss")
                .map(DateTimeFormatter::ofPattern).toArray(DateTimeFormatter[]::new);
        DateTimeFormatter[] parseDateFormatters = Stream.of("yyyy-MM-dd","yyyyMMdd")
                .map(DateTimeFormatter::ofPattern).toArray(DateTimeFormatter[]::new);

        // Date-time patterns go first because parse must consume the whole text; an 8-digit or
        // dashed date fails them and reaches the date-only patterns, which give midnight in the
        // system zone.
        for (DateTimeFormatter formatter : parseDateTimeFormatters) {
            try {
                LocalDateTime localDateTime = LocalDateTime.parse(input, formatter);
                return java.util.Date.from(localDateTime
                        .atZone(ZoneId.systemDefault())
                        .toInstant());
            } catch (DateTimeParseException ignored) {
            }
        }
        for (DateTimeFormatter formatter : parseDateFormatters) {
            try {
                LocalDate localDate = LocalDate.parse(input, formatter);
                return java.util.Date.from(localDate
                        .atStartOfDay(ZoneId.systemDefault())
                        .toInstant());
            } catch (DateTimeParseException ignored) {
            }
        }
        // Reached only when none of the four patterns matches the whole input.
        throw new IllegalArgumentException();
    }
}
