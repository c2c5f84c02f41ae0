/*
 * Slave side of the cluster load balancer, created anew for each use as a Spring prototype bean.
 * initialize must run first, because it records the cluster and this server's ID, which the other
 * methods compare against. startService then starts a thread that checks the master every 30 s
 * and, on failure, drops the master record and restarts the service as master. The master drives
 * the rest remotely: getSlaveHeartBeat, startProcess and killProcess each answer with a fresh
 * heartbeat that fillHeartBeat builds from runningExecutors. Each process thread removes its own
 * entry from that map when it ends.
 */
package obvatia.loadbalancer;

import java.sql.Timestamp;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.annotation.Primary;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

import obvatia.bl.Main;
import obvatia.bl.applicationaccess.FailOverProcess;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.loadbalancer.IServerLoadBalancer;
import obvatia.bl.loadbalancer.LoadBalancerMgr;
import obvatia.bl.loadbalancer.ServerLoadBalancer;
import obvatia.bl.session.AppServerConfig;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.proxy.IRemoteBridge;
import obvatia.proxy.ProxyAppServerCommon;
import obvatia.proxy.RemoteBridgeProxy;
import obvatia.util.AbsThreadFactory;

/**
 * The load-balancer service of a server that is not the master of its cluster: it runs the
 * processes that the master hands it, answers the master's heartbeats and, when the master stops
 * answering, becomes master itself.
 */
@Service
@Primary
@Scope("prototype")
public class LoadBalancerSlave implements ILoadBalancerSlave {

	private static final Logger logger = LogManager.getLogger(LoadBalancerSlave.class);
	/** How often the slave looks at its master. */
	public static final int MONITOR_MILLI_SECONDS = 30000;
	/** Status of a server in a heartbeat: 1 running; 4 going to sleep (LoadBalancerMaster). */
	public static final int STATUS_RUNNING = 1;
	public static final int STATUS_SLEEPING = 4;

	protected final ReentrantReadWriteLock appServerClusterLock = new ReentrantReadWriteLock();
	/**
	 * Both IDs stay -1 until initialize runs.
	 */
	protected long appServerClusterId = -1;
	protected long actualApplicationServerId = -1;

	/**
	 * Executors keyed by process ID. The map is concurrent because process threads remove their
	 * own entry while heartbeats iterate over it. A key present here makes startProcess refuse to
	 * start that process again.
	 */
	private final Map<Long, IProcessExecutor> runningExecutors = new ConcurrentHashMap<>();
	/**
	 * The lock and wait object of the master-watch loop. stopService, and a heartbeat from a
	 * sleeping master, notify on it to cut the 30 s pause short.
	 */
	private final Object monitor = new Object();
	/**
	 * Volatile because stopService and becomeMaster set it from other threads while the watch loop
	 * reads it.
	 */
	private volatile boolean stopMonitoring;
	private Thread monitorThread;
	/**
	 * The heartbeat the master last sent through getSlaveHeartBeat. The watch loop reads it to see
	 * whether the master announced sleep.
	 */
	private volatile IHeartBeat masterHeartBeat;
	private volatile Timestamp lastSlaveAccessedTime;
	/**
	 * Raised by informMasterForRefresh, then reported and cleared by fillHeartBeat.
	 */
	private volatile boolean plantProcessListNeedsRefresh;

	private AppServerConfig appServerConfig;
	private ServerLoadBalancer serverLoadBalancer;

	@Override
	public void initialize(long appServerClusterId) {
		this.appServerClusterId = appServerClusterId;
		// The ID is read once here. Later changes to the configuration are not picked up until
		// initialize runs again.
		this.actualApplicationServerId = appServerConfig.getApplicationServer().getID();
	}

	@Override
	public long getAppServerClusterId() {
		return appServerClusterId;
	}

	@Override
	public long getActualApplicationServerId() {
		return actualApplicationServerId;
	}

	@Override
	public IApplicationServer getMasterInMyCluster() {
		// A null result means the cluster has no master, which the watch loop treats as a reason
		// to take over.
		return Main.getBean(LoadBalancerMgr.class).getMasterInCluster(appServerClusterId, this);
	}

	@Override
	public boolean isMasterAlive(IApplicationServer masterServer) {
		if (masterServer == null) {
			return false;
		}
		// A master that is this very server counts as alive without a network call.
		if (masterServer.getID() == actualApplicationServerId) {
			return true;
		}
		try {
			IServerLoadBalancer lb = getRemoteApplicationServerInstanceUsingBridgeAndAnonymousInvoker(masterServer);
			// Alive means a bridge could be built and the master answered with a non-null
			// heartbeat. Because the probe goes through fillHeartBeat, it also sends, and clears,
			// any pending refresh flag.
			return lb != null && lb.retrieveSlaveHeartBeat(fillHeartBeat(null)) != null;
		} catch (Exception e) {
			// Any failure, from the bridge or from the call, counts as a dead master and is logged
			// only at debug level.
			debug("Master " + masterServer.getServerName() + ":" + masterServer.getServerPort() + " does not answer: " + e.getMessage());
			return false;
		}
	}

