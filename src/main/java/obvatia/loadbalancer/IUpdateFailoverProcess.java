/*
 * Processes are added and removed one at a time while it runs, and stopUpdate ends the updating.
 */
package obvatia.loadbalancer;

/** The thread that keeps the fail-over records of the processes this server runs. */
public interface IUpdateFailoverProcess extends IStoppableThread {
	void addService(IPlantProcess pp);

	void removeService(IPlantProcess pp);

	void stopUpdate();
}
