/*
 * Mutable pair that MonitorSlaveForProcessExecution updates in place each round. It holds the time
 * a process was last seen, or MIN_TIMESTAMP before that, and whether any heartbeat has ever
 * reported the process.
 */
package obvatia.loadbalancer;

import java.sql.Timestamp;

/** When the master last saw a monitored process alive, and whether its server has answered since it was started. */
public class LoadBalancerTimestampObject {
	private Timestamp timestamp;
	private boolean confirmed;

	public LoadBalancerTimestampObject(Timestamp timestamp, boolean confirmed) {
		this.timestamp = timestamp;
		this.confirmed = confirmed;
	}

	public Timestamp getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Timestamp timestamp) {
		this.timestamp = timestamp;
	}

	public boolean isConfirmed() {
		return confirmed;
	}

	public void setConfirmed(boolean confirmed) {
		this.confirmed = confirmed;
	}
}
