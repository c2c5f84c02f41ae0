/*
 * Rounds doubles through BigDecimal and converts query values of any type to int or long,
 * returning a default instead of throwing.
 */
package obvatia.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/** Number helpers: rounding half up as the invoices do, and lenient conversions of query results. */
public class ABSNumberUtils {

	private static final double EPSILON = 0.0000001;

	private ABSNumberUtils() {
	}

	public static double round(double value, int decimals) {
		if (Double.isNaN(value) || Double.isInfinite(value)) return value;
		// BigDecimal.valueOf works from the shortest decimal text of the double. So 2.675 rounds
		// to 2.68 with 2 decimals, where scaling by 100 would see 267.4999... and give 2.67.
		return BigDecimal.valueOf(value).setScale(decimals, RoundingMode.HALF_UP).doubleValue();
	}

	/** Up to the next whole number, ignoring noise below 1e-7. */
	public static double roundUp(double value) {
		// The value is first rounded to 7 decimals: 2.00000001 becomes 2.0 and stays 2, while
		// 2.0000002 goes up to 3.
		return Math.ceil(round(value, 7));
	}

	/** -1, 0 or 1; values closer than 1e-7 are equal. */
	public static int compareDoubles(double a, double b) {
		if (Math.abs(a - b) < EPSILON) return 0;
		return a < b ? -1 : 1;
	}

	/** The value as an int, or the default when it is null or not a number. */
	public static int toInt(Object value, int defaultValue) {
		if (value instanceof Number) return ((Number) value).intValue();
		try {
			// The text is parsed as a decimal and cut toward zero: "12.7" gives 12, " 5 " gives 5,
			// and "abc" gives the default.
			return value == null ? defaultValue : new BigDecimal(value.toString().trim()).intValue();
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/** The value as a long, or the default when it is null or not a number. */
	public static long toLong(Object value, long defaultValue) {
		if (value instanceof Number) return ((Number) value).longValue();
		try {
			return value == null ? defaultValue : new BigDecimal(value.toString().trim()).longValue();
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}
}
