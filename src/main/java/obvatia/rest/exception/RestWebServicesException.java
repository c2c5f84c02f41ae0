/*
 * Holds a code, an HTTP status and a message, all fixed at construction; the public constructor
 * takes the message as given, while the protected one looks it up by code.
 */
package obvatia.rest.exception;

import obvatia.bl.webservice.errors.ErrorMessages;

import org.springframework.http.HttpStatus;

/**
 * An error of a REST web service: its error code (such as "GE001"), the HTTP status that answers
 * it and its message, which the subclasses take from ErrorMessages by the code.
 */
public class RestWebServicesException extends Exception {
	private static final long serialVersionUID = 1L;

	private final String errorCode;
	private final HttpStatus httpStatus;
	/**
	 * Same text as getMessage(), since the constructor also passes it to super.
	 */
	private final String errorMessage;

	public RestWebServicesException(String errorMessage, String errorCode, HttpStatus httpStatus) {
		super(errorMessage);
		this.errorMessage = errorMessage;
		this.errorCode = errorCode;
		this.httpStatus = httpStatus;
	}

	/** The message is the one that ErrorMessages holds for the code, filled with the arguments. */
	protected RestWebServicesException(HttpStatus httpStatus, String errorCode, Object... args) {
		// The lookup runs inside the constructor, so ErrorMessages must be usable whenever such an
		// exception is created.
		this(ErrorMessages.getInstance().getMessage(errorCode, args), errorCode, httpStatus);
	}

	public String getErrorCode() {
		return errorCode;
	}

	public HttpStatus getHttpStatus() {
		return httpStatus;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
