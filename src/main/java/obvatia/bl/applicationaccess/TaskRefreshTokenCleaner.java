/*
 * Runs as a Runnable that opens the server session, asks ApplicationAccessMgr to delete refresh
 * tokens expired by the current time, and logs the count. Both managers come from Main.getBean on
 * every run.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.Main;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** Scheduled task: removes the refresh tokens that have expired by now. */
public class TaskRefreshTokenCleaner implements Runnable {

    private Logger log = LogManager.getLogger();

    @Override
    public void run() {
        try {
            ServerSessionMgr serverSessionMgr = Main.getBean(ServerSessionMgr.class);
            ApplicationAccessMgr applicationAccessMgr = Main.getBean(ApplicationAccessMgr.class);
            // The manager call below runs inside this session, so it must be started first.
            ServerSessionMgr.startSession(serverSessionMgr.getServerSession());
            // The current epoch milliseconds serve as the expiry cutoff.
            int removed = applicationAccessMgr.cleanUpExpiredRefreshTokens(System.currentTimeMillis());
            log.info("TaskRefreshTokenCleaner removed {} expired refresh tokens", removed);
        } catch (ServerArchipelException ex) {
            // The failure is logged and swallowed, so the scheduled run ends normally.
            ExceptionHandlerServer.handleWithLogOnly(ex, null);
        } finally {
            // The session is ended on every path, so the thread does not keep it into its next
            // run.
            ServerSessionMgr.endSession();
        }
    }
}
