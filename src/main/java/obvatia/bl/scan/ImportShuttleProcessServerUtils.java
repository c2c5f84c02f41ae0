/*
 * extractField adds up the widths of the fields before the asked one to find its start, then cuts
 * out that field's width of characters.
 */
package obvatia.bl.scan;

/**
 * Reading the fields of a shuttle import line: the fixed-width record of the shuttle files, whose
 * fields ExportKardexShuttle writes in the same order and widths; the field after the last of
 * them (the correction quantity) runs to the end of the line.
 */
public final class ImportShuttleProcessServerUtils {

	private static final int[] WIDTHS = { 6, 3, 6, 6, 1, 6, 30, 3, 1, 6, 12, 12, 80, 2 };

	private ImportShuttleProcessServerUtils() {
	}

	/** The field at the index (0 the first) of the line, trimmed; "" when the line is shorter. */
	public static String extractField(int index, String importLine) {
		int start = 0;
		for (int i = 0; i < index && i < WIDTHS.length; i++) {
			start += WIDTHS[i];
		}
		if (importLine == null || start >= importLine.length()) {
			return "";
		}
		// Index 2 starts at 6+3 = 9 and ends at 15 or at the line end; any index from 14 on starts
		// at 174, the sum of all widths, and runs to the line end.
		int end = index < WIDTHS.length ? Math.min(start + WIDTHS[index], importLine.length()) : importLine.length();
		return importLine.substring(start, end).trim();
	}
}