	/**
	 * The master's own setup (LoadBalancerMaster) begins here: it watches no master. A slave cannot take
	 * the master's work itself: its service is started again, as master now that the cluster has none.
	 */
	@Override
	public void becomeMaster() {
		debug("LoadBalancerSlave BECOME MASTER (cluster " + appServerClusterId + ")");
		// Ends the watch loop at its next check, whether this is called from the loop or from
		// outside.
		stopMonitoring = true;
		// A subclass that already is the master only stops watching.
		if (this instanceof IMasterAppServer) {
			return;
		}
		// The restart runs on its own thread, so this call returns at once and the calling watch
		// loop can leave its synchronized block.
		new AbsThreadFactory("LoadBalancer-Restart-Cluster: " + appServerClusterId, true)
				.newThread(() -> serverLoadBalancer.reStartLoadBalancerService(true)).start();
	}

	/** Every 30 s: when the cluster has no master, or its master does not answer, the master record is dropped and this server becomes master. */
	@Override
	public void monitorMasterForFailOver() {
		// The monitor is held for the whole loop. wait releases it during each pause, so
		// stopService and getSlaveHeartBeat can get in and notify.
		synchronized (monitor) {
			while (!stopMonitoring) {
				IApplicationServer master = getMasterInMyCluster();
				// Read once into a local, because getSlaveHeartBeat may replace the volatile field
				// between the two checks below.
				IHeartBeat last = masterHeartBeat;
				// A master whose last heartbeat said status 4 counts as gone without being asked
				// again.
				boolean sleeping = last != null && last.getStatus() != null
						&& last.getStatus().getApplicationServerStatus() == STATUS_SLEEPING;
				if (master == null || sleeping || !isMasterAlive(master)) {
					// With no master there is no record to delete.
					if (master != null) {
						Main.getBean(LoadBalancerMgr.class).deleteFailOverMasterRecordForCurrentCluster(appServerClusterId, this);
					}
					stopMonitoring = true;
					becomeMaster();
					return;
				}
				try {
					// Returns after 30 s or earlier on notify. A spurious wakeup only runs the
					// check sooner.
					monitor.wait(MONITOR_MILLI_SECONDS);
				} catch (InterruptedException e) {
					// Restores the interrupt flag and leaves the loop without becoming master.
					Thread.currentThread().interrupt();
					return;
				}
			}
		}
	}

	@Override
	public void killAllRunningProcesses() {
		// Kills without removing anything, because each executor's thread removes its own entry
		// once run returns.
		for (IProcessExecutor executor : runningExecutors.values()) {
			executor.kill();
		}
	}

	@Override
	public IHeartBeat getMasterHeartBeat() {
		return masterHeartBeat;
	}

	@Override
	public Timestamp getLastSlaveAccessedTime() {
		return lastSlaveAccessedTime;
	}

	@Override
	public void informMasterForRefresh(boolean refreshHeartBeat, boolean refreshProcesses) {
		if (refreshProcesses) {
			// The flag is only raised here. The next heartbeat built by fillHeartBeat carries it
			// and clears it, whether that heartbeat is pushed here or sent in reply to the master.
			plantProcessListNeedsRefresh = true;
		}
		if (refreshHeartBeat || refreshProcesses) {
			IApplicationServer master = getMasterInMyCluster();
			// No remote call is made when this server is itself the master, so the flag waits for
			// the next heartbeat.
			if (master != null && master.getID() != actualApplicationServerId) {
				IServerLoadBalancer lb = getRemoteApplicationServerInstanceUsingBridgeAndAnonymousInvoker(master);
				if (lb != null) {
					try {
						// The reply is ignored. The call only pushes this server's heartbeat, and
						// its flag, to the master.
						lb.retrieveSlaveHeartBeat(fillHeartBeat(null));
					} catch (Exception e) {
						log(e);
					}
				}
			}
		}
	}

	/** The heartbeat of this server: its status and the statuses of the processes it runs. */
	@Override
	public IHeartBeat fillHeartBeat(IApplicationServer slaveServer) {
		HeartBeat hb = new HeartBeat();
		hb.getStatus().setApplicationServerId(actualApplicationServerId);
		// Always reports status 1. This class never sends the sleeping status 4.
		hb.getStatus().setApplicationServerStatus(STATUS_RUNNING);
		hb.getStatus().setPlantProcessListNeedsRefresh(plantProcessListNeedsRefresh);
		// Cleared as soon as it is copied, so a refresh request is sent once and not repeated in
		// later heartbeats.
		plantProcessListNeedsRefresh = false;
		// A snapshot of the processes still registered. A process whose thread has ended is no
		// longer listed, and that absence is how MonitorSlaveForProcessExecution learns that it
		// finished.
		for (IProcessExecutor executor : runningExecutors.values()) {
			hb.getStatus().getPlantProcessStatuses().add(executor.getPlantProcessStatus());
		}
		return hb;
	}

