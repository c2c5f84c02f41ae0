/*
 * Methods to start and stop the service, plus debug, info and exception logging that load-balancer
 * helpers such as MonitorSlaveForProcessExecution call back into.
 */
package obvatia.loadbalancer;

/** The load-balancer service of an application server (master or slave), with its logging. */
public interface ILoadBalancerAppServer {
	void startService();

	void stopService();

	void debug(String message);

	void log(String message);

	void log(Exception e);

	void log(Exception e, String message);
}
