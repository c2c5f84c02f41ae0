/*
 * Base class for REST answers that carry only an error code; subclasses add their own payload
 * fields.
 */
package obvatia.dto.rest;

/** The answer of a REST call that returns no data: the error code (the message) when it failed. */
public class RestBasicResponseDTO {

	private String errorCode;

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}
}
