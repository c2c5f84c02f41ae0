/*
 * A Runnable for one plant process that reports its status, can be told whether to reschedule the
 * process, and can be killed.
 */
package obvatia.loadbalancer;

import obvatia.bl.applicationaccess.PlantProcess;

/** Runs one plant process on this server. */
public interface IProcessExecutor extends Runnable {
	PlantProcessStatus getPlantProcessStatus();

	void setRescheduleProcess(boolean rescheduleProcess);

	PlantProcess getPlantProcess();

	void kill();
}
