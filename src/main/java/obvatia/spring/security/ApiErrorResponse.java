/*
 * A plain bean that the security entry point fills and writes out; Jackson serializes it through
 * its getters.
 */
package obvatia.spring.security;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/** The JSON body of a refused REST request: status, its reason, the message and the path. */
public class ApiErrorResponse {

	private int errorStatus;
	private String errorType;
	private String errorMessage;
	private String path;

	public int getErrorStatus() {
		return errorStatus;
	}

	public void setErrorStatus(int errorStatus) {
		this.errorStatus = errorStatus;
	}

	public String getErrorType() {
		return errorType;
	}

	public void setErrorType(String errorType) {
		this.errorType = errorType;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	/**
	 * Uses a new ObjectMapper on each call, with the getter names as keys (errorStatus, errorType,
	 * errorMessage, path); a null field is written as null. JsonProcessingException is an
	 * IOException, so callers that handle IOException cover it.
	 */
	public String toJson() throws JsonProcessingException {
		return new ObjectMapper().writeValueAsString(this);
	}
}
