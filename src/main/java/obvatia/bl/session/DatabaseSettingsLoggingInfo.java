/*
 * Carries one database setting as a serializable value: whether the database session info names
 * the application server's sessions. The flag is false until setLogDBSessionAppServer sets it.
 */
package obvatia.bl.session;

import java.io.Serializable;

/** What the database logs of the server's sessions: whether the sessions of the application server are named in the database session info. */
public class DatabaseSettingsLoggingInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean logDBSessionAppServer;

    public boolean isLogDBSessionAppServer() {
        return logDBSessionAppServer;
    }

    public void setLogDBSessionAppServer(boolean logDBSessionAppServer) {
        this.logDBSessionAppServer = logDBSessionAppServer;
    }
}
