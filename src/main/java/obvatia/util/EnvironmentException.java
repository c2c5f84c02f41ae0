/*
 * Carries only a message, handed unchanged to ServerArchipelException; it adds no fields of its
 * own and keeps no cause.
 */
package obvatia.util;

import obvatia.exceptions.ServerArchipelException;

/** The licence is for another environment (stage, name, version sequence or customer) than this server's. */
public class EnvironmentException extends ServerArchipelException {

	private static final long serialVersionUID = 1L;

	public EnvironmentException(String message) {
		super(message);
	}
}
