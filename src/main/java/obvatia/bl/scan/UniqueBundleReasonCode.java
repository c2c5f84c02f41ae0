/*
 * Fixed set of bundle reason codes, with a lookup by name that ignores case and an error text
 * listing the allowed names.
 */
package obvatia.bl.scan;

import java.util.Arrays;
import java.util.stream.Collectors;

public enum UniqueBundleReasonCode {

	REPAIR, REWASH, RAG;

	/** The reason whose name is the error code (case ignored), or null when none is. */
	public static UniqueBundleReasonCode getUniqueBundleReasonCodeValueByErrorCode(final String errorCode) {
		// Example: "rewash" gives REWASH, while "wash" or null give null, since
		// equalsIgnoreCase(null) is false.
		return Arrays.stream(values()).filter(v -> v.name().equalsIgnoreCase(errorCode)).findFirst().orElse(null);
	}

	public static String getMessageForInvalidValue(final String errorCode) {
		return "Invalid error code: " + errorCode + ". Allowed values: "
				+ Arrays.stream(values()).map(Enum::name).collect(Collectors.joining(", "));
	}
}
