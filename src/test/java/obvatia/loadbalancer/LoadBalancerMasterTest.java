/*
 * Tests the load balancer of a cluster acting as master in three cases. It starts a due plant
 * process and moves its schedule on, it reports a restart when another server has written the
 * cluster's master record, and it keeps monitoring a process just started on another server that
 * does not list it yet. The BeforeAll registers this server and builds plant 400101 and cluster
 * 400101, with this server as the cluster's only member, plus process 181. Each test adds its own
 * plant-process, cluster or server rows. All tests share the ServerLoadBalancer bean, and the
 * AfterAll calls reStartLoadBalancerService(false) on it.
 */
package obvatia.loadbalancer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import obvatia.AbsServerTestBase;
import obvatia.bl.ServerMgr;
import obvatia.bl.applicationaccess.AppServerCluster;
import obvatia.bl.applicationaccess.ApplicationServer;
import obvatia.bl.applicationaccess.FailOverProcess;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.loadbalancer.LoadBalancerMgr;
import obvatia.bl.loadbalancer.ServerLoadBalancer;
import obvatia.bl.session.AppServerConfig;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.proxy.ProxyAppServerCommon;

import java.rmi.Remote;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.test.util.AopTestUtils;

/** The process scheduler of the server: the load balancer of its cluster, as master, starts the cluster's due processes. */
class LoadBalancerMasterTest extends AbsServerTestBase {

    /**
     * This server's application-server ID, read once in the BeforeAll and used both as a cluster
     * member and as the expected master.
     */
    private static long appServerID;

    @BeforeAll
    static void cluster() throws Exception {
        registerAppServer();
        appServerID = context.getBean(AppServerConfig.class).getApplicationServer().getID();
        inTransaction(con -> {
            con.createStatement().executeUpdate("insert into LANGUAGES (LANGUAGE_ID, CODE) values (400101, 'EN')");
            con.createStatement().executeUpdate("insert into PLANT (PLANT_ID, CODE, NAME, LANGUAGE_ID, TIMEZONEHRSDIFF) values (400101, '400101', 'Plant 400101', 400101, 0)");
            con.createStatement().executeUpdate("insert into BUSINESSUNIT (BUSINESSUNIT_ID, PLANT_ID, CODE) values (400101, 400101, '400101')");
            con.createStatement().executeUpdate("insert into APPSERVERCLUSTER (APPSERVERCLUSTER_ID, CODE) values (400101, 'C400101')");
            // This server is the only member of cluster 400101, and the first test expects it to
            // come out as master of that cluster.
            con.createStatement().executeUpdate("insert into APPSERVERCLUSTERCONTENT (APPSERVERCLUSTER_ID, APPLICATIONSERVER_ID, ACTUALSTATUS) values (400101, " + appServerID + ", 1)");
            // A merge keyed on PROCESS_ID reuses process 181 if it already exists, instead of
            // failing on a duplicate.
            con.createStatement().executeUpdate("merge into PROCESS (PROCESS_ID, DESCRIPTION, LOGFILENAME, ACTIVE) key (PROCESS_ID) values (181, 'Route finalization', 'RouteFinalization', 'Y')");
            return null;
        });
    }

    @AfterAll
    static void stop() {
        context.getBean(ServerLoadBalancer.class).reStartLoadBalancerService(false);
    }

    /**
     * Returns the first column of the first row as a long, or -1 when there is no row. Each call
     * opens its own transaction, so repeated polling reads the rows the process run writes in the
     * meantime.
     */
    private static long query(String sql) throws Exception {
        return inTransaction(con -> {
            var rs = con.createStatement().executeQuery(sql);
            return rs.next() ? rs.getLong(1) : -1L;
        });
    }

    @Test
    void masterOfTheClusterStartsADueProcessAndReschedulesIt() throws Exception {
        // The schedule is set one minute in the past, so the process is due on the first pass.
        inTransaction(con -> con.createStatement().executeUpdate("insert into PLANTPROCESS (PLANTPROCESS_ID, PROCESS_ID, PLANT_ID, ACTIVE, STATUS, FREQUENCY, "
                + "APPSERVERCLUSTER_ID, SCHEDULEDDATETIME, MODIFICATIONTIMESTAMP) values (400101, 181, 400101, 'Y', 0, '15', 400101, "
                + "current_timestamp - interval '1' minute, current_timestamp)"));
        // as the server's update timer, after startTimers found no load balancer yet (updateServerProcess)
        ServerLoadBalancer serverLoadBalancer = context.getBean(ServerLoadBalancer.class);
        // The refresh comes before the list update, the same order as the server's update timer,
        // so that the update runs with the load balancer in place.
        serverLoadBalancer.refreshLoadBalancerService();
        serverLoadBalancer.updateServerScheduledProcessesList();
        assertTrue(serverLoadBalancer.getLoadBalancer() instanceof LoadBalancerMaster);

        // Polls every 200 ms for up to 30 seconds for a finished history row. If the deadline
        // passes, the loop ends and the assertions below fail instead of hanging.
        long deadline = System.currentTimeMillis() + 30000;
        while (query("select count(*) from PLANTPROCESSHISTORY where PLANTPROCESS_ID = 400101 and ENDTIMESTAMP is not null") < 1
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(200);
        }
        // The single history row of this plant process must have STATUS 2.
        assertEquals(2, query("select STATUS from PLANTPROCESSHISTORY where PLANTPROCESS_ID = 400101"));
        // the run moved the schedule one frequency on, into the future
        assertEquals(1, query("select count(*) from PLANTPROCESS where PLANTPROCESS_ID = 400101 and SCHEDULEDDATETIME > current_timestamp"));
        // the master holds its record of the cluster
        assertEquals(appServerID, query("select APPLICATIONSERVER_ID from FAILOVERMASTER where APPSERVERCLUSTER_ID = 400101"));
    }

