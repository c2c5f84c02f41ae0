/*
 * Holds only a map of values, which callers fill.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

import java.util.LinkedHashMap;
import java.util.Map;

/** One row of the audit table of an audited table (ATableList): its column values by column name. */
public class ViewTableListDetails extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * LinkedHashMap keeps columns in insertion order; the field is final with no setter, so
	 * callers fill this one map through getValues().
	 */
	private final Map<String, Object> values = new LinkedHashMap<>();

	public ViewTableListDetails() {
	}

	public Map<String, Object> getValues() {
		return values;
	}
}
