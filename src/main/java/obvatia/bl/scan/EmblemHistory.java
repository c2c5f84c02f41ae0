/*
 * Carries no fields and only forwards its two constructors to PersistentObject.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

public class EmblemHistory extends PersistentObject {



	public EmblemHistory() {
		super();
	}

	public EmblemHistory(final long id) {
		super(id);
	}

}
