/*
 * Runs the master side of a cluster load balancer: it picks which application server runs each
 * plant process, starts the process locally or through a remote load balancer proxy, and tracks
 * running processes for fail-over. becomeMaster starts two worker threads, one on
 * UpdateFailoverMaster and one on MonitorSlaveForProcessExecution, and then refreshes the
 * scheduled process list. stopService stops scheduling, joins both threads and sends a sleeping
 * heartbeat to every other server. The ID-sorted server list is shared under the inherited
 * appServerClusterLock, while a static semaphore lets only one startProcess call run at a time
 * across every instance. Executors are chosen round robin, with a record per request of servers
 * already tried, so a failed start moves on to the next server.
 */
package obvatia.loadbalancer;

import obvatia.bl.Main;
import obvatia.bl.applicationaccess.AppServerClusterContent;
import obvatia.bl.applicationaccess.ApplicationAccessMgr;
import obvatia.bl.applicationaccess.ApplicationServer;
import obvatia.bl.applicationaccess.FailOverProcess;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.loadbalancer.IServerLoadBalancer;
import obvatia.bl.loadbalancer.LoadBalancerMgr;
import obvatia.bl.loadbalancer.ServerLoadBalancer;
import obvatia.bl.session.AppServerConfig;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.AbsThreadFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives each injection point its own instance, so the instance fields below belong
 * to one instance while lock is shared by all of them.
 */
@Service
@Scope("prototype")
public class LoadBalancerMaster extends LoadBalancerSlave implements IMasterAppServer {

	@Override
	public void initialize(long appServerClusterId){
		super.initialize(appServerClusterId);
		debug("LoadBalancerMaster.initialize INIT appServerClusterId = " + appServerClusterId);
	}
	
	/**
	 * startProcess calls incrementAndGet on an initial value of 1, so request numbers start at 2.
	 * Each number keys one entry of foundExecutorsPerRequestnumber.
	 */
	private AtomicInteger eequestNumberGenerator = new AtomicInteger(1);

	/**
	 * Null until the first update; getNextAvailableExecutor relies on the ascending ID order set
	 * by updateListOfAvailableServersInCluster.
	 */
	private List<AppServerClusterContent> allApplicationServers = null;
	/**
	 * Last heartbeat per application server ID; passing a null heartbeat to updateHeartBeat
	 * removes the entry.
	 */
	private HashMap<Long, IHeartBeat> latestHeartBeats = new HashMap<Long, IHeartBeat>();
	/**
	 * For each request number, the server IDs already handed out for it, so that retries skip
	 * them; startProcess removes the entry once its process has started.
	 */
	private ConcurrentMap<Integer, ArrayList<Long>> foundExecutorsPerRequestnumber = new ConcurrentHashMap<Integer, ArrayList<Long>>();

	/**
	 * Round-robin cursor holding the ID chosen last; -1 makes the next search start at the lowest
	 * ID.
	 */
	private long lastUsedApplicationServerId = -1;

	private UpdateFailoverMaster updateFailoverMaster;
	private Thread updateFailoverMasterThread;

	private MonitorSlaveForProcessExecution monitorSlaveForProcessExecution;
	private Thread monitorSlaveForProcessExecutionThread;
	/**
	 * Created only by startMonitorSlaveForProcessExecution; the add, remove and lookup methods
	 * below dereference it, so that method must run first.
	 */
	private ConcurrentHashMap<FailOverProcess, LoadBalancerTimestampObject> runningProcesses;
	
	/**
	 * Static, so it holds back startProcess across every instance in the JVM, not just this one.
	 */
	private static Semaphore lock = new Semaphore(1);
	
	private ServerLoadBalancer serverLoadBalancer;
	
	private AppServerConfig appServerConfig;
	
	@Override
	public void startUpdatingFailoverTable() {
		debug("LoadBalancerMaster.startUpdatingFailoverTable");
		long clusterId = this.serverLoadBalancer.getAppServerClusterID();
		String serverName = appServerConfig.getApplicationServer().getServerName();
		long serverPort = appServerConfig.getApplicationServer().getServerPort();
		
		this.updateFailoverMaster = new UpdateFailoverMaster(this);
		
		// The thread name joins cluster ID, server name and port, e.g. cluster 7 on host a port
		// 8080 gives "...Cluster: 7-a:8080".
		AbsThreadFactory updateFailoverMasterThreadFactory = new AbsThreadFactory("LoadBalancer-Master-UpdateFailOverMaster-Cluster: "
				+ clusterId + "-" + serverName + ":" + serverPort);
		this.updateFailoverMasterThread = updateFailoverMasterThreadFactory.newThread(this.updateFailoverMaster);
		this.updateFailoverMasterThread.start();
	}
	
