/*
 * Subclasses ServerArchipelException with a constructor that takes only a message, so callers
 * catching the parent type catch it too.
 */
package obvatia.bl.garment;

import obvatia.exceptions.ServerArchipelException;

/** A flexible storage location cannot be changed or removed because storage is still registered on it. */
public class FlexibleStorageLocationInUnseException extends ServerArchipelException {

	private static final long serialVersionUID = 1L;

	public FlexibleStorageLocationInUnseException(String message) {
		super(message);
	}
}
