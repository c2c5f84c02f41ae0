/*
 * Passes an error code and its arguments to the shared REST exception with PRECONDITION_FAILED;
 * the logistics service throws it when a referenced record is missing or already exists.
 */
package obvatia.rest.gateway.exception;

import obvatia.rest.exception.RestWebServicesException;

import org.springframework.http.HttpStatus;

/**
 * A REST call whose input does not meet a precondition (412).
 */
public class RestPreconditionFailedException extends RestWebServicesException {
	private static final long serialVersionUID = 1L;

	public RestPreconditionFailedException(String errorCode, Object... args) {
		super(HttpStatus.PRECONDITION_FAILED, errorCode, args);
	}
}
