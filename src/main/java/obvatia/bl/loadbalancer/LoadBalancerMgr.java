/*
 * Keeps the load balancer's state in the database for the scheduler in ServerLoadBalancer and the
 * master and slave services. The master is found by the age of its cluster row and claimed by
 * replacing that row. While it is master, it renews the row in a loop that ends when another live
 * master appears. Each server upserts one row per process it runs. Run history rows are written in
 * separate transactions, so they survive a failing caller. Failures are either logged through the
 * caller's load balancer or propagated, method by method.
 */
package obvatia.bl.loadbalancer;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

import obvatia.bl.GenericService;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.AppServerCluster;
import obvatia.bl.applicationaccess.AppServerClusterContent;
import obvatia.bl.applicationaccess.ApplicationServer;
import obvatia.bl.applicationaccess.FailOverMaster;
import obvatia.bl.applicationaccess.FailOverProcess;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.PlantProcessHistory;
import obvatia.bl.applicationaccess.PlantProcessService;
import obvatia.bl.session.AppServerConfig;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.applicationaccess.PDAppServerClusterContent;
import obvatia.dal.applicationaccess.PDFailOverMaster;
import obvatia.dal.applicationaccess.PDFailOverProcess;
import obvatia.dal.applicationaccess.PDPlantProcessHistory;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.loadbalancer.IApplicationServer;
import obvatia.loadbalancer.ILoadBalancerAppServer;
import obvatia.loadbalancer.IMasterAppServer;
import obvatia.loadbalancer.IPlantProcess;
import obvatia.loadbalancer.IUpdateFailoverMaster;
import obvatia.loadbalancer.IUpdateFailoverProcess;
import obvatia.util.SelectionCriteria;

/**
 * The database side of the load balancer: the master record of each cluster (FAILOVERMASTER,
 * renewed by the master every 30 s), the processes each server runs (FAILOVERPROCESS) and the
 * history of the runs (PLANTPROCESSHISTORY). Calls go through the bean, each in its own transaction.
 */
@Service
public class LoadBalancerMgr extends GenericService {

	/** A master record not renewed for this long belongs to a server that has stopped. */
	public static final long MASTER_TIMEOUT_MILLI_SECONDS = 90000;
	/**
	 * Pause between two renewals in processUpdateForFailoverMaster, a third of the master timeout,
	 * so a live master renews about three times before its row expires.
	 */
	public static final int WAIT_MILLI_SECONDS = 30000;

	private PDFailOverMaster pdFailOverMaster;
	private PDFailOverProcess pdFailOverProcess;
	private PDPlantProcessHistory pdPlantProcessHistory;
	private PDAppServerClusterContent pdAppServerClusterContent;
	private PlantProcessService plantProcessService;
	private AppServerConfig appServerConfig;

	/**
	 * Calls made through this bean, instead of plain calls on this, reach the annotated methods,
	 * so each such call gets its own transaction.
	 */
	private static LoadBalancerMgr self() {
		return Main.getBean(LoadBalancerMgr.class);
	}

	/** The cluster of the application server (APPSERVERCLUSTERCONTENT), -1 when it is in none. */
	@AbsTransactional
	public long getClusterOfApplicationServer(long applicationServerId) throws ServerArchipelException {
		return Main.getBean(HelperService.class).getFirstID("APPSERVERCLUSTERCONTENT", "APPSERVERCLUSTER_ID", "APPLICATIONSERVER_ID", applicationServerId);
	}

	/** The master of the cluster, with its name and port; null when the cluster has none that is alive. */
	@AbsTransactional
	public IApplicationServer getMasterInCluster(long appServerClusterId, ILoadBalancerAppServer loadBalancer) {
		try {
			SelectionCriteria sc = new SelectionCriteria();
			sc.addEqualCondition("APPSERVERCLUSTER_ID", appServerClusterId);
			for (FailOverMaster fom : pdFailOverMaster.getCollection(sc)) {
				Timestamp renewed = fom.getTimestamp();
				// Rows without a timestamp are skipped. For example, a row renewed 60 s ago is
				// alive (60000 < 90000), but one renewed 100 s ago is ignored and the loop goes on
				// to the next row.
				if (renewed != null && System.currentTimeMillis() - renewed.getTime() < MASTER_TIMEOUT_MILLI_SECONDS) {
					ApplicationServer master = new ApplicationServer(fom.getApplicationServer().getID());
					// The server object is built from the id only, and this load fills in the rest
					// of the record before it is returned.
					pdAppServerClusterContent.loadApplicationServer(master);
					return master;
				}
			}
		} catch (Exception e) {
			// Read errors end up as null, the same as having no master, so
			// startLoadBalancerService then starts this server as master.
			log(loadBalancer, e);
		}
		return null;
	}

	@AbsTransactional
	public void loadApplicationServer(ApplicationServer applicationServer, ILoadBalancerAppServer loadBalancer) throws ServerArchipelException {
		pdAppServerClusterContent.loadApplicationServer(applicationServer);
	}

