/*
 * Sets the status to 401 and passes the code and arguments on for the message lookup.
 */
package obvatia.rest.exception;

import org.springframework.http.HttpStatus;

/**
 * A REST call that its caller may not make (401).
 */
public class RestUnauthorizedException extends RestWebServicesException {
	private static final long serialVersionUID = 1L;

	public RestUnauthorizedException(String errorCode, Object... args) {
		super(HttpStatus.UNAUTHORIZED, errorCode, args);
	}
}
