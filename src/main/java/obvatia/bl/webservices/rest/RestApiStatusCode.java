/*
 * Maps each status the REST APIs use to its HTTP number; getValue answers it, so NOT_FOUND gives
 * 404.
 */
package obvatia.bl.webservices.rest;

/**
 * The status codes that the REST APIs answer with and log, each with its HTTP value.
 */
public enum RestApiStatusCode {
	OK(200),
	CREATED(201),
	NO_CONTENT(204),
	NOT_MODIFIED(304),
	BAD_REQUEST(400),
	UNAUTHORIZED(401),
	FORBIDDEN(403),
	NOT_FOUND(404),
	CONFLICT(409),
	INTERNAL_SERVER_ERROR(500),
	NOT_IMPLEMENTED(501),
	SERVICE_UNAVAILABLE(503);

	private final int value;

	RestApiStatusCode(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
