/*
 * Persistent flag scan batch line with no fields of its own, created fresh or bound to an existing
 * id.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

/** A line of a multi-read flag scan batch. */
public class MultiReadFlagScanBatchContents extends PersistentObject {

	public MultiReadFlagScanBatchContents() {
		super();
	}

	public MultiReadFlagScanBatchContents(final long id) {
		super(id);
	}
}
