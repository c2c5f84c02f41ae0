package obvatia.bl.session;

import obvatia.bl.applicationaccess.ApplicationAccessMgr;
import obvatia.bl.applicationaccess.ApplicationServer;
import obvatia.bl.applicationaccess.Dialogs;
import obvatia.bl.applicationaccess.ReportServerCluster;
import obvatia.bl.customer.Language;
import obvatia.bl.garment.SoundConfiguration;
import obvatia.dal.applicationaccess.DatabaseLogging;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.newprintingengine.IAppServerInfoProvider;
import obvatia.spring.IABSServerConfigurationManager;
import obvatia.util.ABSResourceBundle;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

/**
 * Class to hold server configuration properties (HostName, PortNumber, RMI port).
 */
@Service
public class AppServerConfig implements IAppServerSoundConfig, IAppServerInfoProvider, IABSServerConfigurationManager
{
    private static final Logger log = LogManager.getLogger();
	/** Resource bundle used for NLS*/
	private final ABSResourceBundle res = ABSResourceBundle.getBundle("ServerMessages_Res");

	/**
	 * Host name
	 */
	private String hostName;

	/**
	 * Port number
	 */
	private int serverPort;

	/** Service Rest port number */
	private int serverRestPort;

	/** Application connections timeout 	 */
	private int appConnTimeoutMin;

	/*
	 * Cached ApplicationServer record of this server.
	 */
	private ApplicationServer applicationServer;

    /** Set in cache once, to avoid DB select. */
    private List<Dialogs> dbCachedDialogs = Collections.emptyList();

	/**
	 * ServerSessionMgr
	 */
	private ServerSessionMgr serverSessionMgr;

	/** App server instance */
	private AppServer appServer;

	/**
	 * Application Access manager
	 */
	private ApplicationAccessMgr applicationAccessMgr;

	/** {@link DatabaseLogging} used in {@link AppServer} server */
	private DatabaseLogging databaseLogging;

    /**
     * Get the list of dialogs, if not present it gets it from DB
     *
     * @return the list of all dialogs
     * @throws ServerArchipelException if it fails
     */
    public List<Dialogs> getDbCachedDialogs() throws ServerArchipelException {
        // An empty list also counts as not loaded, so a database with no dialogs is queried on
        // every call.
        if (dbCachedDialogs == null || dbCachedDialogs.isEmpty()) {
            dbCachedDialogs = serverSessionMgr
                    .callInServerSession(mgr -> mgr.getAllDialogsMinimalInfo());
        }
        return dbCachedDialogs;
    }

	/**
	 * Retrieves database logging settings and updates them in the DatabaseLogging class
	 */
	public void updateDBLoggingSettings() {
	    log.debug("UpdateDBLoggingSettings started");
		DatabaseSettingsLoggingInfo dsli = retrieveDatabaseLoggingSettings();
		databaseLogging.setDatabaseSettingsLoggingInfo(dsli);
		log.debug("UpdateDBLoggingSettings completed");
	}

	/**
	 * Retrieves database settings and returns as DatabaseSettingsLoggingInfo
	 *
	 * @return DatabaseSettingsLoggingInfo, or null if reading fails
	 */
	public DatabaseSettingsLoggingInfo retrieveDatabaseLoggingSettings() {
		DatabaseSettingsLoggingInfo dli = null;
		try {
			// The cast relies on callInServerSession handing an ApplicationAccessMgr to the
			// lambda.
			dli = serverSessionMgr.callInServerSession(mgr -> ((ApplicationAccessMgr)mgr).retrieveDatabaseLoggingSettings());
		} catch (ServerArchipelException e) {
		    // The failure is only logged and null is returned, so updateDBLoggingSettings then
		    // passes null on to DatabaseLogging.
		    ExceptionHandlerServer.handleWithLogOnly(e, "Error reading Database(Logging)Settings!");
		}
		return dli;
	}

	/**
	 * Stores the database logging settings in the database and sets them in DatabaseLogging.
	 *
	 * @param dsli DatabaseSettingsLoggingInfo
	 */
	public void updateDatabaseLoggingSettings(DatabaseSettingsLoggingInfo dsli) {
		try {
			serverSessionMgr.runInServerSession(mgr -> mgr.updateDatabaseLoggingSettings(dsli));
		} catch (ServerArchipelException ex) {
		    ExceptionHandlerServer.handleWithLogOnly(ex, "Error updating Database(Logging)Settings!");
		}
		// Runs even if the database store failed, so the in-memory settings can differ from the
		// stored ones.
		databaseLogging.setDatabaseSettingsLoggingInfo(dsli);
	}

	/**
	 * Register the Application Server in the database.
	 *
	 * @param hardwareKey
	 *            the hardware key
	 * @throws ServerArchipelException
	 *             if registering of the application server fails.
	 */
	public void registerApplicationServer(String hardwareKey) throws ServerArchipelException {
		try {
			ServerSessionMgr.startNestedSession(serverSessionMgr.getServerSession());
			// Looks up the existing record by host and port, so restarting the server reuses its
			// row instead of adding a new one.
			ApplicationServer as = applicationAccessMgr.getRegisteredServer(getHostName(), getPortNumber());
			if (as == null) {
				as = new ApplicationServer();
			}
			// The name is stored in upper case, while the lookup above uses the host name as set.
			as.setServerName(getHostNameUpperCase());
			as.setServerPort(getPortNumber());
			// The lambda needs an effectively final copy, since as is reassigned above.
			ApplicationServer asForLambda = as;
			setApplicationServer(serverSessionMgr
					.callInServerSession(mgr -> mgr.createOrStoreApplicationServer(asForLambda, hardwareKey)));
		} catch (Exception e) {
			// Every failure, including a runtime one, goes through handle with the registration
			// message; the nested session is still closed in finally.
			ExceptionHandlerServer.handle(e, res.getString("msgCannot_register_application_server"));
		} finally {
			ServerSessionMgr.endNestedSession();
		}
	}

