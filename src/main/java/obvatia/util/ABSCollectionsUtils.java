/*
 * Null-tolerant emptiness checks and duplicate removal for collections.
 */
package obvatia.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

public class ABSCollectionsUtils {

	private ABSCollectionsUtils() {
	}

	public static boolean isEmpty(Collection<?> c) {
		return c == null || c.isEmpty();
	}

	public static boolean isEmpty(Map<?, ?> m) {
		return m == null || m.isEmpty();
	}

	public static boolean isNotEmpty(Collection<?> c) {
		return !isEmpty(c);
	}

	/** The list without repeated elements, in first-seen order. */
	public static <T> List<T> removeDuplicates(List<T> list) {
		// Duplicates are decided by equals and hashCode; the result is always a new list, and null
		// gives null.
		return list == null ? null : new ArrayList<>(new LinkedHashSet<>(list));
	}
}
