/*
 * Passes an error code and its arguments to the shared REST exception with BAD_REQUEST fixed;
 * ConsumptionPointLogisticsRestService throws it for missing mandatory request values.
 */
package obvatia.rest.gateway.exception;

import obvatia.rest.exception.RestWebServicesException;

import org.springframework.http.HttpStatus;

/**
 * A REST call with a malformed or incomplete request (400).
 */
public class RestBadRequestException extends RestWebServicesException {
	private static final long serialVersionUID = 1L;

	public RestBadRequestException(String errorCode, Object... args) {
		super(HttpStatus.BAD_REQUEST, errorCode, args);
	}
}
