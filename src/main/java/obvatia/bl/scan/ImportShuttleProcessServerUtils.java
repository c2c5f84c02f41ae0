package obvatia.bl.scan;

/** Reading the fields of a shuttle import line: fields are separated by ';'. */
public final class ImportShuttleProcessServerUtils {

	private static final String SEPARATOR = ";";

	private ImportShuttleProcessServerUtils() {
	}

	/** The field at the index (0 the first) of the line, trimmed; "" when the line has fewer fields. */
	public static String extractField(int index, String importLine) {
		if (importLine == null) {
			return "";
		}
		String[] fields = importLine.split(SEPARATOR, -1);
		return index < fields.length ? fields[index].trim() : "";
	}
}
