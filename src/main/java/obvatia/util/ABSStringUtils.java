/*
 * Static string helpers for fixed-width export fields, log output, locale and charset lookups,
 * Oracle error messages and CLOB reading. The padding methods all use one private repeat helper,
 * which yields nothing for a count of zero or less, so none of them shortens a string unless its
 * name says it trims. Date formatters are made on each call, because SimpleDateFormat is not
 * thread safe.
 */
package obvatia.util;

import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.sql.Clob;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** String helpers of the server: padding for fixed-width exports and logs, locales, stack traces. */
public class ABSStringUtils {

	/**
	 * A local part of word characters and the listed symbols, an at sign, a domain of word
	 * characters, dots and hyphens, then a dot and at least two letters.
	 */
	private static final Pattern EMAIL = Pattern.compile("^[\\w!#$%&'*+/=?`{|}~^.-]+@[\\w.-]+\\.[A-Za-z]{2,}$");
	/**
	 * ORA-, five digits, an optional colon and the rest of that line.
	 */
	private static final Pattern ORA_ERROR = Pattern.compile("ORA-\\d{5}:?[^\\n]*");

	private ABSStringUtils() {
	}

	public static boolean isEmpty(String s) {
		// Blank strings count as empty too.
		return s == null || s.trim().isEmpty();
	}

	private static String repeat(char c, int n) {
		return n <= 0 ? "" : String.valueOf(c).repeat(n);
	}

	/** Pads on the right to the given length; a longer string is kept whole. */
	public static String rightPad(String s, int length, char c) {
		s = s == null ? "" : s;
		// rightPad("AB", 5, '.') gives "AB..."; for a string longer than the length, the count is
		// negative and nothing is added.
		return s + repeat(c, length - s.length());
	}

	/** Pads on the right or cuts to exactly the given length. */
	public static String rightPadAndTrim(String s, int length, char c) {
		String r = rightPad(s, length, c);
		// rightPadAndTrim("ABCDEFG", 3, ' ') gives "ABC"; a negative length gives an empty string.
		return r.length() > length ? r.substring(0, Math.max(length, 0)) : r;
	}

	/** Appends the given number of fill characters. */
	public static String RightPad(String s, int count, char c) {
		// Unlike rightPad, the count is added whatever the length: RightPad("AB", 3, '.') gives
		// "AB...".
		return (s == null ? "" : s) + repeat(c, count);
	}

	/** Pads on the left to the given length; a longer string is kept whole. */
	public static String LeftPad(String s, int length, char c) {
		s = s == null ? "" : s;
		// LeftPad("7", 2, '0') gives "07", while fill2chars("123") stays "123".
		return repeat(c, length - s.length()) + s;
	}

	public static String LeftPad(String s, int length) {
		return LeftPad(s, length, ' ');
	}

	/** Pads on the left or cuts (keeping the start) to exactly the given length. */
	public static String LeftPadAndTrim(String s, int length, char c) {
		String r = LeftPad(s, length, c);
		// The original string is cut, not the padded one: LeftPadAndTrim("12345", 3, '0') gives
		// "123".
		return r.length() > length ? (s == null ? "" : s).substring(0, Math.max(length, 0)) : r;
	}

	/** A field of exactly the given length, blanks for null. */
	public static String getFixLengthString(String s, int length) {
		return rightPadAndTrim(s, length, ' ');
	}

	public static String fill2chars(String s) {
		return LeftPad(s, 2, '0');
	}

	public static String rightTrim(String s) {
		// Removes only trailing whitespace, line breaks included.
		return s == null ? null : s.replaceAll("\\s+$", "");
	}

	public static String truncate(String s, int maxLength) {
		return s == null || s.length() <= maxLength ? s : s.substring(0, maxLength);
	}

	public static String substr(String s, int maxLength) {
		return truncate(s, maxLength);
	}

	public static void concatenateStringsToStringBuilder(StringBuilder sb, String... strings) {
		for (String s : strings) sb.append(s);
	}

	public static String replaceLineBreaksTabs(String s, String replacement) {
		// Each run of line breaks and tabs becomes one replacement; quoteReplacement keeps any $
		// and \ in the replacement literal.
		return s == null ? null : s.replaceAll("[\\r\\n\\t]+", Matcher.quoteReplacement(replacement));
	}

	/** Upper case for LIKE searches, without expanding characters such as the German sharp s. */
	public static String getUpperValueSpecialCasing(String s) {
		if (s == null) return null;
		StringBuilder sb = new StringBuilder(s.length());
		// Upper-casing one character at a time keeps the length: Character.toUpperCase leaves ß as
		// it is, where String.toUpperCase would turn it into SS.
		for (int i = 0; i < s.length(); i++) sb.append(Character.toUpperCase(s.charAt(i)));
		return sb.toString();
	}

