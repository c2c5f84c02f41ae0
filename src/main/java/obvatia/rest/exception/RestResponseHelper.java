/*
 * Builds the HTTP error response for an exception of a REST call, taking the request path from the
 * current servlet request when there is one.
 */
package obvatia.rest.exception;

import obvatia.rest.dtos.ABSRestReponseEntity;
import obvatia.rest.gateway.dtos.RestErrorResponse;

import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Turns an exception of a REST call into its error response: a RestWebServicesException answers
 * with its own code and status, any other exception as the unexpected error GE001.
 */
@Component
public class RestResponseHelper {

	public ResponseEntity<ABSRestReponseEntity> getRestErrorResponse(Exception ex) {
		// Any other exception, ServerArchipelException included, keeps neither its message nor its
		// code; only GE001 reaches the client.
		RestWebServicesException rex = ex instanceof RestWebServicesException restException ? restException
				: new RestUnexpectedException("GE001");
		RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
		// Outside a servlet request the attributes are null or of another kind, and the path is
		// then null.
		String path = attributes instanceof ServletRequestAttributes servletAttributes ? servletAttributes.getRequest().getRequestURI() : null;
		// The same status goes into the body and into the response line.
		return new ResponseEntity<>(new RestErrorResponse(rex, path, rex.getHttpStatus()), rex.getHttpStatus());
	}
}
