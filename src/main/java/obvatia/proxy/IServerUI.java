/*
 * Callback interface through which the server drives its window: log messages, state, connection
 * counts, connected users and plant processes. Every method declares RemoteException because the
 * interface extends Remote, and ProxyServerUI wraps an implementation so that those failures never
 * reach the server.
 */
package obvatia.proxy;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.sql.Timestamp;

/**
 * The window of the application server: the server's own Swing frame or a remote server GUI
 * that is bound in the RMI registry.
 */
public interface IServerUI extends Remote {

    void addMessage(String msg) throws RemoteException;

    void showState(int state) throws RemoteException;

    void setTitle(String hostName, int port, String dbSID, String dbUser, int restPort) throws RemoteException;

    void enableButtons(boolean enable) throws RemoteException;

    void beginWaitCursor() throws RemoteException;

    void endWaitCursor() throws RemoteException;

    void setUserNamePassword(String userName, String password) throws RemoteException;

    void setServerVersion(String version) throws RemoteException;

    /**
     * The single and full connection figures come in pairs: a maximum, and the number currently
     * opened.
     */
    void setMaxConnectionsSingle(long max) throws RemoteException;

    void setMaxConnectionsFull(long max) throws RemoteException;

    void setConnectionsSingleOpened(long count) throws RemoteException;

    void setConnectionsFullOpened(long count) throws RemoteException;

    /**
     * updateUser and removeUser take only the sessionID, so that ID is the key that names a user
     * entry.
     */
    void addUser(String userName, long sessionID, boolean isSingleTask, String workstation) throws RemoteException;

    void updateUser(long sessionID, String stationName) throws RemoteException;

    void removeUser(long sessionID) throws RemoteException;

    /**
     * updatePlantProcess and removePlantProcess name a process by its executionId alone.
     */
    void addPlantProcess(long executionId, String plant, String plantProcessDescription, Timestamp startTimestamp,
            Timestamp endTimestamp, int status) throws RemoteException;

    void updatePlantProcess(long executionId, Timestamp endTimestamp, int status) throws RemoteException;

    void removePlantProcess(long executionId) throws RemoteException;

    void updateUI() throws RemoteException;
}
