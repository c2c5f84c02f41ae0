/*
 * Static helper that looks up the server's IRemoteBridge through JNDI in the RMI registry at a
 * given host and port, and can try once more after a short pause.
 */
package obvatia.proxy;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import java.util.Hashtable;

/** Finds the remote bridge of an application server in its RMI registry. */
public final class ProxyAppServerCommon {

    /** The name under which ServerMgr binds itself. */
    public static final String BRIDGE_NAME = "BridgeServerManager";

    private ProxyAppServerCommon() {
    }

    /** The bridge of the server at host:port; with retry, a failed lookup is tried once more after a second. */
    public static IRemoteBridge retreiveRemoteBridgeServerMgr(boolean retry, String host, int port) throws NamingException {
        Hashtable<String, String> env = new Hashtable<>();
        env.put(Context.PROVIDER_URL, "rmi://" + host + ":" + port);
        // Uses the JDK's RMI registry JNDI provider, so the name is looked up directly in that
        // registry.
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.rmi.registry.RegistryContextFactory");
        try {
            return (IRemoteBridge) new InitialContext(env).lookup(BRIDGE_NAME);
        } catch (NamingException ex) {
            if (!retry) {
                throw ex;
            }
            // An interrupted pause still goes on to the second lookup, with the interrupt flag set
            // again for the caller.
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
            }
            // If this lookup also fails, its NamingException reaches the caller and the first one
            // is dropped.
            return (IRemoteBridge) new InitialContext(env).lookup(BRIDGE_NAME);
        }
    }
}
