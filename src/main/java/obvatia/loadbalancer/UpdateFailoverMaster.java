package obvatia.loadbalancer;

import obvatia.bl.Main;
import obvatia.bl.ServerMgr;
import obvatia.bl.applicationaccess.AppServerCluster;
import obvatia.bl.applicationaccess.ApplicationServer;
import obvatia.bl.loadbalancer.LoadBalancerMgr;
import obvatia.bl.loadbalancer.ServerLoadBalancer;
import obvatia.bl.session.AppServerConfig;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.exceptions.ServerArchipelException;

/**
 * Class updates database regarding master servers during stopping and starting them.
 * If exception occurs, master record is removed and load balancing is restarted.
 * 
 */
public class UpdateFailoverMaster implements IUpdateFailoverMaster, Runnable {
	public static final int WAIT_MILLI_SECONDS = 30000;
	private final Object monitor = new Object();
	private boolean shouldStop = false;
	private IMasterAppServer loadBalancerMaster;
	private ServerSessionMgr serverSessionMgr = Main.getBean( ServerSessionMgr.class);
	private ServerLoadBalancer serverLoadBalancer = Main.getBean( ServerLoadBalancer.class);
	private AppServerConfig appServerConfig = Main.getBean( AppServerConfig.class);
	
	
	/**
	 * Creates new <code>UpdateFailoverMaster</code> with <code>loadbalancerMaster</code>. 
	 * @param loadBalancerMaster instance of <code>IMasterAppServer</code>
	 */
	public UpdateFailoverMaster(IMasterAppServer loadBalancerMaster) {
		this.loadBalancerMaster = loadBalancerMaster;
	}
	
	/**
	 * Method is running thread which updates database regarding master servers.
	 * In case of exception, thread is stopped and load balancing should be restarted.
	 */
	@Override
    public void run() {
		boolean needsRestart = false;
		try{
			// The session is ended in the finally block, and that happens before any restart loop
			// runs.
			ServerSessionMgr.startSession(serverSessionMgr.createDummySession(null));
			
			long actualApplicationServerId = appServerConfig.getApplicationServer().getID();
			long appServerClusterId =  loadBalancerMaster.getAppServerClusterId();
			
			try {
				Main.getBean( LoadBalancerMgr.class).initializeFailoverMaster(actualApplicationServerId, 
						appServerClusterId, loadBalancerMaster);
			} catch (ServerArchipelException e) {
				// An initialization failure is only logged; the update loop below still runs.
				loadBalancerMaster.log(e);
			}
			
			ApplicationServer actualApplicationServer = new ApplicationServer(actualApplicationServerId);
			AppServerCluster appServerCluster = new AppServerCluster(appServerClusterId);
			
			
			// The monitor is held for the whole update, so stop() blocks until
			// processUpdateForFailoverMaster gives it up, which it can do by waiting on the
			// monitor obtained through this.
			synchronized (monitor) {

				try {
					needsRestart = Main.getBean( LoadBalancerMgr.class).processUpdateForFailoverMaster(
							actualApplicationServerId, appServerClusterId, actualApplicationServer, 
							appServerCluster, loadBalancerMaster, this);
				} catch (Exception e) {
					//thread will be stopped and load balancing will restart
					needsRestart =true;
					shouldStop = true;
					loadBalancerMaster.log(e,"LoadBalancingDebug: Exception in processUpdateForFailoverMaster. Server should restart.");
				}
			}
			// This is true after an exception here or after stop() was called, so a normal stop
			// also deletes the master record.
			if (shouldStop) {
				// current record for master server is removed from database
				Main.getBean( LoadBalancerMgr.class).deleteFailOverMasterRecordForCurrentCluster(appServerClusterId, loadBalancerMaster);
			}

		} finally{
			ServerSessionMgr.endSession();
			//restart load balancing once the database is reachable
			if (needsRestart){
				loadBalancerMaster.debug("\n UpdateFailoverMaster restarting loadbalancing");
				boolean restartAttempt = true;
				// Retries the database check every WAIT_MILLI_SECONDS (30 s) with no limit;
				// restart happens only once a connection works. An interrupt only sets the flag
				// again, so the loop keeps going.
				while (restartAttempt){
					try {
						Main.getBean( ServerMgr.class).testDatabaseConnection();
						restartAttempt = false;
					} catch (Exception ex) {
						loadBalancerMaster.debug(" UpdateFailoverMaster restarting error "+ex.getMessage());
						synchronized (monitor) {
							try {
								monitor.wait(WAIT_MILLI_SECONDS);
							} catch (InterruptedException e) {
								Thread.currentThread().interrupt();
							}
						}
					}
				}
				// true is passed in the only restart here, made after the database check succeeds.
				serverLoadBalancer.reStartLoadBalancerService(true);
			}
		}
		
	}
	
	/**
	 * Method stops this thread.
	 */
    public void stop() {
		synchronized (monitor) {
			shouldStop = true;
			monitor.notifyAll();
		}
	}
	
	/**
	 * Method sets <code>loadBalancerMaster</code>.
	 * @param loadBalancerMaster instance of <code>IMasterAppServer</code>
	 */
    public void setLoadBalancerMaster(IMasterAppServer loadBalancerMaster) {
		this.loadBalancerMaster = loadBalancerMaster;
	}
	
	/**
	 * Method returns monitor.
	 * @return instance of object
	 */
	@Override
	public Object getMonitor() {
		return monitor;
	}
	
	/**
	 * Method informs if thread should be stopped.
	 * @return boolean 
	 */
	@Override
    public boolean isShouldStop() {
		return shouldStop;
	}
	
	/**
	 * Method informs (set parameter) if thread should be stopped.
	 * @param shouldStop
	 */	
	@Override
	public void setShouldStop(boolean shouldStop) {
		this.shouldStop = shouldStop;
	}
	
}
