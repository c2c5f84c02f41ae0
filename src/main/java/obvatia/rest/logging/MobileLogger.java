/*
 * Wraps calls into the mobile controllers, leaving out methods annotated ExcludeFromRestDBLogging.
 * It times each call and writes a request log entry when a property switch is on. logAround reads
 * the switch, captures the servlet request and a text form of the arguments, runs the method, and
 * derives a RestApiStatusCode from the result or the thrown exception. Its finally block always
 * logs the elapsed time and, when enabled, calls logRequest, which resolves the user from a bearer
 * token.
 */
package obvatia.rest.logging;

import obvatia.bl.ServerMgr;
import obvatia.bl.applicationaccess.ApplicationAccessMgr;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.webservices.rest.RestApiStatusCode;
import obvatia.exceptions.RestValidationException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.spring.security.JwtTokenUtil;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Aspect logging calls to the mobile controllers
 */
@Aspect
@Component
public class MobileLogger {

    private static final Logger logger = LogManager.getLogger();

    private final ServerMgr     serverMgr;
    private ServerSessionMgr serverSessionMgr;
    private JwtTokenUtil jwtTokenUtil;

    public MobileLogger(ServerMgr serverMgr, JwtTokenUtil jwtTokenUtil) {
        this.serverMgr = serverMgr;
        this.jwtTokenUtil = jwtTokenUtil;
    }

    @Pointcut("within(obvatia.rest.mobile.controllers.LinenAssistantController)")
    public void linenController() {
    }

    @Pointcut("within(obvatia.rest.mobile.controllers..*)")
    public void mobileController() {
    }

    @Pointcut("@annotation(obvatia.rest.logging.ExcludeFromRestDBLogging)")
    public void testMethod() {
    }

    /**
     * LinenAssistantController also lies inside the package pattern, so the union matches the same
     * methods; the exclusion applies only to annotated methods.
     */
    @Around("(mobileController() || linenController()) && !testMethod()")
    public Object logAround(ProceedingJoinPoint joinPoint) throws Throwable {

        // The switch is read once before the call, so a single decision governs both status
        // tracking and the final log write.
        final boolean logging = isLoggingEnabled();

        // Taken up front because the finally block needs it; currentRequestAttributes throws when
        // no request is bound to the thread.
        final HttpServletRequest servletRequest = ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes())
                .getRequest();

        // Starts at OK and changes only while logging is on, so with logging off the status is
        // never inspected.
        RestApiStatusCode returnCode = RestApiStatusCode.OK;
        Object result = null;
        final String className = joinPoint.getSignature().getDeclaringTypeName();
        final String methodName = joinPoint.getSignature().getName();
        final String params = listParameters(joinPoint.getArgs());
        final String message = className + "." + methodName + params;

        final long start = System.currentTimeMillis();

        try {
            result = joinPoint.proceed();
            // Only a method that itself returns a RestApiStatusCode changes the recorded code; any
            // other return value keeps OK.
            if (logging && result instanceof RestApiStatusCode) {
                final RestApiStatusCode restApiStatusCode = (RestApiStatusCode) result;
                returnCode = restApiStatusCode;
            }
        } catch (final Throwable e) {
            // A RestValidationException supplies its own status, any other ServerArchipelException
            // maps to INTERNAL_SERVER_ERROR, and unrelated throwables keep OK; the exception is
            // always rethrown unchanged.
            if (logging && e instanceof ServerArchipelException) {
                if (e instanceof RestValidationException) {
                    final RestValidationException restValidationException = (RestValidationException) e;
                    returnCode = restValidationException.getStatusCode();
                } else {
                    returnCode = RestApiStatusCode.INTERNAL_SERVER_ERROR;
                }
            }
            throw e;
        } finally {

            // Runs on success and failure alike; after a failure result is still null, so the
            // entry carries no return value.
            final long elapsedTime = System.currentTimeMillis() - start;
            logger.warn("Method {} execution time : {} ms", message, elapsedTime);
            if (logging) {
                logRequest(servletRequest, returnCode, result, message);
            }
        }
        return result;
    }

    // string form of the return value, built by reflection when toString is not overridden
    private String getValue(Object result) {
        String returnValue = null;
        if (null != result) {
            // The default Object.toString gives class name, '@' and hex hash, e.g. Foo@1f for hash
            // 31. A matching suffix means toString is not overridden, so the fields are dumped by
            // reflection instead.
            if (result.toString().endsWith("@" + Integer.toHexString(result.hashCode()))) {
                returnValue = ReflectionToStringBuilder.toString(result);
            } else {
                returnValue = result.toString();
            }
        }
        return returnValue;
    }

    // lists the method parameters, skipping the servlet request
    private String listParameters(Object[] objects) {
        String s = "(";
        List<Object> params = new ArrayList<Object>();
        // Servlet requests are dropped, while null arguments are kept and print as null; e.g.
        // arguments (request, A1, 5) give (A1, 5).
        for (int i = 0; i < objects.length; i++) {
            if (!(objects[i] instanceof HttpServletRequest)) {
                params.add(objects[i]);
            }
        }
        for (int i = 0; i < params.size(); i++) {
            s += params.get(i) + (i < params.size() - 1 ? ", " : "");
        }
        return s + ")";
    }

    private void logRequest(HttpServletRequest request, RestApiStatusCode returnCode, Object result, String message) {
        String authorizationHeader = request.getHeader("Authorization");
        String user = "ABSMobileGateway";
        if (authorizationHeader != null && authorizationHeader.startsWith("Bearer ")) {
            // 7 is the length of "Bearer "; an empty token or the literal text null keeps the
            // ABSMobileGateway user.
            String token = authorizationHeader.substring(7);
            if (token != null && !token.isEmpty() && !"null".equals(token))
                user = this.jwtTokenUtil.getUsernameFromToken(token);
        }
        String finalUser = user;
        try {
            // Records the numeric status once as a number and once as text, with the source fixed
            // to ABSMobileGateway; failures are logged and swallowed, so logging never breaks the
            // response.
            serverSessionMgr.callInServerSession(mgr -> {
                mgr.logRequest(returnCode.getValue(), getValue(result), "ABSMobileGateway", String.valueOf(returnCode.getValue()),
                        finalUser,null);
                return null;
            });
        } catch (Exception e) {
            logger.error("", e);
        }
    }

    private boolean isLoggingEnabled() {

        String value = null;
        try {
            // The properties are refreshed on every call, so the switch takes effect at once. A
            // missing key defaults to NO, a read error disables logging, and only YES, in any
            // letter case, enables it.
            value = serverMgr.getRefreshedPropertiesFile()
                    .getProperty("TRANSACTIONDEBUGMOBILEGATEWAYWEBSERVICELOG",
                            "NO");
        } catch (IOException e) {
            logger.error("", e);
            return false;
        }

        return "YES".equalsIgnoreCase(value);
    }
}
