/*
 * Plain serializable data that one server fills and another reads. Every field starts at its Java
 * default (ID 0, status 0, flag false), and the process list starts empty, so a new status is
 * never missing its list.
 */
package obvatia.loadbalancer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** Status part of a heartbeat: the server's status, whether the process list needs refreshing and the processes it runs. */
public class HeartBeatStatus implements Serializable {
	private static final long serialVersionUID = 1L;

	private long applicationServerId;
	/**
	 * LoadBalancerSlave uses 1 for running and 4 for going to sleep. A slave that receives 4 from
	 * its master starts failover at once.
	 */
	private int applicationServerStatus;
	/**
	 * LoadBalancerSlave.fillHeartBeat copies its pending refresh flag here and then clears it, so
	 * one refresh request travels in one heartbeat.
	 */
	private boolean plantProcessListNeedsRefresh;
	private List<PlantProcessStatus> plantProcessStatuses = new ArrayList<>();

	public long getApplicationServerId() {
		return applicationServerId;
	}

	public void setApplicationServerId(long applicationServerId) {
		this.applicationServerId = applicationServerId;
	}

	public int getApplicationServerStatus() {
		return applicationServerStatus;
	}

	public void setApplicationServerStatus(int applicationServerStatus) {
		this.applicationServerStatus = applicationServerStatus;
	}

	public boolean isPlantProcessListNeedsRefresh() {
		return plantProcessListNeedsRefresh;
	}

	public void setPlantProcessListNeedsRefresh(boolean plantProcessListNeedsRefresh) {
		this.plantProcessListNeedsRefresh = plantProcessListNeedsRefresh;
	}

	/**
	 * Returns the live list. There is no setter, so senders add statuses in place, as
	 * fillHeartBeat does.
	 */
	public List<PlantProcessStatus> getPlantProcessStatuses() {
		return plantProcessStatuses;
	}
}
