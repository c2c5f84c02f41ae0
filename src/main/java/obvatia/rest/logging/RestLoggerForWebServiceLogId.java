/*
 * Wraps methods annotated with RestLoggingForWebServiceLogId. Before the target runs, it writes a
 * request row through applicationAccessMgr and stores the row's ID in logInfo. When the target
 * returns a ResponseEntity, that same row is updated with the status, body, error code and
 * logInfo's message ID. A RestWebServicesException updates that row, or writes a new one if none
 * exists, and is then rethrown; other exceptions pass through unlogged.
 */
package obvatia.rest.logging;

import obvatia.bl.ServerMgr;
import obvatia.bl.applicationaccess.ApplicationAccessMgr;
import obvatia.rest.exception.RestWebServicesException;
import obvatia.rest.gateway.dtos.GatewayRequestDTO;
import obvatia.rest.gateway.dtos.GatewayResponseDTO;
import obvatia.rest.gateway.dtos.RestErrorResponse;
import obvatia.util.ABSRestUtils;

import jakarta.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * The following aspect is used for logging request/response of methods annotated with {@link RestLoggingForWebServiceLogId}.
 * The request is logged first and the response or error updates the same WebServiceLog entry,
 * whose ID is kept in {@link RestLogInfo}.
 *
 */

@Aspect
@Component
public class RestLoggerForWebServiceLogId {

	private static final Logger logger = LogManager.getLogger();
	
	private ServerMgr serverMgr;

	private ApplicationAccessMgr applicationAccessMgr;

	@Autowired
	private RestLogInfo logInfo;

	@Around("@annotation(RestLoggingForWebServiceLogId)")
	public Object logAround(ProceedingJoinPoint joinPoint) throws Throwable {
		boolean logging = ABSRestUtils.isLoggingEnabled(serverMgr, logger);

		HttpServletRequest servletRequest =	((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getRequest();
		// The request body is read before the target runs, so it is available for a fallback row
		// on error.
		Object requestBody = ABSRestUtils.getBodyFromRequest(servletRequest);
		Object resultBody = null;
		String customerNumber = getCustomerNumber(joinPoint.getArgs());
		// -1 means no request row exists yet; it stays so when logging is off.
		long webServiceLogId = -1;

		String errorCode = "";
		Object result = null;

		try {
			if (logging) {
				// The row starts with status 200 and an empty error code; the update after the
				// target overwrites both.
				webServiceLogId = applicationAccessMgr.logRequest(HttpStatus.OK.value(), null, customerNumber, "", null, requestBody);
				logInfo.setWebServiceLogId(webServiceLogId);
			}

			result = joinPoint.proceed();
			// A result that is not a ResponseEntity is returned without updating the log row.
			if (result instanceof ResponseEntity<?>) {
				resultBody = ((ResponseEntity<?>) result).getBody();
				if (resultBody instanceof GatewayResponseDTO) {
					errorCode = ((GatewayResponseDTO) resultBody).getErrorCode();
				} else if (resultBody instanceof RestErrorResponse) {
					errorCode = ((RestErrorResponse) resultBody).getErrorCode();
				}

				if (logging) {
					applicationAccessMgr.updateRequest(webServiceLogId, ((ResponseEntity<?>) result).getStatusCode().value(), resultBody, errorCode, logInfo.getMessageID());
				}
			}

			return result;
			
		}catch(RestWebServicesException ex) {
			if (logging) {	
				// A positive ID means the request row exists. Otherwise, for example when
				// logRequest itself threw this exception, a standalone row is written.
				if (webServiceLogId > 0) {
				    applicationAccessMgr.updateRequest(webServiceLogId, ex.getHttpStatus().value(), ex.getErrorMessage(), ex.getErrorCode(), logInfo.getMessageID());
				} else {				
					applicationAccessMgr.logRequest(ex.getHttpStatus().value(), resultBody,  customerNumber, ex.getErrorCode(), null, requestBody);
				}
			}
			throw ex;
		}	
	} 
	
	/**
	 * Only the first argument is inspected: customer number 1234 gives "1234", and 0 or a negative
	 * number gives null.
	 */
	private static String getCustomerNumber(Object[] args) {
		if (args != null && args.length > 0 && args[0] instanceof GatewayRequestDTO) {
			long customerNumber = ((GatewayRequestDTO) args[0]).getCustomerNumber();
			return customerNumber > 0 ? String.valueOf(customerNumber) : null;
		}
		return null;
	}
}
