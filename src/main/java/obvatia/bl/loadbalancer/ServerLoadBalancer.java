/*
 * Runs this server's part in the cluster's load balancing, and is the object that remote servers
 * call. refreshLoadBalancerService publishes a master or slave service in the loadBalancer field
 * and starts an updater thread for its failover rows. reStartLoadBalancerService tears both down
 * together with the timers. On the master, a single-thread scheduler keeps one ScheduledFuture per
 * process id. Each firing removes its entry and sets resyncNeeded, so the next
 * updateServerScheduledProcessesList rebuilds all timers from the database. Service start and
 * stop, and every timer change, run under this object's lock. Remote calls and timers read the
 * volatile service field without the lock.
 */
package obvatia.bl.loadbalancer;

import java.sql.Timestamp;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

import obvatia.bl.Main;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.session.AppServerConfig;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.loadbalancer.IHeartBeat;
import obvatia.loadbalancer.ILoadBalancerSlave;
import obvatia.loadbalancer.IMasterAppServer;
import obvatia.loadbalancer.IPlantProcess;
import obvatia.loadbalancer.LoadBalancerMaster;
import obvatia.loadbalancer.LoadBalancerSlave;
import obvatia.loadbalancer.UpdateFailoverProcesses;
import obvatia.util.AbsThreadFactory;

/**
 * The process scheduler of the application server. It runs the load balancer service of the
 * server's cluster (as master when no other server of the cluster is master, else as slave),
 * keeps the failover records of the processes this server runs, and, on the master, keeps a timer
 * per active plant process of the cluster that starts the process through the load balancer at its
 * scheduled time. A run reschedules the process in the database; the list is read again when a
 * process changes (refreshServerProcess) or a run asks for it (setResyncNeeded).
 */
@Service
public class ServerLoadBalancer implements IServerLoadBalancer {

    private static final Logger log = LogManager.getLogger();

    /**
     * Null means no service is running, and remote calls are then refused or get no heartbeat.
     */
    private volatile ILoadBalancerSlave loadBalancer;
    /**
     * Cached only once it is positive, so -1 or a failed read is tried again on the next call.
     */
    private volatile long appServerClusterID = -1;
    private volatile boolean resyncNeeded;
    /**
     * A concurrent map, because the timer thread removes its own entry in start without taking
     * this object's lock.
     */
    private final Map<Long, ScheduledFuture<?>> scheduledProcesses = new ConcurrentHashMap<>();
    /**
     * Created lazily by startScheduledProcesses on the master. Null means there are no timers, and
     * updateServerScheduledProcessesList reads that as "not read yet".
     */
    private ScheduledExecutorService scheduler;
    private UpdateFailoverProcesses updateFailoverProcesses;
    private Thread updateFailoverProcessesThread;

    /** A master asks this server, as a slave of its cluster, for its heartbeat. */
    @Override
    public IHeartBeat retrieveSlaveHeartBeat(IHeartBeat masterHeartBeat) {
        // The field is read once into a local, so a stop that sets it to null cannot come between
        // the check and the call.
        ILoadBalancerSlave service = loadBalancer;
        return service == null ? null : service.getSlaveHeartBeat(masterHeartBeat);
    }

    /** Starts the process through this server's load balancer (on the master: on a server of the cluster). */
    @Override
    public IHeartBeat startProcess(IPlantProcess plantProcess, boolean startedFromClient) throws ServerArchipelException {
        ILoadBalancerSlave service = loadBalancer;
        if (service == null) {
            throw new ServerArchipelException("The load balancer of cluster " + appServerClusterID + " does not run", "");
        }
        return service.startProcess(plantProcess, startedFromClient);
    }

    public ILoadBalancerSlave getLoadBalancer() {
        return loadBalancer;
    }

    public void setLoadBalancer(ILoadBalancerSlave loadBalancer) {
        this.loadBalancer = loadBalancer;
    }

