/*
 * Has no fields of its own; the constructors simply call the matching PersistentObject
 * constructors.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

/** One unique item of a delivery load, with its sort position. */
public class DeliveryLoadDetail extends PersistentObject {

	public DeliveryLoadDetail() {
		super();
	}

	public DeliveryLoadDetail(final long id) {
		super(id);
	}
}
