/*
 * Adds access to the object the thread uses as its monitor, on top of the stop flag.
 */
package obvatia.loadbalancer;

/** The thread that keeps the fail-over master record of the cluster. */
public interface IUpdateFailoverMaster extends IStoppableThread {
	Object getMonitor();
}
