/*
 * Spring AspectJ aspect that runs annotated beans and methods inside database transactions. Both
 * around advices read the settings from the method's annotation, or else from the class's
 * annotation, and pass them to adviceAroundAnyTransactional. That method either joins the
 * transaction already open, or takes a Transaction from TransactionManager and registers it with
 * ServerSessionMgr. It then runs the target and, in reverse order, ends and releases the
 * transaction. invokeInNestedTransaction does the actual call, adding a savepoint for NESTED and
 * commit or rollback when doCommit is set.
 */
package obvatia.dal;

import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NestedTransactionProcessException;
import obvatia.exceptions.TransactionShouldNotBeCommittedException;
import obvatia.util.ProcessCancelledException;

import java.lang.reflect.Method;
import java.sql.Savepoint;
import java.util.Arrays;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.stereotype.Component;

/**
 * Aspect class to implement transactions handling through @AbsTransactional and
 * @AbsServerTransactional annotations
 */
@Aspect
@Component
public class AbsTransactionAspect {
    private static final Logger log = LogManager.getLogger();
    /**
     * Called to check the user's access rights right before each commit in
     * invokeInNestedTransaction.
     */
    private CommitValidator commitValidator;

    /**
     * "within" matches every join point inside a type carrying the annotation, and combining it
     * with execution(* *(..)) below narrows it to method executions.
     */
    @Pointcut("within(@obvatia.dal.AbsTransactional *)")
    public void beanWithAbsTransactionalAnnotation() {
    }

    @Pointcut("execution(* *(..))")
    public void transactionalMethod() {
    }

    @Pointcut("transactionalMethod() && beanWithAbsTransactionalAnnotation()")
    public void methodInsideBeanWithTransAnnotation() {
    }

    @Pointcut("within(@obvatia.dal.AbsServerTransactional *)")
    public void beanWithAbsServerTransactionalAnnotation() {
    }

    @Pointcut("transactionalMethod() && beanWithAbsServerTransactionalAnnotation()")
    public void methodInsideBeanWithServerTransAnnotation() {
    }

    /**
     * Fires for any method of a class annotated with AbsTransactional and for any method annotated
     * directly.
     */
    @Around("methodInsideBeanWithTransAnnotation() || "
            + "@annotation(obvatia.dal.AbsTransactional)")
    public Object adviceAroundTransactional(ProceedingJoinPoint proceedingJoinPoint) throws Throwable {

        MethodSignature signature = (MethodSignature) proceedingJoinPoint.getSignature();
        Method method = signature.getMethod();

        if (proceedingJoinPoint.getClass().isAnnotationPresent(AbsTransactional.class)) {
        }

        // A method-level annotation wins over the class-level one, e.g. a class with
        // doCommit=false and a method with doCommit=true commits.
        AbsTransactional absTransAnnotation = ((method.getAnnotation(AbsTransactional.class)) != null)
                ? (method.getAnnotation(AbsTransactional.class))
                : (proceedingJoinPoint.getTarget().getClass().getAnnotation(AbsTransactional.class));
        boolean doCommit = absTransAnnotation.doCommit();

        Class<? extends Exception>[] throwToCaller = absTransAnnotation.throwToCaller();

        return adviceAroundAnyTransactional(proceedingJoinPoint, false, doCommit, absTransAnnotation.resetPackageState(),
                absTransAnnotation.propagation(), throwToCaller);
    }

    @Around("methodInsideBeanWithServerTransAnnotation() || "
            + "@annotation(obvatia.dal.AbsServerTransactional)")
    public Object adviceAroundServerTransactional(ProceedingJoinPoint proceedingJoinPoint) throws Throwable {

        MethodSignature signature = (MethodSignature) proceedingJoinPoint.getSignature();
        Method method = signature.getMethod();
        AbsServerTransactional absTransAnnotation = ((method.getAnnotation(AbsServerTransactional.class)) != null)
                ? (method.getAnnotation(AbsServerTransactional.class))
                : (proceedingJoinPoint.getTarget().getClass().getAnnotation(AbsServerTransactional.class));
        boolean doCommit = absTransAnnotation.doCommit();
        Class<? extends Exception>[] throwToCaller = absTransAnnotation.throwToCaller();

        // Server transactions never reset package state, whatever the annotation says.
        return adviceAroundAnyTransactional(proceedingJoinPoint, true, doCommit, false, absTransAnnotation.propagation(),
                throwToCaller);
    }