	@Override
	public IHeartBeat getSlaveHeartBeat(IHeartBeat masterHeartBeat) {
		this.masterHeartBeat = masterHeartBeat;
		// Records when the master was last heard from.
		this.lastSlaveAccessedTime = new Timestamp(System.currentTimeMillis());
		// A master announcing sleep (4) wakes the watch loop now, so failover starts without
		// waiting out the rest of the 30 s pause.
		if (masterHeartBeat != null && masterHeartBeat.getStatus() != null
				&& masterHeartBeat.getStatus().getApplicationServerStatus() == STATUS_SLEEPING) {
			synchronized (monitor) {
				monitor.notifyAll();
			}
		}
		return fillHeartBeat(null);
	}

	/** Runs the process on this server; a scheduled start (not from a client) reschedules it. */
	@Override
	public IHeartBeat startProcess(IPlantProcess process, boolean startedFromClient) throws ServerArchipelException {
		// A process ID already running on this server is refused with an exception, and nothing
		// changes.
		if (runningExecutors.containsKey(process.getID())) {
			throw new ServerArchipelException("PROCESS NOT STARTED! (Process " + process.getID() + " is already running)");
		}
		// The cast requires a PlantProcess. Any other IPlantProcess fails with ClassCastException
		// before anything is registered.
		PlantProcess pp = (PlantProcess) process;
		ProcessExecutor executor = new ProcessExecutor(this, process);
		executor.setRescheduleProcess(!startedFromClient);
		// Registered before the thread starts, so a heartbeat built right after already lists the
		// process and a repeated start is refused.
		runningExecutors.put(process.getID(), executor);
		new AbsThreadFactory("LoadBalancer-Process-" + process.getID(), true).newThread(() -> {
			try {
				executor.run();
			} finally {
				runningExecutors.remove(process.getID());
			}
		}).start();
		debug("Process " + pp.getID() + " started on " + actualApplicationServerId);
		return fillHeartBeat(null);
	}

	@Override
	public IHeartBeat killProcess(long pid) {
		// An unknown pid is ignored. The entry goes only when the executor's thread finishes, so
		// the returned heartbeat may still list a process that was just killed.
		IProcessExecutor executor = runningExecutors.get(pid);
		if (executor != null) {
			executor.kill();
		}
		return fillHeartBeat(null);
	}

	/** The load balancer of the given server: this one's own, or, for another server, a proxy that calls it over its RMI bridge; null when it cannot be reached. */
	@Override
	public IServerLoadBalancer getRemoteApplicationServerInstanceUsingBridgeAndAnonymousInvoker(IApplicationServer appServer) {
		if (appServer == null) {
			return null;
		}
		// Recognising itself needs a positive ID, so before initialize, with ID -1, every server,
		// this one included, is reached through the bridge.
		if (appServer.getID() == actualApplicationServerId && actualApplicationServerId > 0) {
			return serverLoadBalancer;
		}
		try {
			// Only failures while getting the bridge are caught here and turned into null. A
			// failing call on the returned proxy throws to its caller, and isMasterAlive and
			// informMasterForRefresh catch that.
			IRemoteBridge bridge = ProxyAppServerCommon.retreiveRemoteBridgeServerMgr(false, appServer.getServerName(), appServer.getServerPort());
			return (IServerLoadBalancer) java.lang.reflect.Proxy.newProxyInstance(IServerLoadBalancer.class.getClassLoader(),
					new Class<?>[] { IServerLoadBalancer.class }, new RemoteBridgeProxy(IServerLoadBalancer.class, bridge::invoke));
		} catch (Exception e) {
			debug("No bridge to " + appServer.getServerName() + ":" + appServer.getServerPort() + ": " + e.getMessage());
			return null;
		}
	}

	@Override
	public void removeProcessForMonitoring(FailOverProcess process) {
		// Forgets the executor without killing it. Its thread keeps running, and its finally block
		// later removes an entry that is already gone.
		runningExecutors.remove(process.getID());
	}

	@Override
	public void startService() {
		debug("Start loadbalancer Slave Service");
		// Reset so that a service stopped earlier can be started again.
		stopMonitoring = false;
		// A new watch thread is created on every start.
		monitorThread = new AbsThreadFactory("LoadBalancer-Slave-MonitorMaster-Cluster: " + appServerClusterId, true)
				.newThread(this::monitorMasterForFailOver);
		monitorThread.start();
	}

	@Override
	public void stopService() {
		debug("Stop loadbalancer Slave Service");
		// The flag is set and notified under the monitor, so a loop waiting in its pause wakes and
		// sees it at once.
		synchronized (monitor) {
			stopMonitoring = true;
			monitor.notifyAll();
		}
		// The thread is not joined. It leaves the loop by itself once it wakes.
		monitorThread = null;
	}

	@Override
	public void debug(String message) {
		logger.debug(message);
	}

	@Override
	public void log(String message) {
		logger.info(message);
	}

	@Override
	public void log(Exception e) {
		ExceptionHandlerServer.handleWithLogOnly(e, "LoadBalancer");
	}

	@Override
	public void log(Exception e, String message) {
		ExceptionHandlerServer.handleWithLogOnly(e, message);
	}
}
