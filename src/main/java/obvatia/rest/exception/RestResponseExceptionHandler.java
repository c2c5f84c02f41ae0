/*
 * Turns exceptions thrown by request handlers into error responses. Spring routes the listed
 * exception types to handleConflict, which logs the exception with the request description,
 * parameters and stack trace, then picks an HTTP status by exception type. Most branches go
 * through handleExceptionInternal. That method is overridden so that both this class and the
 * inherited Spring handlers end in createResponseEntity, which flattens the message, prefers the
 * cause's message, wraps it in a RestErrorResponse and records the status in a server session log.
 * RestWebServicesException instead gets its response from RestResponseHelper and skips that
 * session logging.
 */
package obvatia.rest.exception;

import obvatia.bl.session.ServerSessionMgr;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.RecordChangedException;
import obvatia.exceptions.RestValidationException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.gateway.dtos.RestErrorResponse;
import obvatia.util.ABSStringUtils;

import jakarta.annotation.Nullable;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.ResponseEntity;
import org.springframework.security.authentication.ProviderNotFoundException;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.context.request.ServletWebRequest;
import org.springframework.web.context.request.WebRequest;
import org.springframework.web.servlet.mvc.method.annotation.ResponseEntityExceptionHandler;

@ControllerAdvice
public class RestResponseExceptionHandler extends ResponseEntityExceptionHandler {
    private static final Logger handlerLogger = LogManager.getLogger();

    @Autowired
    private ServerSessionMgr serverSessionMgr;
    @Autowired
    private RestResponseHelper restResponseHelper;

    /**
     * RuntimeException in this list catches any unchecked exception, so the if chain below decides
     * the status by the first type that matches; reordering the checks changes the status for
     * exceptions that match several types.
     */
    @ExceptionHandler(value = {ServerArchipelException.class, RuntimeException.class, RestValidationException.class, RestWebServicesException.class})
    protected ResponseEntity<?> handleConflict (Exception ex, WebRequest request) {
        // Only the presence of the X-Abs-Session header is written, as [masked] or null. Parameter
        // arrays print through Arrays.toString, e.g. id -> [42].
        ExceptionHandlerServer.addToLog("An exception " + ex.getClass().getSimpleName() + " has ocurred: " + ex.getMessage()
                + " for request: " + request.getDescription(true) + " with parameters: "
                + request.getParameterMap().entrySet().stream()
                .map(entry -> entry.getKey() + " -> " + Arrays.toString(entry.getValue()))
                .collect(Collectors.joining(", ")) + " and value for X-Abs-Session header: "
                + (request.getHeaderValues("X-Abs-Session") != null ? "[masked]" : "null")
                + "\n" + ABSStringUtils.getPrintStackTrace(ex));

        if (ex instanceof ProviderNotFoundException || ex instanceof RestUnauthorizedException) {
            return handleExceptionInternal(ex, ex.getMessage(), new HttpHeaders(), HttpStatus.UNAUTHORIZED, request);
        } else if (ex instanceof RecordChangedException) {
            RecordChangedException recordChangedException = (RecordChangedException) ex;

            // The body is getOriginalMessage rather than getMessage, and the status is 409
            // Conflict.
            return handleExceptionInternal(ex, recordChangedException.getOriginalMessage(), new HttpHeaders(), HttpStatus.CONFLICT, request);
        } else if (ex instanceof RestValidationException) {
            return handleExceptionInternal(ex, ex.getMessage(), new HttpHeaders(), HttpStatus.UNPROCESSABLE_ENTITY, request);
        } else if (ex instanceof RestWebServicesException) {
            return restResponseHelper.getRestErrorResponse(ex);
        } else if (ex instanceof ServerArchipelException) {
            return handleExceptionInternal(ex, ex.getMessage(), new HttpHeaders(), HttpStatus.INTERNAL_SERVER_ERROR, request);
        } else {
            // The body is empty here, so createResponseEntity uses the cause's message when there
            // is one, and for logging falls back to ex.getMessage() and then the class name.
            return handleExceptionInternal(ex, "", new HttpHeaders(), HttpStatus.INTERNAL_SERVER_ERROR, request);
        }
    }

    @Override
    protected ResponseEntity<Object> handleExceptionInternal (Exception ex, @Nullable Object body, HttpHeaders headers, HttpStatusCode statusCode, WebRequest request) {
        return createResponseEntity(ex, body, statusCode, request);
    }

    /**
     * Builds the error response for the request and logs the outcome in a server session.
     */
    private ResponseEntity<Object> createResponseEntity (Exception ex, Object body, HttpStatusCode statusCode, WebRequest servletWebRequest) {
        // A null body becomes an empty message. Otherwise " \n" is removed before "\n" so the
        // space before a break goes too: "Bad value \nfor field" becomes "Bad valuefor field".
        String exceptionMessage = body != null ? String.valueOf(body) : null;

        /* Remove the Return Carriages breaking the message */
        exceptionMessage = exceptionMessage != null ? exceptionMessage.replace(" \n", "").replace("\n", "") : "";

        // A non-null cause message replaces the body text entirely. Texts containing ORA- are
        // reduced by ABSStringUtils.extractORAErrorCode.
        final String exceptionCause = ex.getCause() != null && ex.getCause().getMessage() != null ? ex.getCause().getMessage() : null;

        if (exceptionCause != null) {
            exceptionMessage = exceptionCause.contains("ORA-")
                    ? ABSStringUtils.extractORAErrorCode(exceptionCause) //there is an error in plsql
                    : exceptionCause; //display the error from java
        }

        // The wrapped RestWebServicesException is built with INTERNAL_SERVER_ERROR, but the
        // response carries statusCode. The casts require a servlet request and a statusCode that
        // is an HttpStatus constant.
        RestErrorResponse re = new RestErrorResponse(new RestWebServicesException(exceptionMessage, String.valueOf(statusCode.value()), HttpStatus.INTERNAL_SERVER_ERROR), ((ServletWebRequest) servletWebRequest).getRequest().getRequestURI(), (HttpStatus) statusCode);

        // Sets the response message explicitly to the flattened or cause-derived text.
        re.setMessage(exceptionMessage);

        try {
            // The log text falls back from exceptionMessage to ex.getMessage() and then to the
            // class's simple name.
            final String logMessage = !ABSStringUtils.isEmpty(exceptionMessage)
                    ? exceptionMessage
                    : ex.getMessage();

            serverSessionMgr.runInServerSession(aam -> aam.logRequest(statusCode.value(),
                    !ABSStringUtils.isEmpty(logMessage) ? logMessage : ex.getClass().getSimpleName(), null, "", null, null));
        } catch (ServerArchipelException sae) {
            handlerLogger.error("", sae);
        }

        return new ResponseEntity<>(re, statusCode);
    }
}
