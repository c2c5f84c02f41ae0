/*
 * Adds no state of its own, only the two constructors over PersistentObject.
 */
package obvatia.bl.ors;

import obvatia.bl.PersistentObject;

public class UniqueItemsPerSterilizationRun extends PersistentObject {


	public UniqueItemsPerSterilizationRun() {
	}

	public UniqueItemsPerSterilizationRun(long id) {
		super(id);
	}
}
