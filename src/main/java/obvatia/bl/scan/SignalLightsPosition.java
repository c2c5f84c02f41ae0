/*
 * Adds no fields or behaviour; only PersistentObject's two constructors are exposed.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

public class SignalLightsPosition extends PersistentObject {



	public SignalLightsPosition() {
		super();
	}

	public SignalLightsPosition(final long id) {
		super(id);
	}

}
