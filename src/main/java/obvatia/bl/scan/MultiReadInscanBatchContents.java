/*
 * Persistent inscan batch line that adds no fields; both constructors only pass on to
 * PersistentObject.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

/** A line of a multi-read inscan batch. */
public class MultiReadInscanBatchContents extends PersistentObject {

	public MultiReadInscanBatchContents() {
		super();
	}

	public MultiReadInscanBatchContents(final long id) {
		super(id);
	}
}
