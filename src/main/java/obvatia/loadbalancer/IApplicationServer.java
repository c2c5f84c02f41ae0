/*
 * The ID that LoadBalancerSlave compares with its own, and the host and port it uses to open a
 * bridge.
 */
package obvatia.loadbalancer;

/** An application server of a cluster as the load balancer addresses it. */
public interface IApplicationServer {
	long getID();

	String getServerName();

	int getServerPort();
}
