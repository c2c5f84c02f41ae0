/*
 * Only the ID is needed. Running executors are keyed by it, and heartbeat statuses are matched to
 * monitored processes through it.
 */
package obvatia.loadbalancer;

/** A plant process that the load balancer starts on a server of the cluster. */
public interface IPlantProcess {
	long getID();
}
