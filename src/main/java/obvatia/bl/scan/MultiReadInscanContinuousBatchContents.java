/*
 * Persistent continuous inscan batch line without fields of its own; the id constructor binds it
 * to an existing row through PersistentObject.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

/** A line of a continuous multi-read inscan batch. */
public class MultiReadInscanContinuousBatchContents extends PersistentObject {

	public MultiReadInscanContinuousBatchContents() {
		super();
	}

	public MultiReadInscanContinuousBatchContents(final long id) {
		super(id);
	}
}
