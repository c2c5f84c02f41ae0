/*
 * A persisted entity with only its ID, created new or for an existing ID.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

public class MUAWearerProfile extends PersistentObject {

	public MUAWearerProfile() {
		super();
	}

	public MUAWearerProfile(final long id) {
		super(id);
	}
}
