/*
 * Adds the server's current status, as an int, to the identity and address of IApplicationServer.
 */
package obvatia.loadbalancer;

/** An application server as a member of its cluster. */
public interface IAppServerClusterContent extends IApplicationServer {
	int getActualStatus();
}