	@Override
	public void stopUpdatingFailoverTable() {
		debug("LoadBalancerMaster.stopUpdatingFailoverTable");
		
		if (this.updateFailoverMaster != null) {
			this.updateFailoverMaster.stop();
		}

		if (this.updateFailoverMasterThread != null) {
			try {
				// The join is skipped when the updater thread calls this itself, since a thread
				// joining itself would just wait out the full 5 second timeout.
				if (!this.updateFailoverMasterThread.equals(Thread.currentThread())) {
					this.updateFailoverMasterThread.join(5000);
				}
			} catch (InterruptedException e) {				
				Thread.currentThread().interrupt();
			} finally {
				// The field is cleared even after a timed-out or interrupted join, so a later
				// start makes a fresh thread.
				this.updateFailoverMasterThread = null;
			}
		}
	}
	
	@Override
	public void startMonitorSlaveForProcessExecution() {
		debug("LoadBalancerMaster.startMonitorSlaveForProcessExecution");
		// A new map on each start, so processes registered before a restart are no longer tracked.
		runningProcesses = new ConcurrentHashMap<FailOverProcess, LoadBalancerTimestampObject>();
		
		long clusterId = this.serverLoadBalancer.getAppServerClusterID();
		String serverName = appServerConfig.getApplicationServer().getServerName();
		long serverPort = appServerConfig.getApplicationServer().getServerPort();
		
		this.monitorSlaveForProcessExecution = new MonitorSlaveForProcessExecution(this);
		
		AbsThreadFactory monitorSlaveForProcessExecutionThreadFactory = new AbsThreadFactory("LoadBalancer-Master-MonitorProcessExecution-Cluster: "
				+ clusterId + "-" + serverName + ":" + serverPort);
		
		this.monitorSlaveForProcessExecutionThread = monitorSlaveForProcessExecutionThreadFactory.newThread(this.monitorSlaveForProcessExecution);
		this.monitorSlaveForProcessExecutionThread.start();
	}
	
	@Override
	public void stopMonitorSlaveForProcessExecution() {
		debug("LoadBalancerMaster.stopMonitorSlaveForProcessExecution");
		if (this.monitorSlaveForProcessExecution != null) {
			this.monitorSlaveForProcessExecution.stop();
		}

		if (this.monitorSlaveForProcessExecutionThread != null) {
			try {
				// Waits with no timeout, so stopService blocks until the monitor thread ends.
				this.monitorSlaveForProcessExecutionThread.join();
			} catch (InterruptedException e) {				
				Thread.currentThread().interrupt();
			} finally {
				this.monitorSlaveForProcessExecutionThread = null;
			}
		}		
	}

	@Override
	public void maintainPlantProcessList() {
		debug("LoadBalancerMaster.maintainPlantProcessList");
		this.serverLoadBalancer.updateServerScheduledProcessesList();
	}
	
	@Override
	public void updateListOfAvailableServersInCluster(List<AppServerClusterContent> servers) {
		debug("LoadBalancerMaster.updateListOfAvailableServersInCluster " + (servers == null ? -1 : servers.size()));
		try {			
			appServerClusterLock.writeLock().lock();
			if (servers != null) {
				// The caller's list is sorted in place and then stored as is.
				Collections.sort(servers, new MyComparator());
			}
		} finally {
			// Assigning in finally stores the new list even if the sort throws.
			allApplicationServers = servers;
			appServerClusterLock.writeLock().unlock();
		}
		
	}
	
