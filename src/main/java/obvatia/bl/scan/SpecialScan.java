/*
 * Persistent object with no fields; only PersistentObject's two constructors are exposed.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

public class SpecialScan extends PersistentObject {



	public SpecialScan() {
		super();
	}

	public SpecialScan(final long id) {
		super(id);
	}

}
