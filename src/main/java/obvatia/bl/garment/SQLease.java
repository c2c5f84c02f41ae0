/*
 * A persistent entity with no fields of its own, carrying only the identity it inherits.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

public class SQLease extends PersistentObject {



	public SQLease() {
		super();
	}

	public SQLease(final long id) {
		super(id);
	}

}