	@Override
	public IAppServerClusterContent getNextAvailableExecutor(int requestNumber, long plantProcesId) {
		debug("LoadBalancerMaster.getNextAvailableExecutor requestNumber = " + requestNumber
				+ ", plantProcesId = " + plantProcesId);
		AppServerClusterContent content = null;
		// Created before the lock is taken, so IDs already tried stay recorded across calls with
		// the same request number.
		ArrayList<Long> serverIDsPerRequest = foundExecutorsPerRequestnumber.computeIfAbsent(requestNumber, k -> new ArrayList<Long>());
		try {
			appServerClusterLock.readLock().lock();			
			if (allApplicationServers != null) {
				AppServerClusterContent ascc = null;
				// Example: IDs 3, 5, 9, cursor 5, already tried {9}. Pass one picks 9, which was
				// tried; pass two finds nothing above 9, wraps to 3 and returns it. The retry
				// count caps the passes at the list size.
				int noOfRetries = 0;
				// round robin over the servers sorted by ID, skipping servers already tried for this request
				do {
					boolean found = false;
					Iterator<AppServerClusterContent> it = allApplicationServers.iterator();
					while (!found && it.hasNext()) {
						ascc = it.next();
						// The list is ascending, so the first ID above the cursor is the next
						// server in rotation.
						if (lastUsedApplicationServerId < ascc.getID()) {
							found = true;
						}
					}
					if (!found) {
						// No higher ID exists, so the rotation wraps to the lowest. On an empty
						// list get(0) throws, the catch below logs it, and null is returned.
						ascc = allApplicationServers.get(0);
					}
					lastUsedApplicationServerId = ascc.getID();
					noOfRetries++;
				} while (serverIDsPerRequest.contains(lastUsedApplicationServerId) && noOfRetries < allApplicationServers.size());

				// Every server was already tried for this request, so null is returned and the
				// cursor is reset to start again from the lowest ID.
				if (serverIDsPerRequest.contains(lastUsedApplicationServerId)) {
					ascc = null;
					lastUsedApplicationServerId = -1;
				}
				
				content = ascc;
			}
		} catch (Exception e) {
			log(e);
		} finally {
			appServerClusterLock.readLock().unlock();
		}
		
		if (content != null) {
			// The ID is recorded only on success. Removing and then putting the list stores it
			// under the request number again, even if the entry was removed while the lock was
			// held.
			serverIDsPerRequest.add(content.getID());
			foundExecutorsPerRequestnumber.remove(requestNumber);
			foundExecutorsPerRequestnumber.put(requestNumber, serverIDsPerRequest);
		}
		
		return content;
	}
	
	@Override
	public void monitorPlantProcessExecution(IApplicationServer applicationServer, IPlantProcess plantProcess) {
		debug("LoadBalancerMaster.monitorPlantProcessExecution applicationServer = " + applicationServer
				+ ", plantProcess = " + plantProcess);
	}
	
	@Override
	public void becomeMaster() {
		debug("LoadBalancerMaster BECOME MASTER");
		// startMonitorSlaveForProcessExecution must run before anything calls startProcess,
		// because it creates runningProcesses.
		super.becomeMaster();
		this.startUpdatingFailoverTable();
		this.startMonitorSlaveForProcessExecution();
		this.maintainPlantProcessList();
	}

	@Override
	public void startService() {
		debug("Start loadbalancer Master Service");
		this.becomeMaster();
	}

	@Override
	public void stopService() {
		debug("Stop loadbalancer Master Service");
		// Scheduled processes are stopped before the worker threads are joined, and the sleeping
		// notice goes out last.
		this.serverLoadBalancer.stopScheduledProcesses();
		this.stopMonitorSlaveForProcessExecution();
		this.stopUpdatingFailoverTable();
		
		this.informSlavesThatMasterIsGoingToSleep();		
	}
	
	private void informSlavesThatMasterIsGoingToSleep() {
		debug("LoadBalancerMaster.informSlavesThatMasterIsGoingToSleep");
		try {
			appServerClusterLock.readLock().lock();	
			
			if (allApplicationServers != null) {
				// One sleeping-status heartbeat is built and sent to every server except this one.
				// retrieveSlaveHeartBeat logs its own failures, so one unreachable slave does not
				// stop the loop. The read lock stays held across these remote calls, so list
				// updates wait for them.
				IHeartBeat masterHeartBeat = fillHeartBeat(null);
				masterHeartBeat.getStatus().setApplicationServerStatus(STATUS_SLEEPING);

				for (AppServerClusterContent appServer : allApplicationServers) {
					if (appServer.getID() != actualApplicationServerId) {
						this.retrieveSlaveHeartBeat(masterHeartBeat, appServer);
					}
				}
			}
		} finally {
			appServerClusterLock.readLock().unlock();
		}
	}
	
	/**
	 * Orders servers by ascending ID with nulls first. Comparing with < and > avoids the overflow
	 * that casting a long difference to int could cause.
	 */
	private static class MyComparator implements Comparator<ApplicationServer>, Serializable {

