/*
 * Base of server objects reachable over RMI; subclasses get their export from the single protected
 * constructor and need no RMI code of their own.
 */
package obvatia.rmi;

import java.io.Serializable;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A remote object of the server that exports itself for RMI when it is made (on an anonymous
 * port), so that it can be bound in the server's RMI registry. A failed export is logged; the
 * object still works locally.
 */
public abstract class ABSUnicastRemoteObject implements Remote, Serializable {

    private static final long serialVersionUID = 1L;
    private static final Logger logger = LogManager.getLogger();

    protected ABSUnicastRemoteObject() {
        try {
            // Port 0 lets the RMI runtime pick the port. Once exported, the object is marshalled
            // as a stub; if export failed, being Serializable, it is copied by value instead.
            UnicastRemoteObject.exportObject(this, 0);
        } catch (RemoteException ex) {
            logger.warn("{} could not be exported for RMI: {}", getClass().getSimpleName(), ex.getMessage());
        }
    }
}