	/** This server becomes the master of the cluster: the cluster's master record is replaced by its own. */
	@AbsTransactional(doCommit = true)
	public void initializeFailoverMaster(long actualApplicationServerId, long appServerClusterId, IMasterAppServer loadBalancerMaster)
			throws ServerArchipelException {
		try {
			// Only a missing row is swallowed; any other error from the remove propagates and the
			// new row is not created.
			pdFailOverMaster.remove(appServerClusterId, false);
		} catch (NoDataFoundException e) {
			// the cluster had no master yet
		}
		// Removing the row first and then creating it leaves the cluster with exactly one master
		// row, owned by this server.
		pdFailOverMaster.create(newFailOverMaster(actualApplicationServerId, appServerClusterId));
		loadBalancerMaster.debug("FailOverMaster of cluster " + appServerClusterId + " is " + actualApplicationServerId);
	}

	private static FailOverMaster newFailOverMaster(long applicationServerId, long appServerClusterId) {
		// The row's id is the cluster id, so renewFailoverMaster's store overwrites this same row
		// rather than adding one.
		FailOverMaster fom = new FailOverMaster(appServerClusterId);
		fom.setAppServerCluster(new AppServerCluster(appServerClusterId));
		fom.setApplicationServer(new ApplicationServer(applicationServerId));
		return fom;
	}

	/** Renews the master record of this server and hands the master the servers of its cluster. */
	@AbsTransactional(doCommit = true)
	public void renewFailoverMaster(long actualApplicationServerId, long appServerClusterId, IMasterAppServer loadBalancerMaster)
			throws ServerArchipelException {
		pdFailOverMaster.store(newFailOverMaster(actualApplicationServerId, appServerClusterId));
		// Each renewal also passes the master the cluster's current list of servers read from the
		// database.
		loadBalancerMaster.updateListOfAvailableServersInCluster(pdAppServerClusterContent.getServersOfCluster(appServerClusterId));
	}

	/**
	 * Runs on the master's thread (which holds the updater's monitor) until it is stopped: every 30 s
	 * renews the master record and the list of servers and processes. Answers true when the record
	 * could not be renewed (another server took the cluster, or the database is gone): the load
	 * balancing must restart.
	 */
	public boolean processUpdateForFailoverMaster(long actualApplicationServerId, long appServerClusterId,
			ApplicationServer actualApplicationServer, AppServerCluster appServerCluster,
			IMasterAppServer loadBalancerMaster, IUpdateFailoverMaster updateFailoverMaster) throws ServerArchipelException {
		// Each pass reads and renews in separate transactions through self(). The stop flag is
		// checked only between passes.
		while (!updateFailoverMaster.isShouldStop()) {
			// Passing null sends read errors to the server log, and a failed read then counts as
			// no master, so this server renews its own row.
			IApplicationServer currentMaster = self().getMasterInCluster(appServerCluster.getID(), null);
			// Only another server's live row ends the loop. A null result, meaning its own row
			// expired or unreadable, leads to renewing and carrying on.
			if (currentMaster != null && ((ApplicationServer) currentMaster).getID() != actualApplicationServer.getID()) {
				return true;
			}
			self().renewFailoverMaster(actualApplicationServer.getID(), appServerCluster.getID(), loadBalancerMaster);
			loadBalancerMaster.maintainPlantProcessList();
			try {
				// wait needs the monitor to be held, or it throws IllegalMonitorStateException. It
				// releases the monitor while waiting, so whoever sets the stop flag can notify it
				// and end the 30 s pause early.
				updateFailoverMaster.getMonitor().wait(WAIT_MILLI_SECONDS);
			} catch (InterruptedException e) {
				// The interrupt flag is restored for the thread's owner, and the loop ends with
				// false, the same result as a normal stop.
				Thread.currentThread().interrupt();
				updateFailoverMaster.setShouldStop(true);
			}
		}
		return false;
	}

	@AbsTransactional(doCommit = true)
	public void deleteFailOverMasterRecordForCurrentCluster(long appServerClusterId, ILoadBalancerAppServer loadBalancer) {
		try {
			// Any error, including a missing row, is logged and never reaches the caller.
			pdFailOverMaster.remove(appServerClusterId, false);
		} catch (Exception e) {
			log(loadBalancer, e);
		}
	}

	/** Renews the rows of the processes that this server runs, so that the master sees them alive. */
	public void updateExecutedFailOverProcesses(ApplicationServer applicationServer, IUpdateFailoverProcess updateFailoverProcess,
			ILoadBalancerAppServer loadBalancer, List<IPlantProcess> executedProcesses) {
		// The loop runs over a copy, so other threads can add or remove processes in the original
		// list without disturbing this iteration.
		for (IPlantProcess pp : new ArrayList<>(executedProcesses)) {
			if (updateFailoverProcess.isShouldStop()) {
				return;
			}
			try {
				// Each process is stored in its own transaction, so one failure is logged and the
				// remaining processes are still renewed.
				self().storeFailOverProcess(pp.getID(), applicationServer.getID());
			} catch (Exception e) {
				log(loadBalancer, e);
			}
		}
	}

