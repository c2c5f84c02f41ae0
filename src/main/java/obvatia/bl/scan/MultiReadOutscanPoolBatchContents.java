/*
 * Persistent pool outscan batch line that holds no fields of its own; its identity comes from
 * PersistentObject.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

/** A line of a multi-read pool outscan batch. */
public class MultiReadOutscanPoolBatchContents extends PersistentObject {

	public MultiReadOutscanPoolBatchContents() {
		super();
	}

	public MultiReadOutscanPoolBatchContents(final long id) {
		super(id);
	}
}