    private Object adviceAroundAnyTransactional(ProceedingJoinPoint proceedingJoinPoint,
                                                boolean serverTransaction, boolean doCommit, boolean resetPackageState, AbsPropagation propagation, Class<? extends Exception>[] throwToCaller)
            throws Throwable {
        String className = proceedingJoinPoint.getTarget().getClass().getName();
        String simpleClassName = proceedingJoinPoint.getTarget().getClass().getSimpleName();
        String methodName = proceedingJoinPoint.getSignature().getName();
        log.trace("Before invoking method: {}.{} (doCommit = {}, propagation = {}) with PARAMS: {}", className,
                methodName, doCommit, propagation, Arrays.asList(proceedingJoinPoint.getArgs()));
        try {
            // Only client transactions look up the session, and if getCurrentSession yields null a
            // server transaction is taken below even for AbsTransactional.
            Session session = null;
            if (!serverTransaction) {
                session = ServerSessionMgr.getCurrentSession();
            }
            if (propagation != null) {
                // SUPPORTS never opens its own transaction and never commits or rolls back,
                // whether or not one is open.
                if (propagation == AbsPropagation.SUPPORTS) {
                    // non-committable and non-rollblackable transaction mode. dummy transaction return only
                    return invokeInNestedTransaction(propagation, proceedingJoinPoint, false);
                } else if ((propagation == AbsPropagation.REQUIRED || propagation == AbsPropagation.NESTED)
                        && ServerSessionMgr.getTransactionsNumber() > 0) {
                    // Joining forces doCommit to false so only the outermost level commits, e.g.
                    // an inner REQUIRED method with doCommit=true inside an open transaction does
                    // not commit. NESTED still gets its savepoint because propagation is passed
                    // on.
                    return invokeInNestedTransaction(propagation, proceedingJoinPoint, false);
                }
            }
            // Reached when no transaction is open for REQUIRED or NESTED, or for any other
            // propagation value, so a fresh transaction is obtained.
            Transaction trans = null;
            try {
                TransactionManager manager = TransactionManager.getInstance();
                if (session != null) {
                    trans = manager.getTransaction(session, simpleClassName, methodName, resetPackageState);
                } else {
                    trans = manager.getServerTransaction(simpleClassName, methodName);
                }

                // Counts transactions before this one is started, so three or more already open
                // triggers the fatal log.
                if (shouldLogExtraDatabaseTransactions(className, methodName)) {
                    String message = "Transactions already exist (number of already existing trans is "
                            + ServerSessionMgr.getTransactionsNumber() + "). Current transaction: "
                            + ("(Transaction@" + trans.getUniqueID() + ")") + " from " + className + "." + methodName
                            + " with PARAMS: " + Arrays.asList(proceedingJoinPoint.getArgs());
                    log.fatal(message);

                    ExceptionHandlerServer.addToLogOnly(message, 5);
                }
                try {
                    // Start and end are paired through finally so the transaction count checked
                    // above stays balanced even when the method throws.
                    ServerSessionMgr.startNestedTransaction(trans);
                    return invokeInNestedTransaction(propagation, proceedingJoinPoint, doCommit);
                } finally {
                    ServerSessionMgr.endNestedTransaction();
                }
            } finally {
                // Release happens after endNestedTransaction and is skipped if getting the
                // transaction failed before trans was assigned.
                if (trans != null) {
                    TransactionManager.getInstance().releaseTransaction(trans);
                }
            }
        } catch (ProcessCancelledException | TransactionShouldNotBeCommittedException pe) {
            throw pe;
        } catch (Exception e) {
            // Other exceptions go to ExceptionHandlerServer only when their class is not in
            // throwToCaller and the transaction-count condition holds, and they are rethrown in
            // every case.
            if (!shouldThrowExceptionToCaller(throwToCaller, e)) {
                if (shouldLogExtraDatabaseTransactions(className, methodName)) {
                    ExceptionHandlerServer.handle(e);
                }
            }
            throw e;
        }
    }

    /**
     * True only with more than two transactions counted and a class and method outside the listed
     * exclusions, e.g. count 3 in class obvatia.bl.invgen.X gives false.
     */
    public boolean shouldLogExtraDatabaseTransactions(String className, String methodName) {
        return ServerSessionMgr.getTransactionsNumber() > 2

                && !("obvatia.dal.applicationaccess.PDReportParam".equals(className)
                        && "createReportParams".equals(methodName))

                && !className.startsWith("obvatia.bl.invgen.")

                && !"obvatia.bl.applicationaccess.LogProcessJob".equals(className);
    }

    private Object invokeInNestedTransaction(AbsPropagation propagation, ProceedingJoinPoint proceedingJoinPoint,
                                             boolean doCommit) throws Throwable {
        Object returnObject = null;
        Savepoint sv = null;
        try {
            if (propagation.equals(AbsPropagation.NESTED)) {
                // The savepoint is taken before proceed so a rollback to it undoes only this
                // call's work.
                sv = Transaction.getConnection().setSavepoint();
            }
            returnObject = proceedingJoinPoint.proceed();
            if (doCommit) {
                // The access check runs after the method body but before commit, so if it throws,
                // the catch below rolls back.
                commitValidator.checkUserAccessRightsOnCurrentDialog(proceedingJoinPoint.getTarget(),
                        proceedingJoinPoint.getSignature(), proceedingJoinPoint.getArgs());
                Transaction.commit();
            }
        } catch (NestedTransactionProcessException ntpe) {
            if (propagation.equals(AbsPropagation.NESTED) && sv != null) {
                Transaction.getConnection().rollback(sv);
                if (ntpe.isAddToLog()) {
                    ExceptionHandlerServer.handleWithLogOnly(ntpe, "");
                }
            }
        } catch (Exception e) {
            // Only a level that owns the commit rolls back, and joined levels leave the outcome to
            // the outer transaction.
            if (doCommit) {
                Transaction.rollback();
            }
            throw e;
        }
        return returnObject;
    }

    /**
     * Matches subclasses too, e.g. throwToCaller {SQLException} matches an SQLTimeoutException,
     * and a null or empty array never matches.
     */
    private boolean shouldThrowExceptionToCaller(Class<? extends Exception>[] throwToCaller, Exception e) {
        if (throwToCaller == null || e == null)
            return false;
        for (Class<? extends Exception> c : throwToCaller) {
            if (c.isAssignableFrom(e.getClass()))
                return true;
        }
        return false;
    }

}
