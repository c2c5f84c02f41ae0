/*
 * Wraps a JDBC connection behind a dynamic-proxy handler that forwards each call to the held
 * connection by reflection. The results of prepareStatement are wrapped in a second proxy whose
 * handler gets this object as its update notifier. Notifications then pass on to the parent
 * notifier. The connection must be supplied through setConnection before the proxy is used.
 */
package obvatia.dal;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class AbsConnectionInvocationHandler implements InvocationHandler, IUpdateNotifier {

    private IUpdateNotifier parentTransaction;
    private Connection connection;

    public AbsConnectionInvocationHandler(IUpdateNotifier parentTransaction) {
        this.parentTransaction = parentTransaction;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {

        // Until a connection is set, every proxied call returns null and nothing reaches a driver.
        if (connection == null) {
            return null;
        }

        switch (method.getName()) {
            // Wrap prepared statements in a proxy that reports executed updates back here
            case "prepareStatement":
                PreparedStatement ps;
                try {
                    ps = (PreparedStatement) method.invoke(connection, args);
                } catch (Throwable e) { // unwrap SQL errors from the reflective call
                    // Method.invoke wraps the target's exceptions in InvocationTargetException, so
                    // an SQLException cause is rethrown to give callers the driver's own error,
                    // while other failures propagate as thrown.
                    if (e.getCause() instanceof SQLException) {
                        throw e.getCause();
                    } else {
                        throw e;
                    }
                }
                // Passing this handler as notifier lets executed updates on the statement flow
                // back through updateExecuted to the parent transaction.
                AbsPreparedStatementInvocationHandler invocationHandler = new AbsPreparedStatementInvocationHandler(this, ps);
                // The proxy implements only PreparedStatement, so casts to any driver-specific
                // statement type fail.
                return Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(), new Class[]{PreparedStatement.class}, invocationHandler);
            // createStatement and prepareCall fall through to default, so their statements are
            // returned unwrapped and report no updates.
            case "createStatement":
            case "prepareCall":
            default:
                try {
                    return method.invoke(connection, args);
                } catch (Throwable e) { // unwrap SQL errors from the reflective call
                    if (e.getCause() instanceof SQLException) {
                        throw e.getCause();
                    } else {
                        throw e;
                    }
                }
        }

    }

    public Connection getConnection() {
        return connection;
    }

    public void setConnection(Connection connection) {
        this.connection = connection;
    }

    @Override
    public void updateExecuted() {
        parentTransaction.updateExecuted();
    }
}
