/*
 * One shared instance holds a deadline in epoch milliseconds. handleDatabaseDebugging sets or
 * clears it, and each run compares the clock against it.
 */
package obvatia.bl;

import obvatia.bl.session.AppServerConfig;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.util.ServerPropertiesImpl;

/**
 * Runs every 30 seconds while the server is started (ServerMgr): while a diagnostics session
 * asks for database debugging, it writes the database health report (locked objects, blocking
 * sessions, recent queries of the server's database user) at each run, until the time asked for
 * is over.
 */
public final class ApplicationPropertiesMonitoringThread implements Runnable {

    private static final ApplicationPropertiesMonitoringThread instance = new ApplicationPropertiesMonitoringThread();

    /**
     * 0 means off. Volatile, so a deadline set on a session thread is seen by the thread that
     * calls run.
     */
    private volatile long databaseDebuggingUntil;

    private ApplicationPropertiesMonitoringThread() {
    }

    public static ApplicationPropertiesMonitoringThread getInstance() {
        return instance;
    }

    /** Switches the database debugging on for the minutes given, or off. */
    public void handleDatabaseDebugging(boolean enable, int minutes) {
        // The long literal keeps the product in long, so large minute counts do not overflow int.
        // For example, 5 minutes gives now + 300000, and 0 or a negative count gives a deadline
        // already past.
        databaseDebuggingUntil = enable ? System.currentTimeMillis() + minutes * 60_000L : 0;
    }

    @Override
    public void run() {
        // Once the deadline is reached a run does nothing, and a deadline of 0 always ends here.
        if (System.currentTimeMillis() >= databaseDebuggingUntil) {
            return;
        }
        try {
            Main.getBean(AppServerConfig.class).debugDatabase(ServerPropertiesImpl.getInstance().getProperty("DBUser"));
        } catch (Exception ex) {
            // A failure is only logged, so it does not leave run.
            ExceptionHandlerServer.handleWithLogOnly(ex, "Database debugging");
        }
    }
}
