/*
 * Persistent scan-and-count pool outscan batch line with no fields of its own; it can be new or
 * tied to an existing id.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

/** A line of a multi-read pool outscan scan-and-count batch. */
public class MultiReadOutscanPoolScanAndCountBatchContents extends PersistentObject {

	public MultiReadOutscanPoolScanAndCountBatchContents() {
		super();
	}

	public MultiReadOutscanPoolScanAndCountBatchContents(final long id) {
		super(id);
	}
}