    @Test
    void aMasterWhoseClusterAnotherServerTookOverEndsItsUpdateForTheRestart() throws Exception {
        inTransaction(con -> {
            con.createStatement().executeUpdate("insert into APPSERVERCLUSTER (APPSERVERCLUSTER_ID, CODE) values (4967041, 'C4967041')");
            con.createStatement().executeUpdate("insert into APPLICATIONSERVER (APPLICATIONSERVER_ID, ACTIVE, SERVERNAME, SERVERPORT) values (4967041, 'Y', 'other', 4967)");
            con.createStatement().executeUpdate("insert into APPSERVERCLUSTERCONTENT (APPSERVERCLUSTER_ID, APPLICATIONSERVER_ID, ACTUALSTATUS) values (4967041, "
                    + appServerID + ", 1), (4967041, 4967041, 1)");
            // the other server found this master silent: it dropped the cluster's master record and wrote its own
            return con.createStatement().executeUpdate("insert into FAILOVERMASTER (APPSERVERCLUSTER_ID, APPLICATIONSERVER_ID, TIMESTAMP) values (4967041, 4967041, current_timestamp)");
        });
        LoadBalancerMaster master = context.getBean(LoadBalancerMaster.class);
        UpdateFailoverMaster update = new UpdateFailoverMaster(master);
        // The update runs inside a nested dummy session. The finally clause ends that session even
        // when the call throws, so later tests do not run inside it.
        ServerSessionMgr.startNestedSession(context.getBean(ServerSessionMgr.class).createDummySession(null));
        boolean restart;
        try {
            synchronized (update.getMonitor()) {
                restart = context.getBean(LoadBalancerMgr.class).processUpdateForFailoverMaster(appServerID, 4967041, new ApplicationServer(appServerID),
                        new AppServerCluster(4967041), master, update);
            }
        } finally {
            ServerSessionMgr.endNestedSession();
        }
        // The method must answer true, meaning the master ends its update for a restart. The other
        // server's master record must stay as written.
        assertTrue(restart);
        assertEquals(4967041, query("select APPLICATIONSERVER_ID from FAILOVERMASTER where APPSERVERCLUSTER_ID = 4967041"));
    }

    @Test
    void aProcessJustStartedOnAnotherServerStaysMonitoredWhileThatServerDoesNotListItYet() throws Exception {
        ServerLoadBalancer serverLoadBalancer = context.getBean(ServerLoadBalancer.class);
        serverLoadBalancer.refreshLoadBalancerService();
        // The cast assumes the refresh made this server master; otherwise it throws
        // ClassCastException.
        LoadBalancerMaster master = (LoadBalancerMaster) serverLoadBalancer.getLoadBalancer();
        // the other server of the cluster answers over its RMI bridge, bound as ServerMgr.mainFunction binds it
        int port;
        // Takes a free port by briefly opening a socket on port 0, then starts an RMI registry on
        // that port.
        try (var socket = new java.net.ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Registry registry = LocateRegistry.createRegistry(port);
        try {
            // The unwrapped ServerMgr of this JVM is bound as the bridge, so the "other" server at
            // localhost on that port is this process answering for it.
            registry.rebind(ProxyAppServerCommon.BRIDGE_NAME, (Remote) AopTestUtils.getUltimateTargetObject(context.getBean(ServerMgr.class)));
            inTransaction(con -> con.createStatement().executeUpdate("insert into APPLICATIONSERVER (APPLICATIONSERVER_ID, ACTIVE, SERVERNAME, SERVERPORT)"
                    + " values (4995001, 'Y', 'localhost', " + port + ")"));
            ApplicationServer other = new ApplicationServer(4995001);
            context.getBean(LoadBalancerMgr.class).loadApplicationServer(other, master);
            // as startProcess registers a process that it starts on that server
            master.addProcessForMonitoring(new FailOverProcess(new PlantProcess(4995001), other));
            // One monitoring pass: even though the other server does not report the process, the
            // master must keep it among its running processes.
            new MonitorSlaveForProcessExecution(master).checkRunningProcesses();
            assertTrue(master.getRunningProcesses().containsKey(new FailOverProcess(4995001)));
        } finally {
            // Removing the process and force-unexporting the registry (true) run even when the
            // assertion fails, so later tests start without them.
            master.removeProcessForMonitoring(new FailOverProcess(4995001));
            UnicastRemoteObject.unexportObject(registry, true);
        }
    }
}
