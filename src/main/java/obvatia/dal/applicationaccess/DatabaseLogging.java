/*
 * Writes who and what is using a pooled connection into its JDBC client info properties
 * ClientUser, ClientHostname and ApplicationName, and clears them again. Server callers get the
 * fixed user SERVER and no workstation. Session callers get the session's profile name and
 * workstation code. Both record the caller as class.method. The settings object and the start-up
 * flag are volatile, so a value set by one thread is seen by the others.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.session.DatabaseSettingsLoggingInfo;
import obvatia.bl.session.Session;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Component;

/**
 * Marks the database sessions of the server with what uses them (the user, workstation and the
 * calling class and method, as client info of the connection), when the database settings ask for
 * it, so that the database's session view shows who runs what.
 */
@Component
public class DatabaseLogging {

	private static final Logger logger = LogManager.getLogger();

	/**
	 * Never null: it starts as a default instance, and the setter puts in a fresh default when
	 * given null.
	 */
	private volatile DatabaseSettingsLoggingInfo databaseSettingsLoggingInfo = new DatabaseSettingsLoggingInfo();
	private volatile boolean logAppServerNotCreated = true;

	public DatabaseSettingsLoggingInfo getDatabaseSettingsLoggingInfo() {
		return databaseSettingsLoggingInfo;
	}

	public void setDatabaseSettingsLoggingInfo(DatabaseSettingsLoggingInfo info) {
		this.databaseSettingsLoggingInfo = info == null ? new DatabaseSettingsLoggingInfo() : info;
	}

	public boolean isLogAppServerNotCreated() {
		return logAppServerNotCreated;
	}

	/** While false (during the start), a missing application server record is not logged. */
	public void setLogAppServerNotCreated(boolean logAppServerNotCreated) {
		this.logAppServerNotCreated = logAppServerNotCreated;
	}

	public void updateConnectionInfoForServer(Connection connection, String callerClassName, String callerMethodName) {
		// For example, class X and method y give ApplicationName X.y, and ClientHostname is set to
		// null.
		setInfo(connection, "SERVER", null, callerClassName + "." + callerMethodName);
	}

	public void updateConnectionInfoForSession(Connection connection, Session session, String callerClassName, String callerMethodName) {
		// A null session, or one without a system user profile, leaves ClientUser null instead of
		// failing.
		String user = session != null && session.getSysUserProfile() != null ? session.getSysUserProfile().getName() : null;
		String workstation = session != null ? session.getWorkstationCode() : null;
		setInfo(connection, user, workstation, callerClassName + "." + callerMethodName);
	}

	/** Clears the marks when the connection goes back to the pool. */
	public void cleanConnectionInfo(Connection connection) {
		setInfo(connection, null, null, null);
	}

	/** Starts the session's database state afresh for a new transaction of a user. */
	public void resetPackageState(Connection connection) {
		// Only delegates to cleanConnectionInfo, so it has the same effect as giving the
		// connection back to the pool.
		cleanConnectionInfo(connection);
	}

	private static void setInfo(Connection connection, String user, String workstation, String action) {
		try {
			// One try covers all three calls, so if one of them throws, the ones after it are
			// skipped.
			connection.setClientInfo("ClientUser", user);
			connection.setClientInfo("ClientHostname", workstation);
			connection.setClientInfo("ApplicationName", action);
		} catch (SQLException e) {
			// A driver that refuses client info only causes a trace message, and the caller's work
			// goes on.
			logger.trace("Client info not kept by the database: {}", e.getMessage());
		}
	}
}
