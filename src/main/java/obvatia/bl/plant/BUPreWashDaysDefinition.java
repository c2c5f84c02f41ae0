/*
 * Adds no fields or methods beyond the two constructors over PersistentObject.
 */
package obvatia.bl.plant;

import obvatia.bl.PersistentObject;

public class BUPreWashDaysDefinition extends PersistentObject {

	public BUPreWashDaysDefinition() {
	}

	public BUPreWashDaysDefinition(long id) {
		super(id);
	}


}
