/*
 * Carries no fields of its own; only the ID handed to PersistentObject identifies a method.
 */
package obvatia.bl.pwb;

import obvatia.bl.PersistentObject;

/** A sorting method of the LTX sort device (LTXSORTINGMETHOD), chosen per residential customer. */
public class LTXSortingMethod extends PersistentObject {

	private static final long serialVersionUID = 1L;

	public LTXSortingMethod() {
	}

	public LTXSortingMethod(long id) {
		super(id);
	}
}
