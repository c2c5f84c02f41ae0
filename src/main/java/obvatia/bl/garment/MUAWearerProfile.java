package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

/** The mobile user account profile of a wearer; its ID is the wearer's ID. */
public class MUAWearerProfile extends PersistentObject {

	public MUAWearerProfile() {
		super();
	}

	public MUAWearerProfile(final long id) {
		super(id);
	}
}
