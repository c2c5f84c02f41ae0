/*
 * Adds no fields or behaviour of its own; all state comes from PersistentObject, and both
 * constructors only delegate to it.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

/** A route (or product) line of the bulk put-up and full load status views. */
public class BulkPutUpRouteView extends PersistentObject {

	public BulkPutUpRouteView() {
		super();
	}

	public BulkPutUpRouteView(final long id) {
		super(id);
	}
}