    /** The cluster of this application server (APPSERVERCLUSTERCONTENT), -1 when it is in none. */
    public long getAppServerClusterID() {
        if (appServerClusterID <= 0) {
            try {
                long appServerId = Main.getBean(AppServerConfig.class).getApplicationServer().getID();
                appServerClusterID = Main.getBean(ServerSessionMgr.class).callInServerSession(mgr -> Main.getBean(LoadBalancerMgr.class)
                    .getClusterOfApplicationServer(appServerId));
            } catch (ServerArchipelException ex) {
                ExceptionHandlerServer.handleWithLogOnly(ex, "Cannot read the cluster of the application server");
            }
        }
        return appServerClusterID;
    }

    /** Starts the load balancer service of the cluster when it does not run: as master when the cluster has none. */
    public void refreshLoadBalancerService() {
        ILoadBalancerSlave failed = startLoadBalancerService();
        if (failed != null) { // stopped outside the lock: its threads call back into this scheduler
            failed.stopService();
        }
    }

    /** Answers the service that failed to start, to be stopped by the caller, else null. */
    private synchronized ILoadBalancerSlave startLoadBalancerService() {
        // Returns without doing anything when a service already runs or this server belongs to no
        // cluster.
        if (loadBalancer != null || getAppServerClusterID() <= 0) {
            return null;
        }
        try {
            boolean master = Main.getBean(LoadBalancerMgr.class).getMasterInCluster(appServerClusterID, null) == null;
            ILoadBalancerSlave service = master ? Main.getBean(LoadBalancerMaster.class) : Main.getBean(LoadBalancerSlave.class);
            // The service is set up before it is published in the field. The updater thread then
            // takes the service from the field, so the order of these steps must stay the same.
            service.initialize(appServerClusterID);
            loadBalancer = service;
            startUpdatingFailoverProcesses();
            service.startService();
        } catch (Exception ex) {
            // If the failure came before the field was set, this returns null, as there is no
            // published service to stop.
            ILoadBalancerSlave failed = loadBalancer;
            loadBalancer = null;
            stopUpdatingFailoverProcesses();
            ExceptionHandlerServer.handleWithLogOnly(ex, "Cannot start the load balancer of cluster " + appServerClusterID);
            return failed;
        }
        return null;
    }

    /** Stops the load balancer service and starts it again, when asked (after the database is back). */
    public void reStartLoadBalancerService(boolean restart) {
        ILoadBalancerSlave service;
        synchronized (this) { // the service is stopped outside the lock: its threads call back into this scheduler
            service = loadBalancer;
            loadBalancer = null;
        }
        if (service != null) {
            service.stopService();
        }
        // The updater and the timers are stopped even when no service was running, so a restart
        // always begins from nothing.
        stopUpdatingFailoverProcesses();
        stopScheduledProcesses();
        if (restart) {
            refreshLoadBalancerService();
        }
    }

    private void startUpdatingFailoverProcesses() {
        updateFailoverProcesses = Main.getBean(UpdateFailoverProcesses.class);
        updateFailoverProcesses.setLoadBalancer(loadBalancer);
        updateFailoverProcessesThread = new AbsThreadFactory("LoadBalancer-UpdateFailoverProcesses", true)
            .newThread(updateFailoverProcesses);
        updateFailoverProcessesThread.start();
    }

    private void stopUpdatingFailoverProcesses() {
        if (updateFailoverProcesses != null) {
            // The updater is told to stop and both references are dropped; its thread is not
            // joined.
            updateFailoverProcesses.stopUpdate();
            updateFailoverProcesses = null;
            updateFailoverProcessesThread = null;
        }
    }

    /** Records that this server runs the process, for the failover of the cluster. */
    public void addProcessForUpdateFailover(IPlantProcess plantProcess) {
        // Uses the updater created when the service started.
        updateFailoverProcesses.addService(plantProcess);
    }

    public void removeProcessForUpdateFailover(IPlantProcess plantProcess) {
        updateFailoverProcesses.removeService(plantProcess);
    }

    public void killProcess(long plantProcessId) {
        if (loadBalancer != null) {
            loadBalancer.killProcess(plantProcessId);
        }
    }

