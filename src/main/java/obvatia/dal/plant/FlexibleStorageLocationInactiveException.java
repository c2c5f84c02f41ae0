/*
 * Subclass of ServerArchipelException that carries only a message, adding no fields or behaviour
 * of its own.
 */
package obvatia.dal.plant;

import obvatia.exceptions.ServerArchipelException;

public class FlexibleStorageLocationInactiveException extends ServerArchipelException {

	private static final long serialVersionUID = 1L;

	public FlexibleStorageLocationInactiveException(String message) {
		super(message);
	}


}
