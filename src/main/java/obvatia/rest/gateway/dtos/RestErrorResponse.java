/*
 * Builds the error body once, from the exception and the status; after that, only the message can
 * be changed.
 */
package obvatia.rest.gateway.dtos;

import java.time.LocalDateTime;

import obvatia.rest.dtos.ABSRestReponseEntity;
import obvatia.rest.exception.RestWebServicesException;

import org.springframework.http.HttpStatus;

/**
 * The body of a failed REST call: the error code and message of the exception, the path called
 * and the HTTP status answered.
 */
public class RestErrorResponse extends ABSRestReponseEntity {
	private static final long serialVersionUID = 1L;

	/**
	 * Set when the object is created, because field initializers run before the constructor body;
	 * no setter exists.
	 */
	private final LocalDateTime timestamp = LocalDateTime.now();
	private int status;
	private String error;
	private String errorCode;
	private String message;
	private String path;

	/**
	 * Both ex and httpStatus are dereferenced, so a null for either throws NullPointerException.
	 * For HttpStatus.NOT_FOUND, status becomes 404 and error becomes "Not Found".
	 */
	public RestErrorResponse(RestWebServicesException ex, String path, HttpStatus httpStatus) {
		this.status = httpStatus.value();
		this.error = httpStatus.getReasonPhrase();
		this.errorCode = ex.getErrorCode();
		this.message = ex.getErrorMessage();
		this.path = path;
	}

	public LocalDateTime getTimestamp() {
		return timestamp;
	}

	public int getStatus() {
		return status;
	}

	public String getError() {
		return error;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getPath() {
		return path;
	}
}
