/*
 * Carries the server's state for the server window as a serializable bean, with one field and one
 * getter and setter pair for each value of the interface. The setters store what they are given,
 * with no checks and no synchronization, and each value stays 0, false or null until it is set.
 * Copies sent elsewhere are snapshots, so they do not follow later changes on the server.
 */
package obvatia.callback.server;

import java.io.Serializable;

/** The state of the server for the server window (see ICallbackObjectServerElements). */
public class CallbackObjectServerElements implements ICallbackObjectServerElements, Serializable {

    /**
     * A fixed serialVersionUID keeps serialized copies readable across builds as long as the
     * fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    private String dbSID;
    private String user;
    private boolean enableButtons;
    /**
     * Two separate ports are held, here and in restPortNumber, and each is 0 until it is set.
     */
    private int portNumber;
    private String hostName;
    private String serverName;
    /**
     * The int is stored as given; no values are defined here.
     */
    private int guiState;
    private String serverVersion;
    private String serverShortVersion;
    /**
     * The opened counts and the maxima are set independently, so nothing keeps an opened count at
     * or below its maximum.
     */
    private long connectionsSingleOpened;
    private long connectionsFullOpened;
    private long maxConnectionsSingle;
    private long maxConnectionsFull;
    private boolean enterpriseMode;
    private int restPortNumber;

    @Override
    public String getDbSID() {
        return dbSID;
    }

    @Override
    public void setDbSID(String dbSID) {
        this.dbSID = dbSID;
    }

    @Override
    public String getUser() {
        return user;
    }

    @Override
    public void setUser(String user) {
        this.user = user;
    }

    @Override
    public boolean isEnableButtons() {
        return enableButtons;
    }

    @Override
    public void setEnableButtons(boolean enableButtons) {
        this.enableButtons = enableButtons;
    }

    @Override
    public int getPortNumber() {
        return portNumber;
    }

    @Override
    public void setPortNumber(int portNumber) {
        this.portNumber = portNumber;
    }

    @Override
    public String getHostName() {
        return hostName;
    }

    @Override
    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    @Override
    public String getServerName() {
        return serverName;
    }

    @Override
    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    @Override
    public int getGuiState() {
        return guiState;
    }

    @Override
    public void setGuiState(int guiState) {
        this.guiState = guiState;
    }

    @Override
    public String getServerVersion() {
        return serverVersion;
    }

    @Override
    public void setServerVersion(String serverVersion) {
        this.serverVersion = serverVersion;
    }

    @Override
    public String getServerShortVersion() {
        return serverShortVersion;
    }

    @Override
    public void setServerShortVersion(String serverShortVersion) {
        this.serverShortVersion = serverShortVersion;
    }

    @Override
    public long getConnectionsSingleOpened() {
        return connectionsSingleOpened;
    }

    @Override
    public void setConnectionsSingleOpened(long connectionsSingleOpened) {
        this.connectionsSingleOpened = connectionsSingleOpened;
    }

    @Override
    public long getConnectionsFullOpened() {
        return connectionsFullOpened;
    }

    @Override
    public void setConnectionsFullOpened(long connectionsFullOpened) {
        this.connectionsFullOpened = connectionsFullOpened;
    }

    @Override
    public long getMaxConnectionsSingle() {
        return maxConnectionsSingle;
    }

    @Override
    public void setMaxConnectionsSingle(long maxConnectionsSingle) {
        this.maxConnectionsSingle = maxConnectionsSingle;
    }

    @Override
    public long getMaxConnectionsFull() {
        return maxConnectionsFull;
    }

    @Override
    public void setMaxConnectionsFull(long maxConnectionsFull) {
        this.maxConnectionsFull = maxConnectionsFull;
    }

    @Override
    public boolean isEnterpriseMode() {
        return enterpriseMode;
    }

    @Override
    public void setEnterpriseMode(boolean enterpriseMode) {
        this.enterpriseMode = enterpriseMode;
    }

    @Override
    public int getRestPortNumber() {
        return restPortNumber;
    }

    @Override
    public void setRestPortNumber(int restPortNumber) {
        this.restPortNumber = restPortNumber;
    }
}
