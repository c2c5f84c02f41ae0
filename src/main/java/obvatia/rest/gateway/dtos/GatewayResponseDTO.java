/*
 * Adds an error code to ABSRestReponseEntity for answers that carry nothing else. The no-argument
 * constructor leaves errorCode null until setErrorCode is called.
 */
package obvatia.rest.gateway.dtos;

import obvatia.rest.dtos.ABSRestReponseEntity;

/**
 * The answer of a gateway call that returns no data of its own: its error code ("OK" when it went well).
 */
public class GatewayResponseDTO extends ABSRestReponseEntity {
	private static final long serialVersionUID = 1L;

	private String errorCode;

	public GatewayResponseDTO() {
	}

	/**
	 * Sets the code at construction, so an answer can be built and returned in one step.
	 */
	public GatewayResponseDTO(String errorCode) {
		this.errorCode = errorCode;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}
}
