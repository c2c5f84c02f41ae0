/*
 * Declares no fields of its own and only passes its constructors through to PersistentObject.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

/** The parameters of the missing items report. */
public class DTOMissingItemsParameters extends PersistentObject {

	public DTOMissingItemsParameters() {
		super();
	}

	public DTOMissingItemsParameters(final long id) {
		super(id);
	}
}
