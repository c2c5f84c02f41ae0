/*
 * Declares no fields and only forwards its two constructors to PersistentObject.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

/** A delivery load (lot) of a customer for a delivery date. */
public class DeliveryLoad extends PersistentObject {

	public DeliveryLoad() {
		super();
	}

	public DeliveryLoad(final long id) {
		super(id);
	}
}
