/*
 * Checked error that pairs a refused REST request's message with a RestApiStatusCode, stored once
 * and read back by getStatusCode; no constructor takes a cause.
 */
package obvatia.exceptions;

import obvatia.bl.webservices.rest.RestApiStatusCode;

/** A request of a REST API that the server refuses; the status code tells the caller why. */
public class RestValidationException extends ServerArchipelException {

	private static final long serialVersionUID = 1L;

	private final RestApiStatusCode statusCode;

	public RestValidationException(RestApiStatusCode statusCode, String message) {
		super(message);
		this.statusCode = statusCode;
	}

	public RestApiStatusCode getStatusCode() {
		return statusCode;
	}
}