	/**
	 * Runs database debugging for a database user.
	 *
	 * @param databaseUsername
	 *            the databaseUsername
	 * @throws ServerArchipelException
	 *             if the operation fails.
	 */
	public void debugDatabase(String databaseUsername) throws ServerArchipelException {
	    log.info("Debug database started");
	    serverSessionMgr.runInServerSession(mgr -> mgr.debugDatabase(databaseUsername));
		log.info("Debug database ended");
	}

	/**
	 * Synchronize license languages.
	 *
	 * @param licenseLanguages
	 *            list of license languages to sync with database
	 * @throws ServerArchipelException
	 *             if synchronization fails.
	 */
	public void synchronizeLicenseLanguages(List<Language> licenseLanguages) throws ServerArchipelException {
	    log.info("Synchronize license languages started");
	    serverSessionMgr.runInServerSession(mgr -> mgr.synchronizeLicenseLanguages(licenseLanguages));
		log.info("Synchronize license languages ended");
	}

	/**
	 * Synchronize dialogs with database based on license file
	 *
	 * @param licenseDialogs
	 *            list of license dialogs to sync with database
	 * @throws ServerArchipelException
	 *             if synchronization fails.
	 */
	public void synchronizeDialogsDescriptions(Set<Dialogs> licenseDialogs) throws ServerArchipelException {
		log.info("Synchronize dialogs descriptions started");
		serverSessionMgr.runInServerSession(mgr -> mgr.
			synchronizeDialogsDescriptions(licenseDialogs)
		);
		log.info("Synchronize dialogs descriptions ended");
	}

	/**
	 * Synchronize menu dialogs configuration (web)
	 */
    public void synchronizeWebMenuDialogsDescriptions()
    throws ServerArchipelException {
    	log.info("Synchronize WebMenu dialogs descriptions started");
    	serverSessionMgr.runInServerSession(mgr -> mgr.
			synchronizeWebMenuDialogsDescriptions()
		);
    	log.info("Synchronize WebMenu dialogs descriptions ended");
    }

	public SoundConfiguration getSoundConfiguration(long id) throws ServerArchipelException {
		appServer.checkAppServerStopped();
        return serverSessionMgr.callInServerSession(mgr -> mgr.getSoundConfiguration(id));
	}

	/**
	 * Build a list of report server's (workstation config)
	 *
	 * @return map with workstation id and report server's for this workstation
	 */
    public Map<Long, ReportServerCluster> buildListOfReportServers() throws ServerArchipelException {
    	return serverSessionMgr.callInServerSession(mgr -> mgr.buildListOfReportServers());
    }

	/**
	 * Gets the host name of Application Server in upper case
	 *
	 * @return the upper case host name of Application Server
	 */
	public String getHostNameUpperCase() {
		// Throws NullPointerException if setHostName has not been called.
		return hostName.toUpperCase();
	}

    /**
     * Get the port number for the application server
     *
     * @return the port number for the application server
     */
    public int getPortNumber() {
        return serverPort;
    }

	/**
	 * Set port number for the server
	 *
	 * @param value
	 *            port number
	 */
	public void setServerPort(int value) {
		serverPort = value;
	}

	/**
	 * Getter for the host name of the application server
	 * @return hostName of application server
	 */
	public String getHostName() {
		return hostName;
	}

	/**
	 * Set the host name for the server
	 * @param hostName the hostName to set
	 */
	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	/**
	 * Getter for the applicationServer object
	 * @return the applicationServer
	 */
	public ApplicationServer getApplicationServer() {
		return applicationServer;
	}

	/**
	 * Setter for the applicationServer object
	 *
	 * @param applicationServer  applicationServer
	 */
	public void setApplicationServer(ApplicationServer applicationServer) {
		this.applicationServer = applicationServer;
	}

	/**
	 * @return the appConnTimeoutMin
	 */
	public int getAppConnTimeoutMin() {
		return appConnTimeoutMin;
	}

	/**
	 * @param appConnTimeoutMin the appConnTimeoutMin to set
	 */
	public void setAppConnTimeoutMin(int appConnTimeoutMin) {
		this.appConnTimeoutMin = appConnTimeoutMin;
	}

	/**
	 * @return the serverRestPort
	 */
    public int getServerRestPortNumber() {
        return serverRestPort;
    }

    /**
     * @param value
     *            the serverRestPort to set
     */
    public void setServerRestPort(int value) {
        serverRestPort = value;
    }

	/**
	 * @return the RMIDiagnosticsPort
	 */
	public int getRMIDiagnosticsPort()
	throws ServerArchipelException
	{
		appServer.checkAppServerStopped();
        return serverSessionMgr.callInServerSession(mgr -> mgr.getRMIDiagnosticsPort());
	}

	/**
	 * Updates the reportServerSSLConnection parameter in the database.
	 *
	 * @param enableSSL
	 * 			if SSL connection from Jasper server to database is enabled
	 */
	public void updateReportServerSSLConnection(boolean enableSSL) {
		try {
			// A failure is only logged, so callers get no sign that the SSL setting was not
			// stored.
			serverSessionMgr.runInServerSession(
					mgr -> mgr.updateReportServerSSLConnection(enableSSL)
				);
		} catch (ServerArchipelException ex) {
		    ExceptionHandlerServer.handleWithLogOnly(ex, "Error updating Report Server SSL Connection");
		}
	}
}
