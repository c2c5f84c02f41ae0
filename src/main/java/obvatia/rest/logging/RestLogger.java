/*
 * Wraps gateway controller methods and records each call through ApplicationAccessMgr when the
 * logging switch in ABSRestUtils is on. It leaves out AutomatedRouteDocumentGeneratorController
 * and methods annotated ExcludeFromRestDBLogging or RestLoggingForWebServiceLogId. Before the call
 * it captures the request body and a customer number from the first argument. Afterwards it logs
 * the HTTP status, body and error code of a returned ResponseEntity. A RestWebServicesException is
 * logged with its own status and error code, then rethrown.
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

import org.apache.commons.lang3.ArrayUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Aspect logging calls to the gateway controllers
 */
@Aspect
@Component
public class RestLogger {

    private static final Logger logger = LogManager.getLogger();

    @Autowired
    private ServerMgr serverMgr;

    @Autowired
    private ApplicationAccessMgr applicationAccessMgr;

    @Pointcut("within(obvatia.rest.gateway.controllers..*)")
    public void gatewayController() {
    }

    @Pointcut("target(obvatia.rest.gateway.controllers.AutomatedRouteDocumentGeneratorController)")
    public void gatewayAutomatedRouteDocumentGeneratorController() {
    }

    @Pointcut("@annotation(obvatia.rest.logging.ExcludeFromRestDBLogging)")
    public void gatewayConfigMethod() {
    }

    @Pointcut("@annotation(obvatia.rest.logging.RestLoggingForWebServiceLogId)")
    public void webServiceLogIdMethod() {
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    @Around("gatewayController() && !gatewayAutomatedRouteDocumentGeneratorController() && !gatewayConfigMethod() && !webServiceLogIdMethod()")
    public Object logAround(ProceedingJoinPoint joinPoint) throws Throwable {

        final boolean logging = ABSRestUtils.isLoggingEnabled(serverMgr, logger);

        final HttpServletRequest servletRequest = ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes())
                .getRequest();

        // Taken before the controller runs and sent with the log entry on both the success and the
        // exception path.
        final Object requestBody = ABSRestUtils.getBodyFromRequest(servletRequest);

        Object resultBody = null;
        final String customerNumber = getCustomerNumber(joinPoint.getArgs());
        // Stays empty unless the body is a GatewayResponseDTO or a RestErrorResponse carrying a
        // code.
        String errorCode = "";

        Object result = null;

        try {

            result = joinPoint.proceed();

            // A result that is not a ResponseEntity is returned without any log entry.
            if (result instanceof ResponseEntity) {
                final ResponseEntity responseEntity = (ResponseEntity) result;
                resultBody = responseEntity.getBody();

                if (resultBody instanceof GatewayResponseDTO) {
                    errorCode = ((GatewayResponseDTO) resultBody).getErrorCode();
                } else if (resultBody instanceof RestErrorResponse) {
                    errorCode = ((RestErrorResponse) resultBody).getErrorCode();
                }

                if (logging) {
                    applicationAccessMgr.logRequest(responseEntity.getStatusCode().value(), resultBody, customerNumber, errorCode,
                            null, requestBody);
                }

            }
            return result;
        } catch (final RestWebServicesException ex) {
            if (logging) {
                applicationAccessMgr.logRequest(ex.getHttpStatus().value(), resultBody, customerNumber, ex.getErrorCode(),
                        null, requestBody);
            }
            throw ex;
        }
    }

    private static String getCustomerNumber(Object[] args) {
        String result = null;

        // Only a positive customer number is kept; e.g. 1234 gives "1234", while 0, a non-gateway
        // first argument or an empty argument list gives null.
        if (ArrayUtils.isNotEmpty(args) && args[0] instanceof GatewayRequestDTO) {
            final GatewayRequestDTO gatewayRequest = (GatewayRequestDTO) args[0];
            final long customerNumber = gatewayRequest.getCustomerNumber();
            if (customerNumber > 0) {
                result = String.valueOf(customerNumber);
            }
        }

        return result;
    }

}
