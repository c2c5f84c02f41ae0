/*
 * Exports and imports per-plant system settings as text lines of the form name;type;value;Y-or-N.
 * On export, the runtime class of each value picks a SysSettingEnum, and that constant's converter
 * renders the value as text. On import, the type letter picks the constant, and its converter
 * parses the text back into an object stored in a SystemSettingMinForImport. Each enum constant
 * holds one converter instance, so every export and import call shares the same number and date
 * formatters.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.MethodObject;
import obvatia.exceptions.ExceptionHandlerServer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

@Service
public class SystemSettingDebugProcessing implements MethodObject {
	private static Logger logger = LogManager.getLogger();

	/**
	 * Pairs each kind of value with the one-letter code written to the file and the converter used
	 * in both directions; FLOAT writes exactly six decimals, and INTEGER parses only whole
	 * numbers.
	 */
	enum SysSettingEnum {
		FLOAT("F", new NumberSysSettingFormatter(6, false )),
		INTEGER("I", new NumberSysSettingFormatter(0, true)),
		LONG("L", new NumberSysSettingFormatter(0, false)),
		STRING("S", new StringSysSettingFormatter()),
		CHAR("C", new StringSysSettingFormatter()),
		BOOLEAN("B", new BooleanSysSettingFormatter()),
		DATE("D", new DateSysSettingFormatter());

		private String type;
		private IConverter converter;

		SysSettingEnum(String type, IConverter c) {
			this.type = type;
			this.converter = c;
		}

		public String getType() {
			return type;
		}

		public IConverter getConverter() {
			return converter;
		}

		/**
		 * The checks run in a fixed order, and any other class falls to STRING, including String,
		 * Double and null; String.valueOf then writes null as the text "null".
		 */
		public static SysSettingEnum getEnumForValue(Object value) {
			if (value instanceof Integer) return INTEGER;
			if (value instanceof Long) return LONG;
			if (value instanceof Float) return FLOAT;
			if (value instanceof java.util.Date) return DATE;
			if (value instanceof Boolean) return BOOLEAN;
			if (value instanceof Character) return CHAR;

			// default to string in all other cases
			return STRING;
		}

		/**
		 * Unknown codes fall back to STRING. A "C" line comes back as a String, not a Character,
		 * because CHAR uses the string converter.
		 */
		public static SysSettingEnum getEnumForType(String type) {
			return switch (type) {
			case "I" -> INTEGER;
			case "L" -> LONG;
			case "F" -> FLOAT;
			case "D" -> DATE;
			case "B" -> BOOLEAN;
			case "C" -> CHAR; // converted to string on import
			default -> STRING;
			};
		}
	}

	private static class StringSysSettingFormatter implements IConverter {

		@Override
		public String asString(Object value) {
			return String.valueOf(value);
		}

		@Override
		public Object asObject(String source) {
			return source;
		}
	}

	private static class BooleanSysSettingFormatter implements IConverter {

		@Override
		public String asString(Object value) {

			return String.valueOf(value);
		}

		@Override
		public Object asObject(String source) {
			// Boolean.valueOf gives true only for "true" in any letter case; any other text, such
			// as "Y", gives false.
			return Boolean.valueOf(source);

		}
	}
	
	public static class NumberSysSettingFormatter implements IConverter {
		private NumberFormat numberFormatAmount;

		/**
		 * US locale makes the decimal separator a dot, and with grouping off, 1234567 is written
		 * as "1234567" rather than "1,234,567".
		 */
		public NumberSysSettingFormatter(int noOfDeciomals, boolean parseIntegerOnly) {
			numberFormatAmount = NumberFormat.getInstance(new Locale("en", "US"));
			numberFormatAmount.setMinimumFractionDigits(noOfDeciomals);
			numberFormatAmount.setMaximumFractionDigits(noOfDeciomals);
			numberFormatAmount.setGroupingUsed(false);
			numberFormatAmount.setParseIntegerOnly(parseIntegerOnly);

		}

		@Override
		public String asString(Object value) {
			return numberFormatAmount.format(value);
		}

		/**
		 * The result type comes from how the formatter was set up: integer-only gives Integer
		 * (INTEGER), fraction digits give Float (FLOAT, so "1.500000" becomes 1.5f), and otherwise
		 * the Number from parse is returned as is (LONG). A parse failure is logged and gives
		 * null.
		 */
		@Override
		public Object asObject(String source) {
			try {
				if (numberFormatAmount.isParseIntegerOnly()) {
					return Integer.valueOf(numberFormatAmount.parse(source).intValue());
				}

				if (numberFormatAmount.getMinimumFractionDigits() > 0) {
					return Float.valueOf(numberFormatAmount.parse(source).floatValue());
				}
				else {
					// NumberFormat.parse returns a Long when the text is whole and fits, otherwise
					// a Double, so "12.5" under the LONG type comes back as a Double.
					return numberFormatAmount.parse(source);
				}

			} catch (ParseException e) {
				logger.error("", e);
				return null;
			}
		}
	}

	/**
	 * Extends SimpleDateFormat so that format and parse are inherited directly.
	 */
	private static class DateSysSettingFormatter extends SimpleDateFormat implements IConverter {
		public DateSysSettingFormatter() {
			// Export and import use the same pattern, so a value round-trips only as far as that
			// pattern preserves it.
			super("dd-MM-yyyy");
		}

		@Override
		public String asString(Object value) {
			return format(value);
		}

		/**
		 * A date that does not parse is logged and yields a null value, so that setting is still
		 * imported and the rest of the file continues.
		 */
		@Override
		public Object asObject(String source) {
			try {
				return parse(source);
			} catch (ParseException e) {
				logger.error("", e);
				return null;
			}
		}
	}

	private interface IConverter {
		String asString(Object value);
		Object asObject(String source);
	}

	/**
	 * Writes one line per entry in the map's iteration order, each ending in ";" and CRLF. The
	 * writer is flushed but not closed, so the caller keeps ownership of it.
	 */
	public void exportSystemSettingsPerPlant(BufferedWriter fileOutput, Map<String, SystemSettingMin> systemSettingPerPlant) throws IOException {
		for (Map.Entry<String, SystemSettingMin> entry : systemSettingPerPlant.entrySet()) {
			SystemSettingMin ss = entry.getValue();
			SysSettingEnum e = SysSettingEnum.getEnumForValue(ss.getValue());
			fileOutput.write(
					entry.getKey()	+ ";"
							+ e.getType() + ";"
							+ e.getConverter().asString(ss.getValue()) + ";"
							+ (ss.isUsedAsDefault() ? "Y" : "N") + ";"
					);
			fileOutput.write("\r\n");
		}
		fileOutput.flush();
	}

	/**
	 * Any exception is logged, and the settings read up to that point are returned; this covers a
	 * missing file and a line with fewer than four fields. A name that appears twice keeps its
	 * last value.
	 */
	public Map<String, SystemSettingMin> importSystemSettingsPerPlantForDebug(String fileName) throws IOException {
		Map<String, SystemSettingMin> systemSettingsPerPlant = new HashMap<>();

		Path path = Paths.get(fileName);
		try (BufferedReader bufferedReader = Files.newBufferedReader(path, Charset.forName("ISO-8859-1"))) {
			String importLine = null;

			while ((importLine = bufferedReader.readLine()) != null) {
				int position = 0;
				String name;
				SysSettingEnum e;
				boolean useAsDefault;

				// split drops trailing empty strings, so the final ";" written by export adds no
				// fifth field.
				String importline[] = importLine.split(";");

				name = importline[position++];
				String type = importline[position++];
				String valStr = importline[position++];
				// Only an exact "Y" marks the setting as a default; "y" or an empty field count as
				// false.
				useAsDefault = "Y".equals(importline[position++]);
				e = SysSettingEnum.getEnumForType(type);
				SystemSettingMinForImport ssMin = new SystemSettingMinForImport();
				ssMin.setValue(e.getConverter().asObject(valStr));
				ssMin.setUseAsDefault(useAsDefault);
				systemSettingsPerPlant.put(name, ssMin);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}
		return systemSettingsPerPlant;
	}

}
