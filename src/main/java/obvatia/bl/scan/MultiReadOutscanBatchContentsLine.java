/*
 * Persistent outscan batch line with no state beyond its PersistentObject identity.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

/** A line of a multi-read outscan batch. */
public class MultiReadOutscanBatchContentsLine extends PersistentObject {

	public MultiReadOutscanBatchContentsLine() {
		super();
	}

	public MultiReadOutscanBatchContentsLine(final long id) {
		super(id);
	}
}
