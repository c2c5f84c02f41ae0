/*
 * Persistent type with no state of its own beyond what PersistentObject holds.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

public class VStockRoomPerRoute extends PersistentObject {



	public VStockRoomPerRoute() {
		super();
	}

	public VStockRoomPerRoute(final long id) {
		super(id);
	}

}
