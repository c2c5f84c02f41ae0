/*
 * Exposes the connection pool's transaction manager as a Spring bean, so that other beans can get
 * it by injection instead of calling the static accessor.
 */
package obvatia.dal;

import org.springframework.stereotype.Component;

/** Gives the beans of the server the transaction manager of the connection pool. */
@Component
public class TransactionHelper {

    /** The transaction manager; throws NullPointerException before the database was connected. */
    public TransactionManager getTransMgrInstance() {
        return TransactionManager.getInstance();
    }
}
