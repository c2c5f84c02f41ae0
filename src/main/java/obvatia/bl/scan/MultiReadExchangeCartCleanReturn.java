/*
 * Persistent entity with no fields of its own; only its PersistentObject identity exists here.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

public class MultiReadExchangeCartCleanReturn extends PersistentObject {



	public MultiReadExchangeCartCleanReturn() {
		super();
	}

	public MultiReadExchangeCartCleanReturn(final long id) {
		super(id);
	}

}
