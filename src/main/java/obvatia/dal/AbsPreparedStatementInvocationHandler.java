/*
 * InvocationHandler for a dynamic proxy around a PreparedStatement: each call is forwarded by
 * reflection and, once it returns, an execution that changed data is reported to the
 * IUpdateNotifier.
 */
package obvatia.dal;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.PreparedStatement;

/**
 * Passes every call on to the prepared statement, and tells the transaction when a statement that
 * changed data ran (executeUpdate, executeBatch, or execute without a result set).
 */
public class AbsPreparedStatementInvocationHandler implements InvocationHandler {

    private final IUpdateNotifier notifier;
    private final PreparedStatement statement;

    public AbsPreparedStatementInvocationHandler(IUpdateNotifier notifier, PreparedStatement statement) {
        this.notifier = notifier;
        this.statement = statement;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        Object result;
        try {
            result = method.invoke(statement, args);
        } catch (InvocationTargetException ex) {
            // Rethrows the statement's own exception, such as an SQLException, instead of the
            // reflection wrapper, so callers of the proxy see what the driver threw.
            throw ex.getCause();
        }
        String name = method.getName();
        if (name.equals("executeUpdate") || name.equals("executeLargeUpdate") || name.equals("executeBatch")
                || name.equals("executeLargeBatch") || (name.equals("execute") && Boolean.FALSE.equals(result))) {
            notifier.updateExecuted();
        }
        return result;
    }
}
