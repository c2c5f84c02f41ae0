/*
 * setAppServerDetails fills in the name, ports, timeout and database flag, and must run before
 * startUp because startUp logs them. started, stopped and the shutdown time are volatile, so other
 * threads see a change at once; the other fields are not volatile and should be set before other
 * threads read them. tryInvokeTargetMethod is static and does not touch this state.
 */
package obvatia.bl.session;

import obvatia.bl.Main;
import obvatia.bl.applicationaccess.ApplicationAccessMgr;
import obvatia.exceptions.ServerArchipelException;

import obvatia.proxy.RemoteInvocationResult;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Timestamp;

import javax.naming.Context;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

/**
 * The running application server: its name and ports, whether it is started, and the time at
 * which it is to shut down. The server's caches ask it (checkAppServerStopped) before they serve.
 */
@Service
public class AppServer {

    private static final Logger logger = LogManager.getLogger();

    private String serverName;
    private int serverPort;
    private int restServerPort;
    private int connectionTimeoutMin;
    private boolean databaseConnected;
    /**
     * Both flags change together in startUp and shutDown; before either has run both are false, so
     * checkAppServerStopped passes and isStarted returns false.
     */
    private volatile boolean started;
    private volatile boolean stopped;
    private volatile Timestamp serverShutDownTime;
    private Context context;

    public void setAppServerDetails(String serverName, int serverPort, int connectionTimeoutMin, boolean databaseConnected, int restServerPort) {
        this.serverName = serverName;
        this.serverPort = serverPort;
        this.connectionTimeoutMin = connectionTimeoutMin;
        this.databaseConnected = databaseConnected;
        this.restServerPort = restServerPort;
    }

    /** Marks the server started, loads the server's caches and starts its timers (and, on the master, the scheduled processes). */
    public void startUp() throws ServerArchipelException {
        // The flags are set before the loads below, so an exception from any load leaves the
        // server marked started with the later steps not run.
        started = true;
        stopped = false;
        // Dialogs, statuses and stays are cached before the full refresh from the database, and
        // the timers start only after that refresh.
        ServerScheduledActions scheduledActions = Main.getBean(ServerScheduledActions.class);
        scheduledActions.startSystemSettingTimer();
        scheduledActions.cacheDialogsList();
        ApplicationAccessMgr applicationAccessMgr = Main.getBean(ApplicationAccessMgr.class);
        applicationAccessMgr.createOrUpdateStatusesList();
        applicationAccessMgr.createOrUpdateStaysList();
        scheduledActions.refreshServerCacheFromDatabase();
        scheduledActions.startTimers();
        // Appends "without database" only when databaseConnected is false.
        logger.info("Application server {}:{} (REST {}) started{}", serverName, serverPort, restServerPort,
                databaseConnected ? "" : " without database");
    }

    /**
     * Only sets the flags and logs; it stops no timer itself. From then on checkAppServerStopped
     * throws until startUp runs again.
     */
    public void shutDown() {
        started = false;
        stopped = true;
        logger.info("Application server {}:{} stopped", serverName, serverPort);
    }

    /** The RMI context that the server's objects are bound in. */
    public void bindRMIContext(Context context) {
        this.context = context;
    }

    public Context getRMIContext() {
        return context;
    }

    public boolean isStarted() {
        return started;
    }

    /** Throws AppServerStoppedException after the server was stopped. */
    public void checkAppServerStopped() {
        // Tests stopped rather than !started, so a server that was never started still passes.
        if (stopped) {
            throw new AppServerStoppedException();
        }
    }

    public int getConnectionTimeoutMin() {
        return connectionTimeoutMin;
    }

    /**
     * Passing null clears the planned shutdown time.
     */
    public void setServerShutDownTime(Timestamp serverShutDownTime) {
        this.serverShutDownTime = serverShutDownTime;
    }

    /** The time the server is to shut down, or null. */
    public Timestamp getServerShutDownTimeObject() {
        return serverShutDownTime;
    }

    /** Calls the method on the target; the value, or the exception the method threw, is the result. */
    public static RemoteInvocationResult tryInvokeTargetMethod(Object target, Method method, Object[] arguments) {
        try {
            // The return value is wrapped with a null exception; a void method yields a null
            // value.
            return new RemoteInvocationResult(method.invoke(target, arguments), null);
        } catch (InvocationTargetException ex) {
            // Unwraps InvocationTargetException so the result holds the exception the target
            // itself threw, not the reflection wrapper.
            return new RemoteInvocationResult(null, ex.getTargetException());
        } catch (IllegalAccessException | IllegalArgumentException ex) {
            // Access and argument errors become the result's exception instead of being thrown.
            // Other runtime exceptions from invoke still propagate, such as NullPointerException
            // for a null target on an instance method.
            return new RemoteInvocationResult(null, ex);
        }
    }
}
