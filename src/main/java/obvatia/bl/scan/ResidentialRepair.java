/*
 * A persistent object with no fields beyond PersistentObject's id.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

public class ResidentialRepair extends PersistentObject {



	public ResidentialRepair() {
		super();
	}

	public ResidentialRepair(final long id) {
		super(id);
	}

}
