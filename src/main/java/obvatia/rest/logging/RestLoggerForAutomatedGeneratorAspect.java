/*
 * Wraps controller methods annotated with RestLoggerForAutomatedGenerator. It takes the route
 * document request DTO from the arguments and validates it. When logging is on, it writes a
 * REQUEST row and then a RESPONSE row through pdWebServiceLog. A single RestLoggerDTO is shared
 * across the call: it first holds the request body and a message ID (the route control ID, or
 * "-1"), then the response or error data before the finally block writes it again. Any Exception
 * is turned into an error ResponseEntity instead of being rethrown.
 */
package obvatia.rest.logging;

import obvatia.bl.ServerMgr;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.webservice.WebServiceProcess;
import obvatia.bl.webservice.errors.ErrorMessages;
import obvatia.bl.webservices.rest.RestWebServiceLog;
import obvatia.dal.customer.PDWebServiceLog;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.dtos.ABSRestReponseEntity;
import obvatia.rest.exception.RestResponseHelper;
import obvatia.rest.exception.RestUnexpectedException;
import obvatia.rest.exception.RestWebServicesException;
import obvatia.rest.gateway.dtos.GatewayResponseDTO;
import obvatia.rest.gateway.dtos.RestErrorResponse;
import obvatia.rest.gateway.dtos.RestLoggerDTO;
import obvatia.rest.gateway.dtos.RouteDocumentGeneratorRequestDTO;
import obvatia.rest.gateway.exception.RestBadRequestException;
import obvatia.rest.gateway.service.AutomatedRouteDocumentGeneratorService;
import obvatia.util.ABSRestUtils;
import obvatia.util.ABSStringUtils;
import obvatia.util.ExceptionHandler;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.servlet.http.HttpServletRequest;

import java.sql.Timestamp;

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
 * The following aspect is used for logging request/response of the automated route document generator.
 * It is handling all the exceptions and returns them as error responses.
 * The aspect is validating the request payload and it is creating a log with the "messageID" field filled
 * with the route control ID (when invalid request, "-1").
 */


@Aspect
@Component
public class RestLoggerForAutomatedGeneratorAspect {
	/**
	 * Written as the application on every log row this aspect creates.
	 */
	private static final String API_GATEWAY_REST = "API Gateway";
	/**
	 * Transaction types: a logged call writes a REQUEST row first and a RESPONSE row last.
	 */
	private static final String TRANSACTIONTYPE_REQUEST = "REQUEST";
	private static final String TRANSACTIONTYPE_RESPONSE = "RESPONSE";
	/**
	 * Shared static mapper, used only by serializeJson to render response bodies for the log.
	 */
	private static final ObjectMapper objectMapper = new ObjectMapper();
	
	private ServerMgr serverMgr;
	
	@Autowired
	private RestResponseHelper responseHelper;

	private AutomatedRouteDocumentGeneratorService automatedRouteDocumentGeneratorService;
	
