/*
 * A holder for one HeartBeatStatus, which callers read and replace through a getter and setter
 * pair.
 */
package obvatia.loadbalancer;

/** The state that the servers of a cluster exchange with each other. */
public interface IHeartBeat {
	HeartBeatStatus getStatus();

	void setStatus(HeartBeatStatus status);
}
