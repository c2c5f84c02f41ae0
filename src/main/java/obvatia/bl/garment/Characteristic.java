/*
 * A persistent characteristic that carries only its ID, passed on to PersistentObject.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

public class Characteristic extends PersistentObject {



	public Characteristic() {
		super();
	}

	public Characteristic(final long id) {
		super(id);
	}

}