    /** Has the list of scheduled processes read again at the next update (a run changed the schedule of the process). */
    public void setResyncNeeded(boolean resyncNeeded, long plantProcessId) {
        log.debug("Resync of the scheduled processes needed: {} (plant process {})", resyncNeeded, plantProcessId);
        // Only the flag is set here; the list is read at the next
        // updateServerScheduledProcessesList.
        this.resyncNeeded = resyncNeeded;
    }

    /** On the master: a timer for each active process of the cluster. */
    public synchronized void startScheduledProcesses() {
        // Slaves keep no timers; only the master starts processes on schedule.
        if (!(loadBalancer instanceof IMasterAppServer)) {
            return;
        }
        if (scheduler == null) {
            // A single thread fires the timers one at a time, so two processes due together start
            // one after the other.
            scheduler = Executors.newSingleThreadScheduledExecutor(new AbsThreadFactory("LoadBalancer-ScheduledProcesses", true));
        }
        try {
            List<PlantProcess> processes = Main.getBean(ServerSessionMgr.class).callInServerSession(
                mgr -> mgr.getAllServerProcesses(appServerClusterID));
            // The flag is cleared before the read, so a run that ends during the read sets it
            // again and forces another resync. Timers already in place are not cancelled here;
            // callers clear them first.
            resyncNeeded = false;
            if (processes != null) {
                for (PlantProcess pp : processes) {
                    schedule(pp);
                }
            }
        } catch (ServerArchipelException ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "Cannot read the scheduled processes of cluster " + appServerClusterID);
        }
    }

    public synchronized void stopScheduledProcesses() {
        // cancel(false) lets a start that is already running finish, and shutdownNow then drops
        // the scheduler so the next master start makes a new one.
        scheduledProcesses.values().forEach(f -> f.cancel(false));
        scheduledProcesses.clear();
        if (scheduler != null) {
            scheduler.shutdownNow();
            scheduler = null;
        }
    }

    /** Reads the scheduled processes again when a run or a change asked for it, or first when this server became master. */
    public synchronized void updateServerScheduledProcessesList() {
        // For example, a server that just became master has no scheduler yet, so its first update
        // reads the whole list.
        if ((resyncNeeded || scheduler == null) && loadBalancer instanceof IMasterAppServer) {
            scheduledProcesses.values().forEach(f -> f.cancel(false));
            scheduledProcesses.clear();
            startScheduledProcesses();
        }
    }

    /** A process was inserted ('I'), updated ('U') or deleted ('D'): its timer is set again or removed. */
    public synchronized void refreshServerProcess(PlantProcess plantProcess, char operation) {
        // The old timer is always removed. A new one is set only when the process still belongs to
        // this cluster and the scheduler exists, so on a slave this only removes.
        ScheduledFuture<?> old = scheduledProcesses.remove(plantProcess.getID());
        if (old != null) {
            old.cancel(false);
        }
        if (operation != 'D' && scheduler != null && plantProcess.getAppServerCluster() != null
                && plantProcess.getAppServerCluster().getID() == appServerClusterID) {
            schedule(plantProcess);
        }
    }

    private void schedule(PlantProcess pp) {
        Timestamp at = pp.getScheduledDateTime();
        if (!pp.isActive() || at == null) {
            return;
        }
        // A time in the past gives 0, so the process starts at once. A time 2 minutes ahead gives
        // about 120000 ms.
        long delay = Math.max(0, at.getTime() - System.currentTimeMillis());
        // A second timer for the same id replaces the map entry.
        scheduledProcesses.put(pp.getID(), scheduler.schedule(() -> start(pp), delay, TimeUnit.MILLISECONDS));
    }

    private void start(PlantProcess pp) {
        // The entry is removed first, so the map holds only timers that have not fired.
        scheduledProcesses.remove(pp.getID());
        ILoadBalancerSlave service = loadBalancer;
        // If this server has stopped being master since the timer was set, the start is skipped.
        if (service instanceof IMasterAppServer) {
            try {
                service.startProcess(pp, false);
            } catch (Exception ex) {
                ExceptionHandlerServer.handleWithLogOnly(ex, "Cannot start plant process " + pp.getID());
            }
        }
        // Set even when the start failed or was skipped, so the next update re-reads the process's
        // new scheduled time from the database.
        resyncNeeded = true;
    }
}
