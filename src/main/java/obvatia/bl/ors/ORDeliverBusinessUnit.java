/*
 * Persistent entity that holds nothing beyond the state its PersistentObject base keeps.
 */
package obvatia.bl.ors;

import obvatia.bl.PersistentObject;

public class ORDeliverBusinessUnit extends PersistentObject {


	public ORDeliverBusinessUnit() {
	}

	public ORDeliverBusinessUnit(long id) {
		super(id);
	}
}
