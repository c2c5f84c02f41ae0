/*
 * Intercepts every method execution in classes annotated with RestController and lets the call
 * through only when ServerMgr reports state 0, the started state. In any other state the
 * controller method is not run, and the caller gets a 503 Service Unavailable response with a
 * short text body instead. Each interception logs the target class, the method name and a readable
 * label for the current state.
 */
package obvatia.rest;

import obvatia.bl.ServerMgr;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;

@Aspect
@Component
public class AbsRestServiceInvocationCheckerAspect {
    private static final Logger log = LogManager.getLogger();

    private ServerMgr serverMgr;

    /**
     * Matches the execution of any method, of any signature, declared in a type annotated with
     * RestController; the method itself needs no extra annotation.
     */
    @Pointcut("within(@org.springframework.web.bind.annotation.RestController *)"
            + " && execution(* *(..))")
    public void methodWithAbsRestServiceInvocationCheckerAnnotation() {}

    /**
     * Reads the server state twice, once for the log line and once for the check, so the logged
     * label and the decision come from separate calls.
     */
    @Around("methodWithAbsRestServiceInvocationCheckerAnnotation()")
    public Object adviceAroundInvocationChecker(ProceedingJoinPoint proceedingJoinPoint) throws Throwable {
        log.debug("Advice AbsRestServiceInvocationChecker invoked around method " +
                proceedingJoinPoint.getTarget().getClass().getName() + "."
                + proceedingJoinPoint.getSignature().getName()
                + " -> serverState: " + getServerState(serverMgr.getServerState()));

        // 0 is the "Started" state
        if (serverMgr.getServerState() == 0) {
            return proceedingJoinPoint.proceed();
        } else {
            return new ResponseEntity<>("Server is not started yet", HttpStatus.SERVICE_UNAVAILABLE);
        }
    }

    /**
     * Turns a numeric state from -1 to 6 into a label for logging; any other value leaves state
     * null, which the log concatenation prints as null.
     */
    private String getServerState(int serverState) {
        String state = null;

        switch(serverState) {
            case -1 :
                state = "Unknown";
                break;
            case 0 :
                state = "Started";
                break;
            case 1 :
                state = "Closing";
                break;
            case 2 :
                state = "Stopped";
                break;
            case 3 :
                state = "Initializing";
                break;
            case 4 :
                state = "Connecting";
                break;
            case 5 :
                state = "Not Connected";
                break;
            case 6 :
                state = "Connected";
                break;
        }
        return state;
    }
}
