/*
 * Wraps matching service calls and, only while the flag is on, measures wall-clock milliseconds
 * around each call and logs the class, method and duration. setShouldLogExecutionTime switches
 * this at run time.
 */
package obvatia.bl;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.stereotype.Component;

/**
 * Logs how long the public methods of the server's business services (the @Service beans of package obvatia.bl) take,
 * while a diagnostics session asks for it.
 */
@Aspect
@Component
public class AbsExecutionTimeLoggerPointcut {

    private static final Logger logger = LogManager.getLogger();

    /**
     * Volatile, so a switch made on one thread is seen by the threads running service calls,
     * without locking.
     */
    private volatile boolean shouldLogExecutionTime;

    public void setShouldLogExecutionTime(boolean shouldLogExecutionTime) {
        this.shouldLogExecutionTime = shouldLogExecutionTime;
    }

    @Around("execution(public * obvatia.bl..*(..)) && @within(org.springframework.stereotype.Service)")
    public Object logExecutionTime(ProceedingJoinPoint joinPoint) throws Throwable {
        if (!shouldLogExecutionTime) {
            return joinPoint.proceed();
        }
        long start = System.currentTimeMillis();
        try {
            return joinPoint.proceed();
        } finally {
            logger.info("{}.{} took {} ms", joinPoint.getSignature().getDeclaringTypeName(), joinPoint.getSignature().getName(),
                    System.currentTimeMillis() - start);
        }
    }
}
