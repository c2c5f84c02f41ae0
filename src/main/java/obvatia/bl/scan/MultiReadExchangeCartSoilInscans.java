/*
 * Persistent entity for an exchange cart soil inscan with no fields of its own; it carries only
 * the PersistentObject identity.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

/** A soil inscan of an exchange cart multi-read batch. */
public class MultiReadExchangeCartSoilInscans extends PersistentObject {

	public MultiReadExchangeCartSoilInscans() {
		super();
	}

	public MultiReadExchangeCartSoilInscans(final long id) {
		super(id);
	}
}
