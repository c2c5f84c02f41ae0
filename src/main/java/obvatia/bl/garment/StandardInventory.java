/*
 * A persistent entity with no fields of its own, carrying only the identity it inherits.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

public class StandardInventory extends PersistentObject {



	public StandardInventory() {
		super();
	}

	public StandardInventory(final long id) {
		super(id);
	}

}
