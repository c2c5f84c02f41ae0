/*
 * Wraps an IServerUI so that a missing or failing window never disturbs the server: every method
 * returns at once when there is no window, otherwise passes the call on unchanged and turns a
 * RemoteException or RuntimeException into one warning. Because the overrides drop the throws
 * clause, the server can call it without handling remote failures, and a window that disappears
 * mid-run never stops server work. Errors are not caught and still propagate.
 */
package obvatia.proxy;

import java.rmi.RemoteException;
import java.sql.Timestamp;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Stands between the server and its window: calls are passed on when there is a window, and a
 * window that cannot be reached (a remote GUI that was closed) only costs a log line.
 */
public class ProxyServerUI implements IServerUI {

    /**
     * Shared by all instances; only the exception message is logged, never the arguments of the
     * call.
     */
    private static final Logger logger = LogManager.getLogger();

    /**
     * May be null, meaning there is no window; it is fixed at construction, so a window cannot be
     * attached to the same proxy later.
     */
    private final IServerUI serverUI;

    public ProxyServerUI(IServerUI serverUI) {
        this.serverUI = serverUI;
    }

    /**
     * Returns the wrapped window itself, which may be null and whose methods can throw
     * RemoteException again.
     */
    public IServerUI getServerUI() {
        return serverUI;
    }

    @Override
    public void addMessage(String msg) {
        // Checked on every call, so a server without a window pays only for this test.
        if (serverUI == null) {
            return;
        }
        try {
            serverUI.addMessage(msg);
        } catch (RemoteException | RuntimeException ex) {
            logger.warn("Server window not reached: {}", ex.getMessage());
        }
    }

    @Override
    public void showState(int state) {
        if (serverUI == null) {
            return;
        }
        try {
            serverUI.showState(state);
        } catch (RemoteException | RuntimeException ex) {
            logger.warn("Server window not reached: {}", ex.getMessage());
        }
    }

    @Override
    public void setTitle(String hostName, int port, String dbSID, String dbUser, int restPort) {
        if (serverUI == null) {
            return;
        }
        try {
            serverUI.setTitle(hostName, port, dbSID, dbUser, restPort);
        } catch (RemoteException | RuntimeException ex) {
            logger.warn("Server window not reached: {}", ex.getMessage());
        }
    }

    @Override
    public void enableButtons(boolean enable) {
        if (serverUI == null) {
            return;
        }
        try {
            serverUI.enableButtons(enable);
        } catch (RemoteException | RuntimeException ex) {
            logger.warn("Server window not reached: {}", ex.getMessage());
        }
    }

    @Override
    public void beginWaitCursor() {
        if (serverUI == null) {
            return;
        }
        try {
            serverUI.beginWaitCursor();
        } catch (RemoteException | RuntimeException ex) {
            logger.warn("Server window not reached: {}", ex.getMessage());
        }
    }

    @Override
    public void endWaitCursor() {
        if (serverUI == null) {
            return;
        }
        try {
            serverUI.endWaitCursor();
        } catch (RemoteException | RuntimeException ex) {
            logger.warn("Server window not reached: {}", ex.getMessage());
        }
    }

    @Override
    public void setUserNamePassword(String userName, String password) {
        if (serverUI == null) {
            return;
        }
        try {
            serverUI.setUserNamePassword(userName, password);
        } catch (RemoteException | RuntimeException ex) {
            logger.warn("Server window not reached: {}", ex.getMessage());
        }
    }

    @Override
    public void setServerVersion(String version) {
        if (serverUI == null) {
            return;
        }
        try {
            serverUI.setServerVersion(version);
        } catch (RemoteException | RuntimeException ex) {
            logger.warn("Server window not reached: {}", ex.getMessage());
        }
    }

    @Override
    public void setMaxConnectionsSingle(long max) {
        if (serverUI == null) {
            return;
        }
        try {
            serverUI.setMaxConnectionsSingle(max);
        } catch (RemoteException | RuntimeException ex) {
            logger.warn("Server window not reached: {}", ex.getMessage());
        }
    }

    @Override
    public void setMaxConnectionsFull(long max) {
        if (serverUI == null) {
            return;
        }
        try {
            serverUI.setMaxConnectionsFull(max);
        } catch (RemoteException | RuntimeException ex) {
            logger.warn("Server window not reached: {}", ex.getMessage());
        }
    }

    @Override
    public void setConnectionsSingleOpened(long count) {
        if (serverUI == null) {
            return;
        }
        try {
            serverUI.setConnectionsSingleOpened(count);
        } catch (RemoteException | RuntimeException ex) {
            logger.warn("Server window not reached: {}", ex.getMessage());
        }
    }

    @Override
    public void setConnectionsFullOpened(long count) {
        if (serverUI == null) {
            return;
        }
        try {
            serverUI.setConnectionsFullOpened(count);
        } catch (RemoteException | RuntimeException ex) {
            logger.warn("Server window not reached: {}", ex.getMessage());
        }
    }

    @Override
    public void addUser(String userName, long sessionID, boolean isSingleTask, String workstation) {
        if (serverUI == null) {
            return;
        }
        try {
            serverUI.addUser(userName, sessionID, isSingleTask, workstation);
        } catch (RemoteException | RuntimeException ex) {
            logger.warn("Server window not reached: {}", ex.getMessage());
        }
    }

    @Override
    public void updateUser(long sessionID, String stationName) {
        if (serverUI == null) {
            return;
        }
        try {
            serverUI.updateUser(sessionID, stationName);
        } catch (RemoteException | RuntimeException ex) {
            logger.warn("Server window not reached: {}", ex.getMessage());
        }
    }

    @Override
    public void removeUser(long sessionID) {
        if (serverUI == null) {
            return;
        }
        try {
            serverUI.removeUser(sessionID);
        } catch (RemoteException | RuntimeException ex) {
            logger.warn("Server window not reached: {}", ex.getMessage());
        }
    }

    @Override
    public void addPlantProcess(long executionId, String plant, String plantProcessDescription, Timestamp startTimestamp, Timestamp endTimestamp, int status) {
        if (serverUI == null) {
            return;
        }
        try {
            serverUI.addPlantProcess(executionId, plant, plantProcessDescription, startTimestamp, endTimestamp, status);
        } catch (RemoteException | RuntimeException ex) {
            logger.warn("Server window not reached: {}", ex.getMessage());
        }
    }

    @Override
    public void updatePlantProcess(long executionId, Timestamp endTimestamp, int status) {
        if (serverUI == null) {
            return;
        }
        try {
            serverUI.updatePlantProcess(executionId, endTimestamp, status);
        } catch (RemoteException | RuntimeException ex) {
            logger.warn("Server window not reached: {}", ex.getMessage());
        }
    }

    @Override
    public void removePlantProcess(long executionId) {
        if (serverUI == null) {
            return;
        }
        try {
            serverUI.removePlantProcess(executionId);
        } catch (RemoteException | RuntimeException ex) {
            logger.warn("Server window not reached: {}", ex.getMessage());
        }
    }

    @Override
    public void updateUI() {
        if (serverUI == null) {
            return;
        }
        try {
            serverUI.updateUI();
        } catch (RemoteException | RuntimeException ex) {
            logger.warn("Server window not reached: {}", ex.getMessage());
        }
    }
}
