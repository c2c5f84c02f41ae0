/*
 * Declares no fields of its own; both constructors call the PersistentObject ones.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

/** A unique item seen (or missing) at the final inspection. */
public class FinalInspectionScannedItem extends PersistentObject {

	public FinalInspectionScannedItem() {
		super();
	}

	public FinalInspectionScannedItem(final long id) {
		super(id);
	}
}
