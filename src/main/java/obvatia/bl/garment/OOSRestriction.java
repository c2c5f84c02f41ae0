/*
 * A persisted entity that carries nothing but its ID, new or existing.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

public class OOSRestriction extends PersistentObject {



	public OOSRestriction() {
		super();
	}

	public OOSRestriction(final long id) {
		super(id);
	}

}
