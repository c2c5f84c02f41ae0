/*
 * Bean getters and setters for one reading of the server's state, which CallbackThreadFrameServer
 * compares field by field. State, mode, version, host, port, database SID, user and REST port
 * trigger its repaints, while the four connection counters are shown on every reading.
 */
package obvatia.callback.server;

/** The state of the server that is shown in the server window of a remote GUI. */
public interface ICallbackObjectServerElements {

    String getDbSID();

    void setDbSID(String dbSID);

    String getUser();

    void setUser(String user);

    boolean isEnableButtons();

    void setEnableButtons(boolean enableButtons);

    int getPortNumber();

    void setPortNumber(int portNumber);

    String getHostName();

    void setHostName(String hostName);

    String getServerName();

    void setServerName(String serverName);

    /**
     * Passed to FrameServer.showState as it is.
     */
    int getGuiState();

    void setGuiState(int guiState);

    String getServerVersion();

    void setServerVersion(String serverVersion);

    String getServerShortVersion();

    void setServerShortVersion(String serverShortVersion);

    long getConnectionsSingleOpened();

    void setConnectionsSingleOpened(long connectionsSingleOpened);

    long getConnectionsFullOpened();

    void setConnectionsFullOpened(long connectionsFullOpened);

    long getMaxConnectionsSingle();

    void setMaxConnectionsSingle(long maxConnectionsSingle);

    long getMaxConnectionsFull();

    void setMaxConnectionsFull(long maxConnectionsFull);

    boolean isEnterpriseMode();

    void setEnterpriseMode(boolean enterpriseMode);

    int getRestPortNumber();

    void setRestPortNumber(int restPortNumber);
}