	@AbsTransactional(doCommit = true)
	public void storeFailOverProcess(long plantProcessId, long applicationServerId) throws ServerArchipelException {
		FailOverProcess fop = new FailOverProcess(plantProcessId);
		fop.setApplicationServer(new ApplicationServer(applicationServerId));
		// The row's id is the plant process id, so this is an upsert: one row per process,
		// pointing at whichever server stored it last.
		if (pdFailOverProcess.getCollection(idCriteria(plantProcessId)).isEmpty()) {
			pdFailOverProcess.create(fop);
		} else {
			pdFailOverProcess.store(fop);
		}
	}

	private static SelectionCriteria idCriteria(long plantProcessId) {
		SelectionCriteria sc = new SelectionCriteria();
		sc.addEqualCondition("PLANTPROCESS_ID", plantProcessId);
		return sc;
	}

	@AbsTransactional(doCommit = true)
	public void createFailOverProcess(long plantProcessId, ILoadBalancerAppServer loadBalancer) throws ServerArchipelException {
		// This is a plain call inside this method's own transaction, not a call through self(),
		// and it records the process under this application server.
		storeFailOverProcess(plantProcessId, appServerConfig.getApplicationServer().getID());
	}

	@AbsTransactional(doCommit = true)
	public void removeFailOverProcess(long plantProcessId) throws ServerArchipelException {
		pdFailOverProcess.remove(plantProcessId, false);
	}

	@AbsTransactional(doCommit = true)
	public void removeAllFailOverProcesses(long applicationServerId, ILoadBalancerAppServer loadBalancer) throws ServerArchipelException {
		pdFailOverProcess.removeAllForApplicationServer(applicationServerId);
	}

	/** The row of the process when a server runs it now, else null. */
	@AbsTransactional
	public FailOverProcess loadFailOverProcess(long plantProcessId) {
		try {
			List<FailOverProcess> list = pdFailOverProcess.getCollection(idCriteria(plantProcessId));
			// Only the first row is returned, since rows are keyed by the process id.
			return list.isEmpty() ? null : list.get(0);
		} catch (ServerArchipelException e) {
			// Read errors also return null, so callers cannot tell a failure from a process that
			// no server runs.
			ExceptionHandlerServer.handleWithLogOnly(e, "Cannot read the fail-over process " + plantProcessId);
			return null;
		}
	}

	/** A run starts: the process is put in progress on this server (and rescheduled when asked) and its history row is written. */
	@AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public PlantProcessHistory createPlantProcessHistory(PlantProcess plantProcess, boolean rescheduleProcess) throws ServerArchipelException {
		ApplicationServer server = appServerConfig.getApplicationServer();
		// REQUIRES_NEW commits the status change and the history row even if the caller's
		// transaction later rolls back.
		plantProcessService.putStatusINPROGRESS(plantProcess, rescheduleProcess, server);
		PlantProcessHistory history = new PlantProcessHistory();
		history.setPlantProcess(plantProcess);
		history.setApplicationServer(server);
		history.setStartTimestamp(new Timestamp(System.currentTimeMillis()));
		// Status 1 is the value that updatePlantProcessHistory treats as a run still going.
		history.setStatus(1);
		pdPlantProcessHistory.create(history);
		return history;
	}

	/** A run ended: its end, and the status that the run left on the process (2 done, 3 failed, 9 killed). */
	@AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public void updatePlantProcessHistory(PlantProcessHistory history) throws ServerArchipelException {
		// Null is accepted when no history row was created for the run.
		if (history == null) {
			return;
		}
		history.setEndTimestamp(new Timestamp(System.currentTimeMillis()));
		int status = history.getPlantProcess().getStatus();
		// For example, a process still at 1 when the run ends is recorded as 2, while a 3 or 9 set
		// during the run is copied unchanged.
		history.setStatus(status == 1 ? 2 : status);
		pdPlantProcessHistory.store(history);
	}

	/** The run broke down (an exception, out of memory): the process is marked failed and its open history rows ended. */
	@AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public void onProcessException(PlantProcess plantProcess, boolean rescheduleProcess) throws ServerArchipelException {
		plantProcessService.putStatusFAILED(plantProcess, rescheduleProcess);
	}

	/**
	 * Without a load balancer, for example when called with null, the error goes to the server's
	 * log.
	 */
	private static void log(ILoadBalancerAppServer loadBalancer, Exception e) {
		if (loadBalancer != null) {
			loadBalancer.log(e);
		} else {
			ExceptionHandlerServer.handleWithLogOnly(e, "LoadBalancer");
		}
	}
}
