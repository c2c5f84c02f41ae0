/*
 * Passes an error code and its arguments to the shared REST exception with status CONFLICT;
 * callers choose the code, while the status is fixed.
 */
package obvatia.rest.gateway.exception;

import obvatia.rest.exception.RestWebServicesException;

import org.springframework.http.HttpStatus;

/**
 * A REST call that conflicts with data that already exists (409).
 */
public class RestConflictException extends RestWebServicesException {
	private static final long serialVersionUID = 1L;

	public RestConflictException(String errorCode, Object... args) {
		super(HttpStatus.CONFLICT, errorCode, args);
	}
}
