/*
 * A persisted entity that holds only its ID, new or existing.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

public class Placement extends PersistentObject {



	public Placement() {
		super();
	}

	public Placement(final long id) {
		super(id);
	}

}
