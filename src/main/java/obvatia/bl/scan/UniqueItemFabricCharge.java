/*
 * Only an identity: it adds no field or behaviour to PersistentObject.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

public class UniqueItemFabricCharge extends PersistentObject {



	public UniqueItemFabricCharge() {
		super();
	}

	public UniqueItemFabricCharge(final long id) {
		super(id);
	}

}
