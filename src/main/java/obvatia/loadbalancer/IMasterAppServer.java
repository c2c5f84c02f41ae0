/*
 * Extends the slave contract with the master's duties. The master starts and stops the fail-over
 * table updater and the watcher of slave process execution, keeps the list of cluster servers,
 * chooses an executor for each process, and trades heartbeats with its slaves. Processes it hands
 * out are kept in a concurrent map from FailOverProcess to a LoadBalancerTimestampObject.
 * MonitorSlaveForProcessExecution reads, updates and prunes that map each round.
 */
package obvatia.loadbalancer;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import obvatia.bl.applicationaccess.AppServerClusterContent;
import obvatia.bl.applicationaccess.ApplicationServer;
import obvatia.bl.applicationaccess.FailOverProcess;

/** The master of a cluster: keeps the servers and their heartbeats and hands processes out to them. */
public interface IMasterAppServer extends ILoadBalancerSlave {
	void startUpdatingFailoverTable();

	void stopUpdatingFailoverTable();

	void startMonitorSlaveForProcessExecution();

	void stopMonitorSlaveForProcessExecution();

	void maintainPlantProcessList();

	void updateListOfAvailableServersInCluster(List<AppServerClusterContent> servers);

	IAppServerClusterContent getNextAvailableExecutor(int requestNumber, long plantProcesId);

	void monitorPlantProcessExecution(IApplicationServer applicationServer, IPlantProcess plantProcess);

	IHeartBeat retrieveSlaveHeartBeat(IHeartBeat masterHeartBeat, ApplicationServer slaveApplicationServer);

	/**
	 * MonitorSlaveForProcessExecution passes every reply it gets from retrieveSlaveHeartBeat here,
	 * including null when a server does not answer.
	 */
	void updateHeartBeat(long applicationServerId, IHeartBeat heartBeat);

	IHeartBeat getLatestHeartBeat(long applicationServerId);

	void addProcessForMonitoring(FailOverProcess failOverProcess);

	void addProcessForMonitoring(FailOverProcess plantProcess, LoadBalancerTimestampObject timestampObject);

	ConcurrentHashMap<FailOverProcess, LoadBalancerTimestampObject> getRunningProcesses();
}
