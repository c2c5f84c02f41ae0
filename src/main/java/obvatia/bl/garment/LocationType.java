/*
 * Holds a location type as a persistent object with no fields of its own, only the two
 * constructors of PersistentObject.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

/** The type of a stock room location. */
public class LocationType extends PersistentObject {

	public LocationType() {
		super();
	}

	public LocationType(final long id) {
		super(id);
	}
}
