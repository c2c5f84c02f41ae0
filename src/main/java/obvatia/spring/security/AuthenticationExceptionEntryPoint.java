/*
 * Spring Security calls this when an unauthenticated request reaches a protected path; the body is
 * built from ApiErrorResponse and written directly to the response.
 */
package obvatia.spring.security;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.http.HttpStatus;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.AuthenticationEntryPoint;
import org.springframework.stereotype.Component;

/** Answers a REST request without a valid token with 401 and an ApiErrorResponse. */
@Component
public class AuthenticationExceptionEntryPoint implements AuthenticationEntryPoint {

	@Override
	public void commence(HttpServletRequest request, HttpServletResponse response, AuthenticationException authException) throws IOException {
		ApiErrorResponse error = new ApiErrorResponse();
		error.setErrorStatus(HttpStatus.UNAUTHORIZED.value());
		error.setErrorType(HttpStatus.UNAUTHORIZED.getReasonPhrase());
		// The message of the exception Spring Security raised; getRequestURI gives the path
		// without the query string.
		error.setErrorMessage(authException.getMessage());
		error.setPath(request.getRequestURI());
		response.setStatus(HttpStatus.UNAUTHORIZED.value());
		// Type and charset are set before getWriter is called, because the writer's encoding is
		// fixed when it is obtained.
		response.setContentType("application/json");
		response.setCharacterEncoding("UTF-8");
		response.getWriter().write(error.toJson());
	}
}
