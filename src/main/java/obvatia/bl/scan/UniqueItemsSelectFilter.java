/*
 * Holds no fields of its own; the constructors only pass an id, or none, to PersistentObject.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

/** The filter that selects the unique items to flag. */
public class UniqueItemsSelectFilter extends PersistentObject {

	public UniqueItemsSelectFilter() {
		super();
	}

	public UniqueItemsSelectFilter(final long id) {
		super(id);
	}
}
