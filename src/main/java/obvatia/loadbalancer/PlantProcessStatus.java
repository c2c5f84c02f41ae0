/*
 * Serializable record that an executor fills for one process and that heartbeats carry to the
 * master. MonitorSlaveForProcessExecution matches it to monitored processes through
 * getPlantProcess().getID(), so a status without a process is ignored there.
 */
package obvatia.loadbalancer;

import java.io.Serializable;
import java.sql.Timestamp;

/** Status of a plant process run: 1 running, 2 ended, 3 failed, 4 killed. */
public class PlantProcessStatus implements Serializable {
	private static final long serialVersionUID = 1L;

	private IPlantProcess plantProcess;
	private int status;
	private Timestamp lastUpdatedTimestamp;

	public IPlantProcess getPlantProcess() {
		return plantProcess;
	}

	public void setPlantProcess(IPlantProcess plantProcess) {
		this.plantProcess = plantProcess;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public Timestamp getLastUpdatedTimestamp() {
		return lastUpdatedTimestamp;
	}

	public void setLastUpdatedTimestamp(Timestamp lastUpdatedTimestamp) {
		this.lastUpdatedTimestamp = lastUpdatedTimestamp;
	}
}
