/*
 * Declares what a load-balancer application server in a cluster must offer beyond
 * ILoadBalancerAppServer. It covers reading its cluster and server ids, finding and checking the
 * master of its cluster, taking over as master, and exchanging heartbeat objects with the master.
 * It also starts and kills processes, each returning an IHeartBeat, and gives access to
 * application servers reached through a bridge. The contract alone sets no call order, except that
 * initialize takes the slave id as a long.
 */
package obvatia.loadbalancer;

import obvatia.bl.applicationaccess.FailOverProcess;
import obvatia.bl.loadbalancer.IServerLoadBalancer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Timestamp;

public interface ILoadBalancerSlave extends ILoadBalancerAppServer {
	public long getAppServerClusterId();

	public long getActualApplicationServerId();

	public IApplicationServer getMasterInMyCluster();

	public boolean isMasterAlive(IApplicationServer masterServer);

	public void becomeMaster();

	public void monitorMasterForFailOver();

	public void killAllRunningProcesses();

	public IHeartBeat getMasterHeartBeat();

	/**
	 * this method gives master the last time slave communicated
	 *
	 * @return last time slave is accessed.
	 */
	public Timestamp getLastSlaveAccessedTime();

	/**
	 * this method informs master to refresh the heartbeat or processes of slave.
	 *
	 * @param refreshHeartBeat whether the heartbeat should be refreshed
	 * @param refreshProcesses whether the processes should be refreshed
	 */
	public void informMasterForRefresh(boolean refreshHeartBeat, boolean refreshProcesses);

	public IHeartBeat fillHeartBeat(IApplicationServer slaveServer);

	/**
	 * this method is used by slaves to pick heartbeat information of
	 * application servers
	 *
	 * @return heartbeat information
	 */
	public IHeartBeat getSlaveHeartBeat(IHeartBeat masterHeartBeat);

	/**
	 * Starting a process can fail with ServerArchipelException. The autoRestart flag is passed
	 * along with the process.
	 */
	public IHeartBeat startProcess(IPlantProcess process, boolean autoRestart) throws ServerArchipelException;

	/**
	 * Processes are addressed by a numeric pid here, but by a FailOverProcess object when removed
	 * from monitoring.
	 */
	public IHeartBeat killProcess(long pid);

	// gives an anonymous class which represents a bridge application server in another cluster
	public IServerLoadBalancer getRemoteApplicationServerInstanceUsingBridgeAndAnonymousInvoker(IApplicationServer appServer);

	public void removeProcessForMonitoring(FailOverProcess process);

	public void initialize(long slaveId);
}