	private PDWebServiceLog pdWebServiceLog;
	
	
	/**
	 * Returns either the target's own result or, on any Exception, an error ResponseEntity built
	 * by responseHelper.
	 */
	@Around("@annotation(RestLoggerForAutomatedGenerator)")
	public Object logAroundAutomatedGenerator(ProceedingJoinPoint joinPoint) throws Throwable {
		// Read once per call. The same flag gates the request row, the response fields and the
		// final write, so a call is logged fully or not at all.
		boolean logging = ABSRestUtils.isLoggingEnabled(serverMgr, null);

		HttpServletRequest servletRequest =	((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getRequest();

		Object result = null;
		Object resultBody = null;
		// Starts as the reason phrase "OK" and stays so for a response whose body is neither
		// GatewayResponseDTO nor RestErrorResponse.
		String errorCode = HttpStatus.OK.getReasonPhrase();

		RestLoggerDTO restLoggerDTO = new RestLoggerDTO();		

		try {
			// Null when no argument has this type; validation then receives null.
			RouteDocumentGeneratorRequestDTO requestBodyDTO = getRouteDocumentGeneratorRequestDTOFromRequestBodyParam(joinPoint);
			if (logging) {
				restLoggerDTO.setServletRequest(servletRequest);
				setFieldsOnRestLoggerDTO(ABSRestUtils.getBodyFromRequest(servletRequest), errorCode,
                                         HttpStatus.OK.value(), TRANSACTIONTYPE_REQUEST, restLoggerDTO);
				// Writes the REQUEST row at once and may throw afterwards; the catch below then
				// records that error as the RESPONSE.
				validateAndLogRequest(requestBodyDTO, restLoggerDTO);

			} else {
				// Without logging only the parameter check runs; the route control lookup and
				// existence check are skipped.
				AutomatedRouteDocumentGeneratorService.validateRequestParams(requestBodyDTO);
			}	
			
			// Hands the target the same DTO, which after validateAndLogRequest carries the request
			// log ID.
			Object[] args = addNewParamToJoinPointArgs(joinPoint, requestBodyDTO);
			result = joinPoint.proceed(args);

			if (logging && result instanceof ResponseEntity) {
				resultBody = ((ResponseEntity<?>) result).getBody();
				if (resultBody instanceof GatewayResponseDTO) {
					errorCode = ((GatewayResponseDTO) resultBody).getErrorCode();
				} else if (resultBody instanceof RestErrorResponse) {
					errorCode = ((RestErrorResponse) resultBody).getErrorCode();
				}

				// The body is serialized to JSON for the log, and the status comes from the
				// ResponseEntity itself.
				setFieldsOnRestLoggerDTO(serializeJson(resultBody), errorCode,
                                         ((ResponseEntity<?>) result).getStatusCode().value(), TRANSACTIONTYPE_RESPONSE, restLoggerDTO);
			}
		} catch (Exception ex) {
			// Every Exception, whether from validation, logging or the target, ends here and is
			// returned as a response, so callers never see it; a Throwable that is not an
			// Exception still propagates.
			ExceptionHandler.handleWithLogOnly(ex, "Error");
			ResponseEntity<ABSRestReponseEntity> errorResponse = responseHelper.getRestErrorResponse(ex);
			if (logging) {
				// Exceptions that are not RestWebServicesException are mapped to a generic one, so
				// the log always gets an error code and a status.
				RestWebServicesException rex = getRestWebServiceException(ex);
				setFieldsOnRestLoggerDTO(serializeJson(errorResponse.getBody()), rex.getErrorCode(), rex.getHttpStatus().value(),
                                         TRANSACTIONTYPE_RESPONSE, restLoggerDTO);
			}

			return errorResponse;
		} finally {
			// Runs after a success and after the return in the catch, so a logged call gets its
			// RESPONSE row in both cases.
			if (logging)
				// log response / exception
				logRequestForAutomatedRouteDocumentGenerator(restLoggerDTO);
		}
		return result;
	}
	
	/**
	 * Checks whether the mandatory fields and the routing control exist and logs the request.
	 * If there are one or more fields missing or the routing control doesn't exist, it throws a rest exception after logging.
	 * @param requestBodyDTO - the request payload, receives the ID of the created log.
	 * @param restLoggerDTO - the log data, receives the message ID.
	 * @throws RestWebServicesException - throws a rest error depending on the error we need.
	 * @throws ServerArchipelException - throws archipel error.
	 */
	private void validateAndLogRequest(RouteDocumentGeneratorRequestDTO requestBodyDTO, RestLoggerDTO restLoggerDTO) throws RestWebServicesException, ServerArchipelException {
		RouteControl routeControl = null;
		RestWebServicesException validationException = null;
		String loggerMessageId;
		// The checks run in order and the first failure skips the rest, so routeControl can stay
		// null.
		try {
			AutomatedRouteDocumentGeneratorService.validateRequestParams(requestBodyDTO);
			routeControl =  automatedRouteDocumentGeneratorService.getRouteControl(requestBodyDTO);
			AutomatedRouteDocumentGeneratorService.checkIfRouteControlExists(routeControl);
			// Example: a route control with ID 57 gives the message ID "57".
			loggerMessageId =  String.valueOf(routeControl.getID());
		} catch (RestWebServicesException e) {
			validationException = e;
			// Only RestWebServicesException is caught here; any other exception leaves before a
			// REQUEST row is written.
			loggerMessageId = "-1";
		}

		restLoggerDTO.setMessageId(loggerMessageId);
		
		// The row is written before the saved exception is rethrown, so invalid requests still get
		// a REQUEST row with message ID "-1".
		long webServiceLogID = logRequestForAutomatedRouteDocumentGenerator(restLoggerDTO);

		if(requestBodyDTO != null) {
			requestBodyDTO.setWebServiceLogID(webServiceLogID);
		}
		
		if (validationException != null) {
			throw validationException;
		}
	}

	/**
	 * Overwrites all four fields; the transaction type decides whether the next write is a REQUEST
	 * or a RESPONSE row.
	 */
	private static void setFieldsOnRestLoggerDTO(Object resultBody, String errorCode, int httpStatus, String transactionType, RestLoggerDTO restLoggerDTO) {
		restLoggerDTO.setResultBody(resultBody);
		restLoggerDTO.setTransactionType(transactionType);
		restLoggerDTO.setErrorCode(errorCode);
		restLoggerDTO.setHttpStatus(httpStatus);
	}

	/**
	 * Needs the servlet request set on the DTO. It builds one RestWebServiceLog and returns the ID
	 * that pdWebServiceLog.create gives the new row.
	 */
	private long logRequestForAutomatedRouteDocumentGenerator(RestLoggerDTO restLoggerDTO) throws ServerArchipelException {
		HttpServletRequest servletRequest = restLoggerDTO.getServletRequest();

		String function = servletRequest.getRequestURI();
		// Any query string is appended after an "&".
		String fullUrl = servletRequest.getRequestURL().toString() + (servletRequest.getQueryString() != null ? "&" + servletRequest.getQueryString() : "");

		RestWebServiceLog wsl = new RestWebServiceLog();
		wsl.setRequestTimestamp(new Timestamp(System.currentTimeMillis()));
		wsl.setFunction(ABSStringUtils.truncate(function, 40));
		// The function, the user and the message are cut to 40, 20 and 1000 characters; the user
		// comes from the current server session's profile.
		wsl.setWebUser(ABSStringUtils.truncate(ServerSessionMgr.getCurrentSession().getSysUserProfile().getName(), 20));
		// A null body stores null data; otherwise the text comes from ABSRestUtils.getValue.
		wsl.setData(restLoggerDTO.getResultBody() != null ? new StringBuilder(ABSRestUtils.getValue(restLoggerDTO.getResultBody())) : null);
		// The status number is stored as text, e.g. 400 becomes "400".
		wsl.setReturnCode(String.valueOf(restLoggerDTO.getHttpStatus()));
		wsl.setCode(restLoggerDTO.getErrorCode());
		wsl.setApplication(API_GATEWAY_REST);
		wsl.setMessageID(restLoggerDTO.getMessageId());
		// The process link is set only when the URI maps to a process ID.
		Long webServiceProcessID = ABSRestUtils.getWebServiceProcessId(function);
		if (webServiceProcessID != null) {
			wsl.setWebServiceProcess(new WebServiceProcess(webServiceProcessID));
		}
		wsl.setMessage(ABSStringUtils.truncate(fullUrl, 1000));
		wsl.setTransactionType(restLoggerDTO.getTransactionType());

		return (pdWebServiceLog.create(wsl));
	}

	/**
	 * Scans the arguments in order and returns null when none has this type.
	 */
	public RouteDocumentGeneratorRequestDTO getRouteDocumentGeneratorRequestDTOFromRequestBodyParam(ProceedingJoinPoint joinPoint) throws ServerArchipelException, RestBadRequestException {
		Object[] args = joinPoint.getArgs();
		for (Object arg : args) {
			if (arg instanceof RouteDocumentGeneratorRequestDTO) {
				return (RouteDocumentGeneratorRequestDTO) arg; // Return the first RouteDocumentGeneratorRequestDTO found
			}
		}
		return null;
	}

	/**
	 * Puts newDTO in the first argument slot of the DTO type and returns the array; a null newDTO
	 * leaves the arguments as they are.
	 */
	public Object[] addNewParamToJoinPointArgs(ProceedingJoinPoint joinPoint, RouteDocumentGeneratorRequestDTO newDTO) throws ServerArchipelException, RestBadRequestException {
		Object[] args = joinPoint.getArgs(); 
		if (newDTO == null) {
			return args;
		}

		for (int i = 0; i < args.length; i++) {
			if (args[i] instanceof RouteDocumentGeneratorRequestDTO) {
				args[i] = newDTO;
				return args;
			}
		}
		return args;
	}
	
	/**
	 * A RestWebServicesException is used as is; any other exception is logged with the GE001
	 * message and replaced.
	 */
	private static RestWebServicesException getRestWebServiceException(Exception ex) {
		RestWebServicesException rex;
		if (!(ex instanceof RestWebServicesException)) {
			rex = new RestUnexpectedException("GE001");
			ExceptionHandlerServer.handleWithLogOnly(ex, ErrorMessages.getInstance().getMessage(rex.getErrorCode()));
		} else {
			rex = (RestWebServicesException) ex;
		}
		return rex;
	}
	
	/**
	 * Falls back to the String.valueOf form when Jackson fails, so building a log entry never
	 * throws here.
	 */
	private static String serializeJson(Object obj) {
		try {
			return objectMapper.writeValueAsString(obj);
		} catch (Exception e) {
			return String.valueOf(obj);
		}
	}
}
