/*
 * A persistent object that adds no fields of its own; it has only the ID that PersistentObject
 * handles.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;

public class District extends PersistentObject {


	public District() {
	}

	public District(long id) {
		super(id);
	}
}