	public static boolean isValidEmail(String email) {
		return email != null && EMAIL.matcher(email.trim()).matches();
	}

	/** The first ORA-nnnnn message in the text, or the text itself. */
	public static String extractORAErrorCode(String text) {
		if (text == null) return null;
		Matcher m = ORA_ERROR.matcher(text);
		// The match is trimmed, and text without any ORA code comes back whole.
		return m.find() ? m.group().trim() : text;
	}

	// ---- locales and charsets

	/** A language code ("nl"), or language_country ("nl_BE"). */
	public static Locale getLocale(String code) {
		return getLocaleFromString(code);
	}

	public static Locale getLocaleFromString(String s) {
		if (s == null || s.isBlank()) return Locale.getDefault();
		// Both _ and - work as separators: "nl-be" gives language nl and country BE. A third part
		// becomes the variant as written, and any further parts are ignored.
		String[] parts = s.trim().split("[_-]");
		if (parts.length == 1) return new Locale(parts[0].toLowerCase());
		if (parts.length == 2) return new Locale(parts[0].toLowerCase(), parts[1].toUpperCase());
		return new Locale(parts[0].toLowerCase(), parts[1].toUpperCase(), parts[2]);
	}

	/** The charset of the EXPORTCHARSET setting; unknown values give ISO-8859-1. */
	public static String getCharsetForSystemSetting(int setting) {
		// Values not listed, such as 0 or 7, fall through to ISO-8859-1.
		switch (setting) {
		case 1: return "UTF-8";
		case 2: return "US-ASCII";
		case 3: return "Cp850";
		case 4: return "Cp437";
		case 5: return "windows-1250";
		case 6: return "windows-1252";
		case 8: return "ISO-8859-2";
		case 9: return "ISO-8859-15";
		case 10: return "UTF-16";
		default: return "ISO-8859-1";
		}
	}

	// ---- dates

	public static String getTimestampToString(Timestamp ts) {
		// A null timestamp formats the current time.
		return new SimpleDateFormat("yyyyMMddHHmmss").format(ts == null ? new Date() : ts);
	}

	public static String getCurrentDateTimeToString() {
		return new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(new Date());
	}

	public static String getABSDateFormatted(Locale locale, Date date) {
		if (date == null) return "";
		return DateFormat.getDateInstance(DateFormat.SHORT, locale == null ? Locale.getDefault() : locale).format(date);
	}

	// ---- stack traces and logs

	public static String getPrintStackTrace(Throwable t) {
		if (t == null) return "";
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	public static String formatStackTrace(Throwable t) {
		return getPrintStackTrace(t);
	}

	/** The current thread's stack from frame 'skip' on, at most 'max' frames (-1: all). */
	public static String getPrintStackTrace(int skip, int max) {
		StackTraceElement[] st = Thread.currentThread().getStackTrace();
		StringBuilder sb = new StringBuilder();
		int n = 0;
		// Frame 0 is the innermost call, inside this method, so skip drops frames from that end; n
		// counts the frames written so far against max.
		for (int i = Math.max(skip, 0); i < st.length && (max < 0 || n < max); i++, n++) {
			sb.append("\tat ").append(st[i]).append('\n');
		}
		return sb.toString();
	}

	public static String getPropertiesToString(Properties prop, int keyWidth) {
		StringBuilder sb = new StringBuilder();
		if (prop == null) return "";
		// TreeMap sorts the keys, so the output order is stable, and each key is padded to
		// keyWidth so the values line up.
		for (Map.Entry<String, String> e : new TreeMap<String, String>((Map) prop).entrySet()) {
			sb.append(rightPad(e.getKey(), keyWidth, ' ')).append(e.getValue()).append('\n');
		}
		return sb.toString();
	}

	public static String getHeaderForExtralogging(Object id) {
		return "---- start " + id + " " + getCurrentDateTimeToString() + " [" + Thread.currentThread().getName() + "]";
	}

	public static String getFooterForExtralogging(Object id, long startTimeMillis) {
		// startTimeMillis is meant to be a System.currentTimeMillis value taken at the start, so
		// the footer shows the elapsed milliseconds.
		return "---- end " + id + " " + getCurrentDateTimeToString() + " [" + Thread.currentThread().getName() + "] "
				+ (System.currentTimeMillis() - startTimeMillis) + " ms";
	}

	public static String getClobToString(Clob clob) throws SQLException {
		if (clob == null) return null;
		StringBuilder sb = new StringBuilder();
		try (Reader r = clob.getCharacterStream()) {
			char[] buf = new char[4096];
			int len;
			while ((len = r.read(buf)) > 0) sb.append(buf, 0, len);
		} catch (java.io.IOException e) {
			// I/O errors of the stream are passed on as SQLException, the only checked exception
			// the method declares.
			throw new SQLException(e);
		}
		return sb.toString();
	}
}
