/*
 * Sets the status to 500 and passes the code and arguments on for the message lookup.
 */
package obvatia.rest.exception;

import org.springframework.http.HttpStatus;

/**
 * An unexpected error of a REST web service (500).
 */
public class RestUnexpectedException extends RestWebServicesException {
	private static final long serialVersionUID = 1L;

	public RestUnexpectedException(String errorCode, Object... args) {
		super(HttpStatus.INTERNAL_SERVER_ERROR, errorCode, args);
	}
}
