/*
 * A stop flag the thread itself reads: it keeps running until isShouldStop returns true.
 */
package obvatia.loadbalancer;

/** A load-balancer thread that runs until it is told to stop. */
public interface IStoppableThread {
	boolean isShouldStop();

	void setShouldStop(boolean shouldStop);
}