		@Override
		public int compare(ApplicationServer o1, ApplicationServer o2) {
			if (o1 == null)
				return -1;
			if (o2 == null)
				return 1;

			if (o1.getID() < o2.getID())
				return -1;
			if (o1.getID() > o2.getID())
				return 1;

			return 0;
		}
	}

	@Override
	public IHeartBeat retrieveSlaveHeartBeat(IHeartBeat masterHeartBeat, ApplicationServer slaveApplicationServer) {
		// Null means no proxy or a failed call. A reachable slave that answers null gives a
		// HeartBeat with null status instead, so callers can tell the two cases apart.
		IHeartBeat hb = null;
		try {			
			IServerLoadBalancer lb = null;
			lb = this.getRemoteApplicationServerInstanceUsingBridgeAndAnonymousInvoker(slaveApplicationServer);				
			if (lb != null) {
				debug("LoadBalancerMaster.retrieveSlaveHeartBeat "
						+ slaveApplicationServer.getServerName() + ":" + slaveApplicationServer.getServerPort());
				hb = lb.retrieveSlaveHeartBeat(masterHeartBeat);
				if (hb == null) {
					hb = new HeartBeat();
					hb.setStatus(null);
				}
			} 
		} catch (Exception e) {
			log(e);
		}		
		
		return hb;
	}

	@Override
	public void updateHeartBeat(long applicationServerId, IHeartBeat heartBeat) {
		Long key = Long.valueOf(applicationServerId);
		// Removing first means a null heartbeat clears the entry instead of leaving an old one.
		this.latestHeartBeats.remove(key);
		if (heartBeat != null) {
			this.latestHeartBeats.put(key, heartBeat);
		}
	}
	
	@Override
	public IHeartBeat getLatestHeartBeat(long applicationServerId) {
		Long key = Long.valueOf(applicationServerId);
		// Null when no heartbeat has been stored for this ID.
		return this.latestHeartBeats.get(key);
	}
	
	@Override
	public void addProcessForMonitoring(FailOverProcess failOverProcess) {
		// The process starts with MonitorSlaveForProcessExecution.MIN_TIMESTAMP as its timestamp.
		LoadBalancerTimestampObject timestampObject = 
				new LoadBalancerTimestampObject(MonitorSlaveForProcessExecution.MIN_TIMESTAMP, false);
		
		this.addProcessForMonitoring(failOverProcess, timestampObject);		
	}
	
