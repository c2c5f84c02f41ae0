/*
 * Adds no fields; both constructors hand straight on to the PersistentObject constructors.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

/** A service reference of a customer's unique items per product. */
public class DTOUniqueItemService extends PersistentObject {

	public DTOUniqueItemService() {
		super();
	}

	public DTOUniqueItemService(final long id) {
		super(id);
	}
}
