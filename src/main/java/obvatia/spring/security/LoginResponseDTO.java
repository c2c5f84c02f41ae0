/*
 * Carries the result of a login back to the client: the token alone through the one-argument
 * constructor, or the error message or user details set afterwards through the setters.
 */
package obvatia.spring.security;

import obvatia.rest.client.entities.SystemUserResource;

/** The answer to a login: the token and the user's details, or the reason of the refusal. */
public class LoginResponseDTO {

	private String authToken;
	private String errorMessage;
	private SystemUserResource systemUser;

	public LoginResponseDTO() {
	}

	/**
	 * The error message and user stay null here, so a response built this way reads as a success
	 * without user details until setSystemUser is called.
	 */
	public LoginResponseDTO(String authToken) {
		this.authToken = authToken;
	}

	public String getAuthToken() {
		return authToken;
	}

	public void setAuthToken(String authToken) {
		this.authToken = authToken;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public SystemUserResource getSystemUser() {
		return systemUser;
	}

	public void setSystemUser(SystemUserResource systemUser) {
		this.systemUser = systemUser;
	}
}