	@Override
	public IHeartBeat startProcess(IPlantProcess plantprocess, boolean startedFromClient)
			throws ServerArchipelException {
		if (startedFromClient) {
			log("Process started manually (plantProces s= " + plantprocess.getID() + ")");
		} else {
			log("Process started scheduled (plantProcess = " + plantprocess.getID() + ")");
		}
		debug("START PROCESS plantprocess = " + plantprocess);
		
		IHeartBeat heartBeat = null;	
		
		boolean acquired = false;
		try {
			// acquired shows whether the permit was taken, so an interrupted acquire does not
			// release a permit it never held.
			lock.acquire();
			acquired = true;
			if (!isProcessRunning(plantprocess.getID())) {
				// A new request number gives this call its own list of tried servers in
				// getNextAvailableExecutor.
				int actualRequestNumber = eequestNumberGenerator.incrementAndGet();
				
				ArrayList<Long> appServerIds = new ArrayList<Long>();
				boolean started = false;
				while (!started) {
					IAppServerClusterContent processedByApplicationServer = getNextAvailableExecutor(actualRequestNumber, plantprocess.getID());
					// Every server has been tried; the finally block still releases the permit.
					if (processedByApplicationServer == null) {
						ExceptionHandlerServer.addToLog("There is no available executor for this process!   " + plantprocess);
						return null;
					}
					
					Long key = processedByApplicationServer.getID();
					// If a server comes back twice within this call, the loop ends with null
					// instead of trying it again.
					if (appServerIds.contains(key)) {
						return null;
					}
					
					appServerIds.add(key);
					
					started = false;
					ApplicationServer applicationServer = new ApplicationServer(processedByApplicationServer.getID());
					Main.getBean(LoadBalancerMgr.class).loadApplicationServer(applicationServer, this);
					
					// This server is the executor, so the process is registered for monitoring and
					// run through the inherited local startProcess.
					if (processedByApplicationServer.getID() == this.actualApplicationServerId) {			
						PlantProcess pp = (PlantProcess) plantprocess;				
						log("startProcess ID="  + pp.getID() + "  scheduled at=" + pp.getScheduledDateTime() + " on MASTER " + "(" + processedByApplicationServer.getServerName() + ":" + processedByApplicationServer.getServerPort() +")");
						this.addProcessForMonitoring(new FailOverProcess(pp, applicationServer));
						heartBeat = super.startProcess(plantprocess, startedFromClient);
						started = true;												
					} else {
						try {
							IServerLoadBalancer lb = null;
							// A null proxy or an exception leaves started false, so the loop asks
							// getNextAvailableExecutor for the next server.
							lb = this.getRemoteApplicationServerInstanceUsingBridgeAndAnonymousInvoker(processedByApplicationServer);				
							if (lb != null) {
								PlantProcess pp = (PlantProcess) plantprocess;
								log("startProcess ID="  + pp.getID() + "  scheduled at=" + pp.getScheduledDateTime() + " remotely on " + processedByApplicationServer.getServerName() + ":" + processedByApplicationServer.getServerPort());
								this.addProcessForMonitoring(new FailOverProcess(pp, applicationServer));
								heartBeat = lb.startProcess(plantprocess, startedFromClient);
	
								// For scheduled remote starts, the process's next scheduled time
								// is computed again here.
								if (!startedFromClient) {
									pp.setScheduledDateTime(Main.getBean(ApplicationAccessMgr.class).computePlantProcessScheduledDateTime(pp));
								}
								
								started = true;
							} 
						} catch (Exception e) {
							log(e);
						}
					}
				}
							
				// When the returned status asks for a refresh, the scheduled list is marked for
				// resync for this process.
				if (heartBeat.getStatus().isPlantProcessListNeedsRefresh()) {
					this.serverLoadBalancer.setResyncNeeded(true, plantprocess.getID());
				}
				
				// The list of tried servers is no longer needed once the process has started.
				foundExecutorsPerRequestnumber.remove(Integer.valueOf(actualRequestNumber));
			} else {
				debug("PROCESS NOT STARTED! (Process " + plantprocess.getID() + " is already running)");
				// A duplicate start from a client is reported as an error; a scheduled duplicate
				// is skipped and returns null.
				if (startedFromClient) {
					throw new ServerArchipelException("PROCESS NOT STARTED! (Process " + plantprocess.getID() + " is already running)");
				}
			}
		} catch (InterruptedException e) {				
			// Restores the interrupt flag; heartBeat is then returned as it stands, null if the
			// acquire was interrupted.
			Thread.currentThread().interrupt();
		} finally {
			if (acquired) {
				lock.release();
			}
		}
		return heartBeat;
	}
	
	@Override
	public void addProcessForMonitoring(FailOverProcess plantProcess, LoadBalancerTimestampObject timestampObject) {
		// An equal key replaces its earlier timestamp object.
		this.runningProcesses.put(plantProcess, timestampObject);
		log("MASTER ADD_PROCESSFORMONITORING: " + plantProcess);
	}

	public boolean isProcessRunning(long plantProcessId) {
		FailOverProcess currentRunningProcess = null;
		
		// A process counts as running only with both a fail-over record loaded here and an entry
		// in runningProcesses. The lookup key is a FailOverProcess built from the ID alone, so a
		// match depends on how FailOverProcess defines equals and hashCode.
		currentRunningProcess = Main.getBean(LoadBalancerMgr.class).loadFailOverProcess(plantProcessId);

		log("MASTER ISRUNNING_PROCESSFORMONITORING in database = " + (currentRunningProcess == null ? "false" : "true") + " : " + plantProcessId);
		log("MASTER ISRUNNING_PROCESSFORMONITORING on master = " + (this.runningProcesses.containsKey(new FailOverProcess(plantProcessId)) ? "true" : "false") + " : " + plantProcessId);
		
		if (currentRunningProcess == null) {
			return false;		
		}

		return (this.runningProcesses.containsKey(new FailOverProcess(plantProcessId)));
	}
	
	@Override
	public void removeProcessForMonitoring(FailOverProcess plantProcess) {
		this.runningProcesses.remove(plantProcess);
		log("MASTER REMOVE_PROCESSFORMONITORING: " + plantProcess);
	}

	@Override
	public ConcurrentHashMap<FailOverProcess, LoadBalancerTimestampObject> getRunningProcesses() {
		// Returns the map itself rather than a copy, so changes made by callers act on this
		// instance's state.
		return this.runningProcesses;
	}
}
