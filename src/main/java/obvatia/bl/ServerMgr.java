package obvatia.bl;

import obvatia.bl.applicationaccess.ApplicationAccessMgr;
import obvatia.bl.applicationaccess.DTODBDatabaseConsistencyCheck;
import obvatia.bl.applicationaccess.DTOLicenseInfoEvent;
import obvatia.bl.applicationaccess.Dialogs;
import obvatia.bl.applicationaccess.LicenseInfo;
import obvatia.bl.applicationaccess.ServerLicenseCheckTimer;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.database.IDBTool;
import obvatia.bl.loadbalancer.IServerLoadBalancer;
import obvatia.bl.loadbalancer.ServerLoadBalancer;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.AppServerConfig;
import obvatia.bl.session.DatabaseSettingsLoggingInfo;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.bl.session.UserDisconnectedException;
import obvatia.bl.session.UserLicenseManager;
import obvatia.callback.CallbackManager;
import obvatia.callback.CallbackObject;
import obvatia.callback.ICallbackManager;
import obvatia.callback.server.CallbackObjectServerElements;
import obvatia.callback.server.CallbackStorage;
import obvatia.callback.server.ICallbackObjectServerElements;
import obvatia.dal.OracleUCPTransactionManager;
import obvatia.dal.TransactionHelper;
import obvatia.dal.TransactionManager;
import obvatia.dal.applicationaccess.DatabaseLogging;
import obvatia.dal.session.DBTool;
import obvatia.dal.session.DBToolOracle;
import obvatia.exceptions.DialogNotFoundException;
import obvatia.exceptions.ExceptionHandlerBase;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.InvalidEnvironmentStageException;
import obvatia.exceptions.InvalidVersionException;
import obvatia.exceptions.JarNotFoundException;
import obvatia.exceptions.NoDatabaseConnectionException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.forms.FrameServer;
import obvatia.license.LicInfo;
import obvatia.license.LicenseKeyCheck;
import obvatia.license.LicenseKeyCheckHardwareAddress;
import obvatia.newprintingengine.PrintingEngineManager;
import obvatia.proxy.IRemoteBridge;
import obvatia.proxy.IServerUI;
import obvatia.proxy.ProxyServerUI;
import obvatia.proxy.RemoteInvocation;
import obvatia.proxy.RemoteInvocationResult;
import obvatia.rmi.ABSUnicastRemoteObject;
import obvatia.server.DatabaseSettingsCache;
import obvatia.server.ServerVersionCheckMgr;
import obvatia.spring.DependencyInjector;
import obvatia.spring.IABSServerConfigurationManager;
import obvatia.spring.security.JwtTokenUtil;
import obvatia.tls.SslContextUtils;
import obvatia.util.ABSCalendar;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSFileUtils;
import obvatia.util.ABSFolders;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSSnmpUtils;
import obvatia.util.ABSStringUtils;
import obvatia.util.ABSSystemUtils;
import obvatia.util.AbsSnmpAgentType;
import obvatia.util.AbsThreadFactory;
import obvatia.util.EnvironmentException;
import obvatia.util.ExceptionHandler;
import obvatia.util.LicenseUtils;
import obvatia.util.PropertiesChecked;
import obvatia.util.ReadLicenseException;
import obvatia.util.SendReportsFromServer;
import obvatia.util.SingletonException;
import obvatia.util.UniqueInstanceMonitor;

import java.awt.Cursor;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.ExportException;
import java.security.MessageDigest;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Set;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.TimeZone;
import java.util.Timer;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.StreamSupport;
import java.util.zip.ZipEntry;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.swing.SwingUtilities;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * This is the "administrative" part of the application server.
 * <p>
 * The main function of the administrative class is to start and stop the
 * application server and to establish the connection to the database. And also
 * it holds the application server GUI.
 * <p>
 * The administrative class also contains references for all manager classes.
 */

@Service
public class ServerMgr extends ABSUnicastRemoteObject implements IServerMgr, IRemoteBridge, IABSServerConfigurationManager {
  public static final int REST_DEFAULT_PORT = 50117;
  private static final String ORACLE_VERSION = "12.2";
  private static final String ATTENTION_MESSAGE = "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!";
  private static final Logger logger = LogManager.getLogger();

  private transient ICallbackObjectServerElements callbackObjectServerElements = new CallbackObjectServerElements();
  private boolean onlineLicenseGlobalSetting;
  private boolean environmentCheckGlobalSetting;
  private transient DBTool dbTool;
  private boolean localeLoadedFromOS = true;
  private boolean timezoneLoadedFromOS = true;
  private transient Context context;
  private int diagnosticsport;
  private int serverState = -1;
  private transient ProxyServerUI serverUI;
  private transient ABSResourceBundle res = ABSResourceBundle.getBundle("FrameServer_Res");
  private PropertiesChecked prop;
  private transient Map<DTOLicenseInfoEvent, LicInfo> licInfo = Collections.synchronizedMap(new LinkedHashMap<>());

  private String serverkey = "22222120DC0B";
  private Calendar expireDate;
  private boolean isFirstTimeLicenseExpired = true;

  private String dbSID;
  private String dbUser;
  private String dbThinUrl;

  private long timeoutForReporting = 0;
  private String pathForDebugSystemSettings;
  private String dbConnectionURL;
  private String dbUpdateType;

  private transient LicenseKeyCheck licenseKeyCheck = new LicenseKeyCheckHardwareAddress();

  private int reportServerRMIPort;
  private int reportServerHttpPort;
  private String reportServerHost;

  /** This is the application server manager SNMP agent timer field. */
  private transient Timer snmpAgentTimer = null;

  /** This is the flag which enables or disables the SNMP agent. */
  private boolean snmpAgentEnabled = false;

  private boolean ldapModule = false;
  private boolean userGroupDialogAccessModuleEnabled = false;

  /**
   * This field represents the thread that is opened if the database was not opened
   * successfully on server start-up. The thread tries to open the database in a
   * 10-second interval while there is no connection opened.
   */
  private transient Thread thread;
  /** This field represents the opening database attempts thread's body. */
  private transient ThreadConnect runnable;

  private String dialogsFileName;
  private String dialogs;
  private transient ScheduledExecutorService licenseCheckExecutorService;
  private transient ScheduledExecutorService applicationPropertiesMonitoringExecutorService;
  private boolean sameLicenseAndDialogsAsBefore;

  @Value("${server.port:#{50117}}")
  private int restServerPort;
  @Value("${DBPassword:#{null}}")
  private String dbPassword;
  @Value("${CLIENTGOOGLEAPIKEY:#{null}}")
  private String clientGoogleApiKey;

  private String btrieveDataPath;
  private FrameServer frameServer;
  private transient AppServer appServer;
  private transient UserLicenseManager userLicenseManager;
  private transient ServerSessionMgr serverSessionMgr;
  private transient ServerLoadBalancer serverLoadBalancer;
  private transient ServerVersionCheckMgr serverVersionCheckMgr;
  private transient AppServerConfig appServerConfig;
  private transient DatabaseSettingsCache databaseSettingsCache;
  private transient CallbackManager callbackManager;
  private DatabaseLogging databaseLoggingBean;
  private Level prevLoggerLevel;
  private List<String> globalModules = new ArrayList<>();

  public ServerMgr() throws RemoteException {
    super();
  }

  /** This method initializes and starts the SNMP agent timer. */
  public void startSnmpTimer() {
    logger.debug("Attempting to create snmpAgentTimer...");
    this.snmpAgentTimer = ABSSnmpUtils.createAndScheduleSNMPTimer(AbsSnmpAgentType.SERVER, this);
    String msg = snmpAgentTimer != null ? "snmpAgentTimer was created!" : "snmpAgentTimer is null!";
    logger.debug(msg);
  }

  /** This method stops the SNMP agent timer. */
  private void stopSnmpAgent(Timer snmpAgentTimer) {
    if (snmpAgentTimer != null) {
      ABSSnmpUtils.stopSNMPAgent(AbsSnmpAgentType.SERVER);
      snmpAgentTimer.cancel();
    }
  }

  /**
   * This method inserts a message in the GUI list of messages.
   *
   * @param _msg
   *          the message to print
   */
  public void addMessage(String _msg) {
    this.serverUI.addMessage(_msg);
  }

  /** Waits the configured start-up delay, only the first time. */
  public void waitForServices() {
    // The delay runs only on the first start of the process. Restarts from ThreadConnect or the UI
    // skip it.
    if (ServerConfig.isFirstTimeDelay()) {
      try {
        String sdelay = prop.getProperty("Delay", false);
        // A missing Delay means no wait. The value is in seconds, so 5 waits 5000 ms.
        int delay = Integer.parseInt((sdelay == null ? "0" : sdelay));
        if (delay > 0) {
          Thread.sleep(1000L * delay);
        }
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
      ServerConfig.setFirstTimeDelay(false);
    }
  }

  /**
   * Returns the application server name that is currently running.
   *
   * @return the application server name
   */
  public String getAppServerName() {
    String str = "";
    try {
      str = this.prop.getProperty("NSHost", false);
    } catch (IllegalArgumentException ex) {
      logger.error(ex);
    }
    return str;
  }

  /**
   * Returns the application server port.
   *
   * @return the application server port
   */
  public int getAppServerPortNumber() {
    int nr = -1;
    try {
      nr = (int) this.prop.getLongProperty("NSPort", false);
    } catch (IllegalArgumentException ex) {
      logger.error(ex);
    }
    return nr;
  }

  /**
   * Returns the number of users that currently are connected to the application
   * server.
   *
   * @return the number of connected users, or -1 if the session manager is not
   *         available
   */
  public long getNoOfUsersConnected() {
    long noOfUsers = 0;
    try {
      noOfUsers = serverSessionMgr.getActiveConnectionsCount();
    } catch (NullPointerException npe) {
      // A null session manager before startup shows up as -1 rather than 0.
      noOfUsers = -1;
    }
    return noOfUsers;
  }

  /**
   * Returns the self test status of the database connection.
   *
   * @return the status of the self test: 1 if success, 2 if failure and -1 if not
   *         started yet.
   */
  public int getSelfTestStatus() {
    int status = -1;
    if (isAppServerStarted()) {
      try {
        this.testDatabaseConnection();
        status = 1;
      } catch (Exception ex) {
        status = 2;
      }
    }
    return status;
  }

  /**
   * Checks if application server is started.
   *
   * @return true if application server is started
   */
  public boolean isAppServerStarted() {
    return getServerState() == 0;
  }

  /**
   * Returns the current number of available and used connections in the
   * connection pool.
   *
   * @return the numbers array: int[0] is the maximun number of available
   *         connections; int[1] is the current number of used connections
   */
  public int[] getConnectionPoolInformation() {
    int[] conns = new int[2];
    TransactionManager tmgr = null;
    try {
      tmgr = Main.getBean(TransactionHelper.class).getTransMgrInstance();
    } catch (NullPointerException e) {
    }

    if (tmgr instanceof OracleUCPTransactionManager) {
      conns[0] = ((OracleUCPTransactionManager) tmgr).getMaxNumberOfConnectionsInPool();
      conns[1] = ((OracleUCPTransactionManager) tmgr).getNumberOfUsedConnections();
    }
    return conns;
  }

  /**
   * Starts the application server.
   */
  @Override
  public void startServer() {
    logger.info("SERVER is starting");

    try {
      this.serverUI.beginWaitCursor(); // Set wait cursor
      // States used by this class: 3 while starting, 0 started, 1 stopping, 2 stopped, 4 waiting
      // for the database (shown by ThreadConnect), and -1 before the first start.
      setServerState(3);

      loadPropertiesFile();

      waitForServices();
      startSnmpTimer();

      String dbLogging = prop.getProperty("DATABASELOGGING", null);
      if ("NO".equalsIgnoreCase(dbLogging)) {
        ServerConfig.setDatabaseLogging(false);
      }

      String appServerName = this.prop.getProperty("NSHost", true);
      // The host is registered and given to clients, so a loopback name is rejected. "localhost"
      // is matched ignoring case, but the IP check is exact.
      if (appServerName.toLowerCase().contains("localhost") || appServerName.contains("127.0.0.1")) {
        throw new Exception("NSHost can't be " + appServerName);
      }
      int serverPort = (int) this.prop.getLongProperty("NSPort", true);
      dbThinUrl = this.prop.getProperty("DBThinURL", "");
      dbSID = this.prop.getProperty("DBSID", "N/A");
      dbUser = this.prop.getProperty("DBUser", true);

      // Get the report server host from the props
      reportServerHost = this.prop.getProperty("NSReportServerHost", false);
      try {
        // Get the report server port from the props
        String portValue = this.prop.getProperty("NSReportServerRMIPort",
            this.prop.getProperty("NSReportServerRMIPort", null), false);

        // -2 means the RMI port was not configured and -1 means it was not a number. Both are
        // passed on to SendReportsFromServer unchanged.
        if (portValue != null) {
          reportServerRMIPort = Integer.parseInt(portValue);
        } else {
          reportServerRMIPort = -2;
        }
      } catch (NumberFormatException nfe) {
        reportServerRMIPort = -1;
      }

      setCustomPortForDiagnostics();

      reportServerHttpPort = 9000;
      try {
        // Any failure, including a missing property (parseInt of null), falls back to port 9000
        // and is logged.
        reportServerHttpPort = Integer.parseInt(this.prop.getProperty("NSReportServerHTTPPort",
            this.prop.getProperty("NSReportServerHTTPPort", null), false));

      } catch (Exception nfe) {
        reportServerHttpPort = 9000;
        ExceptionHandlerServer
            .addToLog("NSReportServerHTTPPort not proper configured. " + reportServerHttpPort + " will be used as default!");
      }

      timeoutForReporting = 0;
      try {
        timeoutForReporting = Integer.parseInt(this.prop.getProperty("TimeoutForReporting", "0", false));
      } catch (Exception nfe) {
        timeoutForReporting = 0;
        ExceptionHandlerServer
            .addToLog("TimeoutForReporting not proper configured. " + timeoutForReporting + " will be used as default!");
      }

      if (ServerConfig.isImportSystemSettingsForDebug()) {
        try {
          pathForDebugSystemSettings = this.prop.getProperty("SystemSettingDebug", null, false);
        } catch (Exception nfe) {
          pathForDebugSystemSettings = null;
          ExceptionHandlerServer
              .addToLog("SystemSettingDebug not proper configured. " + pathForDebugSystemSettings + " will be used as default!");
        }
      }
      logger.info("Rest port: {}", restServerPort);

      PrintingEngineManager.getInstance().setSERVER_CONTEXT(true);

      SendReportsFromServer.setReportServerRMIportAndHost(reportServerHost, reportServerRMIPort);

      String rptSrvClusterLogging = this.prop.getProperty("ReportServerLogging", "false", false);
      boolean rptSrvClusterLoggingEnabled = "true".equalsIgnoreCase(rptSrvClusterLogging);
      setCommonReportingSettingsForDbLogging(appServerName, serverPort);
      PrintingEngineManager.getInstance().setRptSrvClusterDebug(rptSrvClusterLoggingEnabled);
      PrintingEngineManager.getInstance().setDbLoggingInfo(new PrintingEngineManager.DbLoggingInfo(appServerName, serverPort));

      dbUpdateType = this.prop.getProperty("DBUpdateType", false) == null ? "procedure"
          : this.prop.getProperty("DBUpdateType", false);

      NoDatabaseConnectionException initDBExc = null;

      logger.info("Datasource creation started");
      // Any retry thread from an earlier failed start is stopped first, so it cannot run initDB at
      // the same time as this attempt.
      this.stopConnectingThread();

      try {
        // The server name and port are mandatory only when no thin URL is given. With a thin URL
        // they default to "" and 0, and initDB uses the URL.
        this.initDB(this.prop.getProperty("DBServerName", "", "".equals(dbThinUrl)),
            Integer.parseInt(this.prop.getProperty("DBPortNumber", "0", "".equals(dbThinUrl))), this.dbSID, dbThinUrl);
        ServerConfig.setDataSourceCreated(true);
        logger.info("Datasource created");
      } catch (Exception ex) {
        ServerConfig.setDataSourceCreated(false);
        logger.info("Datasource not created");
        initDBExc = new NoDatabaseConnectionException(ex.getMessage(), null);
      }

      Locale initialLocale = Locale.getDefault();

      // The DB tool is built even when the datasource failed. The no-database branch below needs
      // it for fillDBToolDetails.
      this.dbTool = this.createDBTool(dbTool, prop, ServerConfig.isDataSourceCreated());

      if (ServerConfig.isDataSourceCreated()) {
        logger.info("Spring postInjectCyclicDependencies started");
        // The cyclic Spring dependencies can be wired only after a datasource exists. On the
        // failure path they stay unwired until ThreadConnect restarts the server.
        Main.getApplicationContext().getBean(DependencyInjector.class).postInjectCyclicDependencies();
        logger.info("Spring postInjectCyclicDependencies completed. Spring completed");
        // Logging of a missing app server is switched off around the locale and timezone setup and
        // the sperrorlog check, then switched back on.
        databaseLoggingBean.setLogAppServerNotCreated(false);
        this.setLocaleAndTimezone();

        if (dbTool != null) {
          this.dbTool.checkSperrorlogTable();
        }
        this.databaseLoggingBean.setLogAppServerNotCreated(true);

        // Connections made before the default locale changed were opened under the OS locale. The
        // pool is closed and rebuilt so new sessions use the database locale.
        if (!Locale.getDefault().equals(initialLocale)) {
          logger.info("DB reset after Locale setting, if different from OS original Locale - started");

          try {
            Main.getBean(TransactionHelper.class).getTransMgrInstance().closeAllConnections();
            this.initDB(this.prop.getProperty("DBServerName", "", "".equals(dbThinUrl)),
                Integer.parseInt(this.prop.getProperty("DBPortNumber", "0", "".equals(dbThinUrl))), this.dbSID, dbThinUrl);
            ServerConfig.setDataSourceCreated(true);
            logger.info("DB reset after Locale setting, if different from OS original Locale - completed. Datasource refresh.");
          } catch (Exception ex) {
            logger.info("DB reset after Locale setting, if different from OS original Locale - completed. Datasource NOT created.");
            ServerConfig.setDataSourceCreated(false);
            initDBExc = new NoDatabaseConnectionException(ex.getMessage(), null);
          }
        }
      } else {
        // The retry thread calls stopServer and then startServer once it connects, so this start
        // still goes on and fails below.
        this.startConnectingThread();
      }

      startApplicationPropertiesMonitoringExecutorService();

      logger.info("New AppServer started");
      this.appServer.setAppServerDetails(appServerName, serverPort,
          Integer.parseInt(this.prop.getProperty("APPConnTimeoutMin", true)), ServerConfig.isDataSourceCreated(), restServerPort);
      appServerConfig.setHostName(appServerName);
      appServerConfig.setServerPort(serverPort);
      logger.info("New AppServer completed");

      byte decodedLicenseContent[] = null;

      // Without a database, the license comes from the file mechanism and the version is read from
      // the jar. The finally block then rethrows the connection error, so startup still fails and
      // ThreadConnect keeps retrying in the background.
      if (ServerConfig.isDataSourceCreated() == false) {
        try {
          List<VersionDto> ver = Version.getInstance().fillServerVersion(ExceptionHandlerBase.getErrorLog(), VersionEnum.SERVER_IMPL);
          serverVersionCheckMgr.setServerVersion(ver.get(0));

          ServerConfig.setFileLicenseMechanism(true);
          decodedLicenseContent = loadLicenseAndGetContent();
          this.dbTool.fillDBToolDetails(this.getServerVer(), serverVersionCheckMgr.getDbVersion(),
              this.databaseSettingsCache.getCompanyShortName());
        } finally {
          if (initDBExc != null) {
            throw initDBExc;
          }
        }
      } else {
        retrieveVersions();
        this.dbTool.fillDBToolDetails(this.getServerVer(), serverVersionCheckMgr.getDbVersion(),
            this.databaseSettingsCache.getCompanyShortName());
      }

      this.serverUI.setUserNamePassword(this.dbUser, this.dbPassword);

      // Database scripts run only for a normal started version outside debug mode.
      if (ServerConfig.getManualAbsVersion() == null && !ExceptionHandlerBase.isDebugWorkingMode()) {
        runDBScripts();
      }

      appServerConfig.registerApplicationServer(serverkey);
      if (!ServerConfig.isFileLicenseMechanism()) {
        readOnlineLicenseGlobalSetting();
        ServerConfig.setFileLicenseMechanism(!onlineLicenseGlobalSetting);
      }
      // The license may already have been read on the no-database path. Otherwise it is read here,
      // after the online-license setting has decided between the file and the database mechanism.
      if (decodedLicenseContent == null) {
        decodedLicenseContent = loadLicenseAndGetContent();
      }

      readEnviromentCheckGlobalSetting();
      checkEnvironmentStageProperty();
      ServerConfig.readEnterpriseLicense();
      if (ServerConfig.isEnterpriseModuleEnabled()) {
        this.globalModules.add(ABSModules.ENTERPRISE.name());
      }
      appServerConfig.getDbCachedDialogs();
      // The hash comparison runs only for manual versions, debug mode or non-RELEASE builds. In
      // every other case sameLicenseAndDialogsAsBefore stays false and the synchronization always
      // runs.
      if (ServerConfig.getManualAbsVersion() != null || isDebugWorkingMode() || !isOfficialReleaseVersion()) {
        this.checkIfSameLicenseLoadedAsOnPreviousStart(decodedLicenseContent);
      }

      this.serverUI.setConnectionsSingleOpened(0);
      this.serverUI.setConnectionsFullOpened(0);

      retrieveVersions();

      if (!ExceptionHandlerBase.isDebugWorkingMode() && ServerConfig.getManualAbsVersion() == null) {
        this.serverVersionCheckMgr.checkVersion(ServerConfig.isNoRevision());
      }

      this.databaseSettingsCache.checkDatabaseSettingsNlsTerritory();

      fillTimezoneInPlantTable(TimeZone.getDefault().getID());

      this.serverUI.setServerVersion(serverVersionCheckMgr.getServerVersion(ServerConfig.getManualAbsVersion() == null));

      this.checkLicenseFull();

      LicInfo latestLicInfo = getLatestLicInfo();
      userLicenseManager.storeAllFromLicFile(latestLicInfo);

      // This is skipped when the license and dialogs hashes equal those stored on the previous
      // start. That saves the database synchronization on unchanged restarts.
      if (!isSameLicenseAndDialogsAsBefore()) {
        synchronizeLicenseLanguages();
        synchronizeDialogsDescriptions();
        synchronizeWebMenuDialogsDescriptions();
      }

      if (!ServerConfig.isKeycheck() && !ServerConfig.isRunAnywhere()) {
        // Without key check and outside run-anywhere mode, the licensed counts are forced to one
        // single and one full connection. This changes the shared LicInfo, so later
        // getMaxConnections* calls see 1 as well.
        latestLicInfo.setSingleTask(1);
        latestLicInfo.setFullTask(1);
      }

      // set MaxConnection single and full for the UI
      this.setMaxConnectionsSingle(latestLicInfo.getSingleTask());
      this.setMaxConnectionsFull(latestLicInfo.getFullTask());
      // The server registers once before the license check and again after it, because
      // updateApplicationServerHardwareKey may have replaced serverkey. A registered server that
      // is inactive aborts the start.
      if (serverSessionMgr.getRegisteredApplicationServer().isActive()) {
        appServerConfig.registerApplicationServer(serverkey);
      } else {
        throw new ServerArchipelException(this.res.getString("msgCouldntStartServerInactive"));
      }

      this.storePeakUsersLicenses();
      addPeakUsersTotalsRow();
      hashOldSysUserPasswords();

      String path = ABSFolders.getInstance().getLogFolder() + File.separatorChar + "processes";
      File dir = new File(path);

      // The processes log folder is created only one level deep. A missing parent folder leaves it
      // uncreated.
      if (!dir.isDirectory()) {
        dir.mkdir();
      }

      appServer.startUp();
      writeInfoInLogFile();

      String sLogLevel = this.prop.getProperty("ServerLogLevel", false);
      // A missing ServerLogLevel means level 0.
      int logLevel = Integer.parseInt(sLogLevel == null ? "0" : sLogLevel);

      serverSessionMgr.setServerLogLevel(logLevel);

      this.serverUI.setTitle(appServerConfig.getHostNameUpperCase(), appServerConfig.getPortNumber(), dbSID, dbUser,
          appServerConfig.getServerRestPortNumber());
      this.serverUI.enableButtons(true);

      PrintingEngineManager.getInstance().setReportServerClusterProvider(appServerConfig);

      if (!ServerConfig.isFileLicenseMechanism()) {
        startLicenseCheckExecutorService();
      }

      SslContextUtils.updateJRECertificatesList(appServer);

      String jwtPublicKey = databaseSettingsCache.getDatabaseSettings().getJwtPublicKey();
      String jwtPrivateKey = databaseSettingsCache.getDatabaseSettings().getJwtPrivateKey();

      // A key pair is generated and saved to the database settings only when either key is
      // missing. Once saved, every later start loads the same pair, so issued tokens stay
      // verifiable across restarts.
      if (jwtPublicKey == null || jwtPrivateKey == null) {
        logger.info("Generating pair of JWT keys...");
        java.security.KeyPair jwtKeys = Main.getBean(JwtTokenUtil.class).generateKeyPair();
        jwtPublicKey = Base64.getEncoder().encodeToString(jwtKeys.getPublic().getEncoded());
        jwtPrivateKey = Base64.getEncoder().encodeToString(jwtKeys.getPrivate().getEncoded());

        Main.getBean(ApplicationAccessMgr.class).fillJwtKeysInDatabaseSettings(jwtPublicKey, jwtPrivateKey);
      }

      Main.getBean(JwtTokenUtil.class).loadPublicKey(jwtPublicKey);
      Main.getBean(JwtTokenUtil.class).loadPrivateKey(jwtPrivateKey);
      logger.info("JWT keys loaded!");

      // The state is 0 (started) only after every step above has passed. isAppServerStarted,
      // getSelfTestStatus and invoke all depend on this value.
      setServerState(0);

      // The RMI context is bound last, after the state is 0, so clients are exposed only to a
      // fully started server.
      appServer.bindRMIContext(context);
    } catch (Exception ex) {
      // Only means that something was wrong in the startup process!
      String msg = this.res.getString("msgFailStart") + ".";
      // Version errors get no extra detail in the message. Database errors are logged with the
      // user and connect string for diagnosis.
      if (!(ex instanceof InvalidVersionException)) {
        if (ex instanceof JarNotFoundException) {
          msg = msg + "\n" + this.res.getString("msgJarNotFound") + ".";
        } else if (ex instanceof NoDatabaseConnectionException) {
          msg = msg + "\n" + ex.getMessage();
          String strOriginalMessage = this.res.getString("msgCannotConnectToDB") + " " + this.dbUser + "@" + this.dbConnectionURL
              + ".";

          ((NoDatabaseConnectionException) ex).setOriginalMessage(strOriginalMessage);

          ExceptionHandlerServer.addToLog(strOriginalMessage, true, 1, false);

        } else {
          msg = msg + "\n" + ex.getMessage();
        }
      }

      // Environment errors have already been shown and logged by showMessageEnvironment, so they
      // are not reported twice.
      if (ex instanceof EnvironmentException) {
        // Environment errors are reported where they are detected
      } else {
        ExceptionHandlerServer.addToLog(ex.getMessage(), true, 1, false);

        if (ServerConfig.isStartedWithGUI()) {
          ExceptionHandlerServer.handleWithDialog(ex, msg);
        } else {
          if (ex instanceof InvalidVersionException || ex instanceof JarNotFoundException) {
            // This cast assumes both exception types extend ServerArchipelException.
            ExceptionHandlerServer.addToLog(msg + "\n" + ((ServerArchipelException) ex).getOriginalMessage());
          } else {
            ExceptionHandlerServer.handleWithLogOnly(ex, msg);
          }
        }
      }
      if (ex instanceof ReadLicenseException) {
        ExceptionHandlerServer
            .addToLog("An exception has occurred while trying to retrieve the license: " + ((ReadLicenseException) ex).getOriginalMessage());
        logger.error("An exception has occurred while trying to retrieve the license: {}", ((ReadLicenseException) ex).getOriginalMessage());

        // A license read failure ends the JVM. No other start failure does: they only stop the
        // server.
        System.exit(0);
      }

      // Every failed start goes through stopServer, so the state ends at 2 and the executors and
      // the datasource flag are reset.
      this.stopServer();
    } finally {
      this.serverUI.endWaitCursor(); // Set normal cursor
    }
  }

  private void addPeakUsersTotalsRow() throws ServerArchipelException {
    logger.info("Adding PeakUsers started");
    serverSessionMgr.runInServerSession(mgr -> mgr.addPeakUsersTotalsRow());
    logger.info("Adding PeakUsers completed");
  }

  private void hashOldSysUserPasswords() throws ServerArchipelException {
    logger.info("Checking and hashing system users!");
    serverSessionMgr.runInServerSession(mgr -> mgr.retrieveAndHashNonHashedSystemUsers());
    logger.info("Hashing system users completed!");
  }

  private void synchronizeWebMenuDialogsDescriptions() {
    if (!ServerConfig.isDataSourceCreated()) {
      return;
    }

    try {
      appServerConfig.synchronizeWebMenuDialogsDescriptions();
    } catch (ServerArchipelException sae) {
      ExceptionHandlerServer.handleWithLogOnly(sae, "Could not WebMenuDialogs dialogs descriptions: " + sae.getMessage());
    }
  }

  /**
   * This method opens and starts the database opening thread.
   */
  @Override
  public void startConnectingThread() {
    // A Thread can be started only once. A new thread is created when the field is null, and
    // stopConnectingThread always clears it.
    if (this.thread == null) {
      runnable = new ThreadConnect();
      thread = new Thread(runnable);
    }
    thread.start();
  }

  /**
   * This method stops the thread that opens a database connection.
   */
  @Override
  public void stopConnectingThread() {
    if (thread != null) {
      // The connected result is copied before terminate. A thread that connected just before the
      // stop still counts as a created datasource.
      ServerConfig.setDataSourceCreated(runnable.isConnected());
      // terminate only sets the flag. The loop ends after its current initDB attempt or sleep, and
      // the thread object is not joined.
      runnable.terminate();
      thread = null;
    }
  }

  private void checkEnvironmentStageProperty() throws EnvironmentException {
    String environment = this.prop.getProperty("Environment");
    this.checkEnvironmentName(environment);
    if (environmentCheckGlobalSetting) {
      String environmentStage = this.prop.getProperty("EnvironmentStage");
      this.checkEnvironmentStage(environmentStage);
    }
  }

  /**
   * Retries the database connection every 10 seconds and restarts the server
   * once connected.
   */
  class ThreadConnect implements Runnable {
    boolean connected;

    private volatile boolean running = true;

    public void terminate() {
      running = false;
    }

    public boolean isConnected() {
      return connected;
    }

    @Override
    public void run() {
      serverUI.showState(4);
      // Properties are reloaded on every attempt, so changes to application.properties take effect
      // without a restart.
      while (!connected && running) {
        try {
          connected = false;
          loadPropertiesFile();
          try {
            logger.debug("Attempting to initDB from ThreadConnect...");
            initDB(prop.getProperty("DBServerName", "", "".equals(dbThinUrl)),
                Integer.parseInt(prop.getProperty("DBPortNumber", "0", "".equals(dbThinUrl))), dbSID, dbThinUrl);

            logger.debug("Successfully executed initDB from ThreadConnect!");
            connected = true;
            break;
          } catch (ServerArchipelException | NumberFormatException ex) {
            // The 10-second sleep comes before the log line. An interrupt during the sleep ends
            // the loop through the outer InterruptedException catch.
            Thread.sleep(10000);
            logger.debug("Exception while attempting to initDB from ThreadConnect!", ex);
          }
        } catch (IOException ex) {
          running = false;
          ExceptionHandlerServer.handleWithLogOnly(ex, "");
        } catch (InterruptedException ex) {
          running = false;
          Thread.currentThread().interrupt();
        }
      }

      // Once connected, the whole start sequence runs again so that versions, license and scripts
      // are done with a live database.
      if (connected) {
        serverUI.showState(4);
        stopServer();
        startServer();
      }
    }
  }

  private void readEnviromentCheckGlobalSetting() {
    try {
      environmentCheckGlobalSetting = Boolean
          .parseBoolean(Main.getBean(ApplicationAccessMgr.class).getGlobalSettingsValue("ENVIRONMENTCHECK").toString());
    } catch (Exception ex) {
      ExceptionHandlerServer.handleWithLogOnly(ex, "An exception has occurred: environmentCheck global setting could not be retrieved!");
    }
  }

  private void readOnlineLicenseGlobalSetting() {
    try {
      onlineLicenseGlobalSetting = Boolean.parseBoolean(Main.getBean(ApplicationAccessMgr.class).getGlobalSettingsValue("ONLINELICENSE").toString());
    } catch (Exception ex) {
      ExceptionHandlerServer.handleWithLogOnly(ex, "An exception has occurred: onlineLicense global setting could not be retrieved!");
    }
  }

  /**
   * Retrieves the value of onlineLicense global setting.
   *
   * @return boolean
   */
  public boolean isOnlineLicenseGlobalSetting() {
    return this.onlineLicenseGlobalSetting;
  }

  private void setCustomPortForDiagnostics() {
    try {
      int portValue = Integer.parseInt(prop.getProperty("RMIDIAGNOSTICPORT", prop.getProperty("RMIDIAGNOSTICPORT", null), false));
      diagnosticsport = portValue;
      System.setProperty("com.healthmarketscience.rmiio.exporter.port", String.valueOf(portValue));
    } catch (NumberFormatException nfe) {
      logger.info("RMIDIAGNOSTICPORT not proper configured. Default RMI port will be used for Diagnostics!");
    }

  }

  public int getDiagnosticsPort() {
    return diagnosticsport;
  }

  private void setCommonReportingSettingsForDbLogging(String appServerHostName, int appServerPortNumber) {
    PrintingEngineManager.getInstance().setDbLoggingInfo(new PrintingEngineManager.DbLoggingInfo(appServerHostName, appServerPortNumber));
  }

  @Override
  public void retrieveVersions() throws ServerArchipelException {
    try {
      logger.info("Retrieve DB and ABSSolute Versions started");
      serverVersionCheckMgr.retrieveDBVersions();
      serverVersionCheckMgr.retrieveVersions();
      logger.info("Retrieve DB and ABSSolute Versions ended");
    } catch (ServerArchipelException ex) {
      logger.error("Cannot retrieve database version: " + ex.getOriginalMessage());
      throw ex;
    }
  }

  private void runDBScripts() throws Exception {
    try {
      logger.info("Running DB scripts started");
      dbTool.updateDB();
      logger.info("Running DB scripts ended");
    } catch (Exception ex) {
      logger.info("Running DB scripts exception");
      if (ServerConfig.isUpdateDB()) {
        ExceptionHandlerServer.handle(ex, " ");
      } else {
        ExceptionHandlerServer.addToLogOnly(ex.getMessage());
        throw ex;
      }
    }
  }

  /**
   * Checks if the license expired and logs it the first time it is detected.
   */
  public void checkLicense() {
    if (isFirstTimeLicenseExpired == false) {
      return;
    }
    Calendar today = ABSCalendar.getInstance();
    if (today.after(this.expireDate)) {
      DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);

      ExceptionHandlerServer.addToLog(this.res.getString("msgInvalidLicenseExpired") + " " + df.format(this.expireDate.getTime()) + ".");
      isFirstTimeLicenseExpired = false;
    }
  }

  private void checkLicenseFull() throws Exception {
    logger.info("Checking License started");
    String companyShortName = databaseSettingsCache.getCompanyShortName();
    String databaseName = getCustomerCodeAndLanguageCodeFromLicenseFile().get(0);

    // The license database code must equal the company short name, ignoring case. A null company
    // short name here would throw NullPointerException rather than ReadLicenseException.
    if (!companyShortName.equalsIgnoreCase(databaseName)) {
      throw new ReadLicenseException(" " + this.res.getString("msgInvalidLicense3") + " " + databaseName + ".");
    }
    // Check if the license is valid
    Calendar today = ABSCalendar.getInstance();
    this.expireDate = ABSCalendar.getInstance();
    // clear() resets every field before setTime. The following setTime overwrites the time with
    // the stored date's own time of day, so any time in the license date carries into the
    // comparison.
    this.expireDate.clear(); // Clear the time too
    LicInfo latestLicInfo = getLatestLicInfo();
    // Do not expire before the end date, but after 24 hours
    this.expireDate.setTime(latestLicInfo.getExpireDate());
    this.expireDate.add(Calendar.DAY_OF_YEAR, 1);
    Calendar startDate = ABSCalendar.getInstance();
    startDate.clear(); // Clear the time too
    startDate.setTime(latestLicInfo.getStartDate());
    // Check if the license is before the start date
    if (today.before(startDate)) {
      DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);
      throw new ReadLicenseException(this.res.getString("msgInvalidLicenseBefore") + " " + df.format(startDate.getTime()) + ".");
    }
    // Check if the license is expired
    if (today.after(this.expireDate)) {
      DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);
      throw new ReadLicenseException(this.res.getString("msgInvalidLicenseExpired") + " " + df.format(this.expireDate.getTime()) + ".");
    }

    if (ServerConfig.isKeycheck()) {
      // When no hardware key matches, application servers registered with the dummy key are
      // deleted, except in the QFT environment, and the start is aborted.
      boolean hardwareKeyFound = updateApplicationServerHardwareKey(companyShortName, latestLicInfo);

      if (!hardwareKeyFound) {
        if (!isEnvironmentQFT()) {
          Main.getBean(ApplicationAccessMgr.class).deleteAllApplicationServersWithDummyKey();
        }
        throw new ReadLicenseException("Invalid License file. This file has been generated for another computer.");
      }
    }

    logger.info("Checking License completed");
  }

  private boolean isEnvironmentQFT() {
    return "qft".equalsIgnoreCase(databaseSettingsCache.getEnvironmentName());
  }

  private boolean updateApplicationServerHardwareKey(String companyShortName, LicInfo latestLicInfo) throws Exception {
    boolean hardwareKeyFound = false;
    String currentServerKey = "";
    List<String> keys = licenseKeyCheck.getHardwareKeys();
    // For the BDE, ABS and UNF customer codes, and for hosted installs, the hardware match is
    // treated as found without comparing. serverkey then keeps its previous value.
    boolean isCustomerMacBypass = CustomerCode.BDE.getCode().equalsIgnoreCase(companyShortName)
        || CustomerCode.ABS.getCode().equalsIgnoreCase(companyShortName) || CustomerCode.UNF.getCode().equalsIgnoreCase(companyShortName)
        || ServerConfig.isAbsHosted();
    if (isCustomerMacBypass) {
      hardwareKeyFound = true;
    }

    // Both loops stop at the first license key that equals a local hardware key. Only that match
    // is stored in serverkey, which is later written to the database and used to register this
    // server.
    for (int h = 0; !hardwareKeyFound && h < latestLicInfo.getHardwareKeys().size(); h++) {
      for (int k = 0; !hardwareKeyFound && k < keys.size(); k++) {
        currentServerKey = keys.get(k);
        if (currentServerKey.equals(latestLicInfo.getHardwareKeys().get(h))) {
          hardwareKeyFound = true;
          this.serverkey = currentServerKey;
        }
      }
    }
    return hardwareKeyFound;
  }

  @Override
  public boolean hasConnectedUsers() {
    try {
      // More than one active connection is required, so a single connection, such as the server's
      // own session, does not count as users connected.
      return (serverSessionMgr.getActiveConnectionsCount() > 1);
    } catch (NullPointerException npe) {
      return false;
    }
  }

  @Override
  public boolean hasInProgressProcesses() throws ServerArchipelException {
    try {
      return serverSessionMgr.callInServerSession(mgr -> mgr.isAnyProcessInProgress());
    } catch (NullPointerException npe) {
      return false;
    }
  }

  /**
   * The process that stops the application server.
   */
  @Override
  public boolean stopServer() {
    boolean isWritingMessagesToDb = ExceptionHandlerServer.isWritingMessagesToDatabase();
    try {
      this.serverUI.beginWaitCursor(); // Set wait cursor

      if (isAppServerStarted()) {
        try {
          // A dummy server session is opened so the shutdown calls have a session context. The
          // finally block always closes it again.
          ServerSessionMgr.startNestedSession(serverSessionMgr.createDummySession(null));
          setServerState(1);

          appServer.shutDown();
          // Reset counter and user scroll list
          this.serverUI.setConnectionsSingleOpened(0);
          this.serverUI.setConnectionsFullOpened(0);
          this.setMaxConnectionsSingle(0);
          this.setMaxConnectionsFull(0);
          // The shutdown flag is set before closing the pool, so the transaction manager knows no
          // new connections should be handed out.
          Main.getBean(TransactionHelper.class).getTransMgrInstance().setServerShutDown(true);
          Main.getBean(TransactionHelper.class).getTransMgrInstance().closeAllConnections();
        } finally {
          ServerSessionMgr.endNestedSession();
        }
      }
      this.serverUI.setTitle(null, -1, null, null, -1);
      String stopped = this.res.getString("msgServerStopped");
      // Database logging is stopped before the stop message, so that message goes only to the file
      // and UI. The database connections are already closed.
      ExceptionHandlerServer.stopWritingMessagesToDatabase();
      ExceptionHandlerServer.addToLog(stopped, true);
      ExceptionHandlerServer.addToLogOnly("");
      this.serverUI.enableButtons(false);
      ExceptionHandlerServer.closeExecutedTransactionsLog();

      if (!ServerConfig.isFileLicenseMechanism()) {
        stopLicenseCheckExecutorService();
      }
      stopApplicationPropertiesMonitoringExecutorService();
    } catch (Exception ex) {
      // Only means that something was wrong in the shutdown process!
      ExceptionHandlerServer.handleWithDialog(ex, this.res.getString("msgFailServerClose") + ".");
      // Shutdown errors are shown but still reported as success. The finally block sets state 2
      // whatever happens.
      return true;
    } finally {
      setServerState(2);
      this.serverUI.endWaitCursor(); // Set normal cursor
      // The datasource flag is always cleared, so a following startServer or ThreadConnect must
      // connect again.
      ServerConfig.setDataSourceCreated(false);
      if (isWritingMessagesToDb) {
        ExceptionHandlerServer.stopWritingMessagesToDatabase();
      }
    }
    return true;
  }

  /**
   * Disconnect User that has chosen to disconnect or due to an error.
   *
   * @param sessionID
   *          is the current session ID
   */
  @Override
  public void disconnect(long sessionID) {
    // Logouts are also accepted while stopping (state 1), so sessions can close during shutdown.
    if (isAppServerStarted() || getServerState() == 1) {

      serverSessionMgr.logout(sessionID);

      this.serverUI.setConnectionsSingleOpened(serverSessionMgr.getConnectionsSingleCount());
      this.serverUI.setConnectionsFullOpened(serverSessionMgr.getConnectionsFullCount());
    }
  }

  @Override
  public void killProcessExecution(long plantProcessId) {
    if (isAppServerStarted() || getServerState() == 1) {
      serverLoadBalancer.killProcess(plantProcessId);
    }
  }

  /**
   * Just refresh the user list (without disconnecting them).
   */
  @Override
  public void refresh() {
    if (isAppServerStarted()) {
      serverSessionMgr.cleanUpSessions();
      this.serverUI.setConnectionsSingleOpened(serverSessionMgr.getConnectionsSingleCount());
      this.serverUI.setConnectionsFullOpened(serverSessionMgr.getConnectionsFullCount());
    }
  }

  /**
   * Add User to the user list, which is in the session hash table also.
   *
   * @param userName
   *          is the currently logged user name
   * @param sessionID
   *          is the GUID from the application access manager
   * @param sessionUUID
   *          is the generated unique identifier
   * @param isSingleTask
   *          Value that shows if the connection is single or full
   * @param workstation
   *          the machine that user used to connect
   */
  public void addUser(String userName, long sessionID, String sessionUUID, boolean isSingleTask, String workstation) {
    CallbackStorage.getInstance().addUser(userName, sessionID, isSingleTask, workstation);
    this.serverUI.addUser(userName, sessionID, isSingleTask, workstation);
    this.serverUI.setConnectionsSingleOpened(serverSessionMgr.getConnectionsSingleCount());
    this.serverUI.setConnectionsFullOpened(serverSessionMgr.getConnectionsFullCount());
    String msgUI = this.res.getString("msgUser") + " " + userName + " " + this.res.getString("msgLogin") + ". "
        + this.res.getString("msgSession") + " " + sessionID + ". Workstation " + workstation;
    String msg = this.res.getString("msgUser") + " " + userName + " " + this.res.getString("msgLogin") + ". "
        + this.res.getString("msgSession") + " " + sessionID + ". Workstation " + workstation + ". UUID: " + sessionUUID;

    ExceptionHandlerServer.addToLog(msgUI, true);
    ExceptionHandlerServer.addToLogOnly(msg);
  }

  /**
   * Logs that a user logged in on a reused session.
   *
   * @param userName
   *          is the currently logged user name
   * @param sessionID
   *          is the GUID from the application access manager
   */
  public void addUserMsgReused(String userName, long sessionID) {
    String msg = this.res.getString("msgUser") + " " + userName + " " + this.res.getString("msgLogin") + ". "
        + this.res.getString("msgSession") + " " + sessionID + " ( " + this.res.getString("msgReused") + " !) ";

    ExceptionHandlerServer.addToLog(msg, true);
  }

  /**
   * Update User (with a new Desktop name) to the user list, which is in the
   * session hash table also.
   *
   * @param sessionID
   *          is the GUID from the application access manager
   * @param stationName
   *          is the new machine name
   */
  public void updateUser(long sessionID, String stationName) {
    this.serverUI.updateUser(sessionID, stationName);
    CallbackStorage.getInstance().updateUser(sessionID, stationName);
  }

  /**
   * Remove User from the user list, which is in the session hash table also.
   *
   * @param sessionID
   *          is the GUID from the application access manager
   * @param writeToLog
   *          indicates if the method will write execution data to logs
   */
  public void removeUser(long sessionID, String sessionUUID, boolean writeToLog) {
    if (writeToLog) {
      String msgUI = this.res.getString("msgSession") + " " + sessionID + " " + this.res.getString("msgSessionClosed");
      String msg = this.res.getString("msgSession") + " " + sessionID + " " + this.res.getString("msgSessionClosed") + ".. UUID: "
          + sessionUUID;

      ExceptionHandlerServer.addToLog(msgUI, true);
      ExceptionHandlerServer.addToLogOnly(msg);
    }

    this.serverUI.removeUser(sessionID);
    CallbackStorage.getInstance().removeUser(sessionID);
    this.serverUI.setConnectionsSingleOpened(serverSessionMgr.getConnectionsSingleCount());
    this.serverUI.setConnectionsFullOpened(serverSessionMgr.getConnectionsFullCount());
  }

  /**
   * Add Plant Process to the plant process list, which is in the plant process
   * assoc map also.
   *
   * @param executionId
   *          is the DB id of the plant process
   * @param plant
   *          is the plant of the process
   * @param plantProcessDescription
   *          is the description of the plant process
   * @param startTimestamp
   *          is the start time of the process
   * @param endTimestamp
   *          is the end time of the process
   * @param status
   *          is the status of the process
   */
  public void addPlantProcess(long executionId, String plant, String plantProcessDescription, Timestamp startTimestamp,
      Timestamp endTimestamp, int status) {
    CallbackStorage.getInstance().addPlantProcess(executionId, plant, plantProcessDescription, startTimestamp, endTimestamp, status);
    this.serverUI.addPlantProcess(executionId, plant, plantProcessDescription, startTimestamp, endTimestamp, status);
  }

  /**
   * Updates plant process from the plant process list, which is in the plant
   * process assoc map also.
   *
   * @param executionId
   *          is the DB id of the plant process
   * @param endTimestamp
   *          is the end time of the process
   * @param status
   *          is the status of the process
   */
  public void updatePlantProcess(long executionId, Timestamp endTimestamp, int status) {
    this.serverUI.updatePlantProcess(executionId, endTimestamp, status);
    CallbackStorage.getInstance().updatePlantProcess(executionId, endTimestamp, status);
  }

  /**
   * Removes plant process from the plant process list, which is in the plant
   * process assoc map also.
   *
   * @param executionId
   *          is the DB id of the plant process
   */
  public void removePlantProcess(long executionId) {
    this.serverUI.removePlantProcess(executionId);
    CallbackStorage.getInstance().removePlantProcess(executionId);
  }

  /**
   * Get Max Connections Single
   *
   * @return the value of the maximum connections for single tasks
   */
  public long getMaxConnectionsSingle() {
    return getLatestLicInfo().getSingleTask();
  }

  /**
   * Set Max Connections Single and the form
   *
   * @param maxConnectionsSingle
   *          the maximum value for single connections
   */
  public void setMaxConnectionsSingle(long maxConnectionsSingle) {
    this.serverUI.setMaxConnectionsSingle(maxConnectionsSingle);
  }

  /**
   * Get Max Connections Full
   *
   * @return the value of the maximum connections for full tasks
   */
  public long getMaxConnectionsFull() {
    return getLatestLicInfo().getFullTask();
  }

  /**
   * Set Max Connections Full and the form
   *
   * @param maxConnectionsFull
   *          the maximum value for full connections
   */
  public void setMaxConnectionsFull(long maxConnectionsFull) {
    this.serverUI.setMaxConnectionsFull(maxConnectionsFull);
  }

  /**
   * Get Max Active Connections total
   *
   * @return the value of the maximum act connections
   */
  public long getMaxActiveConnectionsCount() {
    return getMaxConnectionsSingle() + getMaxConnectionsFull();
  }

  /**
   * Runs the license key check if key checking is enabled.
   *
   * @throws Exception
   *           if the key check fails
   */
  private void doKeyCheck() throws Exception {
    // Key checking can be turned off in the server configuration, and then no check runs at all.
    if (!ServerConfig.isKeycheck()) {
      return;
    }
    licenseKeyCheck.doKeyCheck();
  }

  private void loadPropertiesFile() throws IOException {
    logger.info("Loading properties file...");
    String fileName = ServerConfig.getFolders().getConfigFolder() + "application.properties";
    prop.load(fileName);
    logger.info("Loaded properties file!");
  }

  public PropertiesChecked getRefreshedPropertiesFile() throws IOException {
    String fileName = ServerConfig.getFolders().getConfigFolder() + "application.properties";
    prop.load(fileName);
    return prop;
  }

  private Context createContext() throws NamingException, RemoteException {
    int serverport = (int) prop.getLongProperty("NSPort", true);

    try {
      logger.debug("Attempting to create RMI Registry on port {} ...", serverport);
      // The registry is created inside this JVM on NSPort. A second server on the same port fails
      // here with ExportException, which is passed on.
      Registry rmiRegistry = LocateRegistry.createRegistry(serverport);
      String msg = rmiRegistry != null ? "Created RMI registry!" : "Failed to create RMI registry: null";
      logger.debug(msg);
    } catch (ExportException ee) {
      logger.error("Encountered ExportException while attempting to create RMI registry!", ee);
      throw ee;
    } catch (RemoteException ex) {
      logger.error("Encountered RemoteException while attempting to create RMI registry!", ex);
      throw ex;
    }

    Hashtable<String, String> env = new Hashtable<>();
    // The JNDI context always points at the local registry created just above, whatever NSHost is.
    env.put("java.naming.provider.url", "rmi://localhost:" + serverport);
    env.put("java.naming.factory.initial", "com.sun.jndi.rmi.registry.RegistryContextFactory");
    logger.debug("Attempting to create RMI InitialContext ...");
    InitialContext initialContext = new InitialContext(env);
    logger.debug("Created RMI InitialContext!");

    return initialContext;
  }

  /**
   * This method reads the SNMP license.
   */
  public void readSnmpLicense() {
    // A server without the SNMP module stops an agent that is already running only once a
    // datasource exists. Otherwise the UI label stays as it was.
    snmpAgentEnabled = ServerConfig.isModuleEnabled(ABSModules.SNMP);
    if (!snmpAgentEnabled) {
      // If server is started, but database is not created yet,
      // then the GUI label indicating that SNMP is used remains unchanged
      if (ServerConfig.isDataSourceCreated()) {
        stopSnmpAgent(snmpAgentTimer);
        ExceptionHandlerServer.addToLogOnly("SNMP Agent will be stopped!");
      }
    } else {
      globalModules.add(ABSModules.SNMP.name());
    }
  }

  private void readUserGroupDialogAccess() {
    userGroupDialogAccessModuleEnabled = ServerConfig.isModuleEnabled(ABSModules.USERGROUPDIALOGACCESS);
  }

  /**
   * This method reads the LDAP license.
   */
  private void readLDAPLicense() {
    ldapModule = ServerConfig.isModuleEnabled(ABSModules.LDAP);
  }

  /**
   * Retrieves the value of userGroupDialogAccess from the license
   *
   * @return true if module userGroupDialogAccess is enabled
   */
  public boolean isUserGroupDialogAccessModuleEnabled() {
    return userGroupDialogAccessModuleEnabled;
  }

  /**
   * This is the main function for initialization of the application server and
   * its GUI. It runs the key check, reads the properties file, creates the RMI
   * context and executes the startServer() method.
   */
  public void mainFunction() {
    try {
      doKeyCheck();
      this.prop = new PropertiesChecked(ServerConfig.getSplashScreen());
      loadPropertiesFile();
      this.context = createContext();
      logger.debug("RMI Context was created");

      // The single-instance monitor runs only with a display and not when hosted.
      if (ServerConfig.isDisplay() && !ServerConfig.isAbsHosted()) {
        UniqueInstanceMonitor.monitor(null, this.prop.getProperty("PortUniqueServer", true), ServerConfig.getSplashScreen());
      }
      btrieveDataPath = this.prop.getProperty("BtrieveDataPath", true);
      ABSSystemUtils.setDefaultDumpFileDirectory(this.prop.getProperty("DefaultDumpFileDirectory", false));
      if (ServerConfig.isStartedWithGUI()) {
        frameServer = new FrameServer(this, null);
        frameServer.setUserNamePassword(this.prop.getProperty("DBUser", true), dbPassword);
      }
      setServerUI(frameServer);
      ExceptionHandlerServer.setMainFrameServer(frameServer);
      // Bind the object and its name in a particular context -- the registry.
      if (!ServerConfig.isAbsHosted()) {
        logger.debug("Before rebinding of RMI context for ServerGUI");
        this.context.rebind("BridgeServerManager", this);
        logger.debug("After rebinding of RMI context for ServerGUI");
      }

      startServer();
      logger.debug("Method startServer() was completed");

      readSnmpLicense();

      // The global modules are collected by readSnmpLicense and startServer and can be written
      // only with a database. Without one, LDAP and user-group access stay false.
      if (ServerConfig.isDataSourceCreated()) {
        Main.getBean(ApplicationAccessMgr.class).refreshGlobalModules(this.globalModules);
        readLDAPLicense();
        readUserGroupDialogAccess();
      }

      if (ServerConfig.isStartedWithGUI() && frameServer != null) {
        frameServer.setVisible(true);
      }
      if (ServerConfig.isDisplay()) {
        ServerConfig.getSplashScreen().setVisible(false);
      }
      // The dummy server session is started on the Swing event thread, so UI callbacks there run
      // with a session. It is skipped when the session manager is not yet set.
      SwingUtilities.invokeLater(() -> {
        try {
          ServerSessionMgr.startSession(serverSessionMgr.createDummySession(null));
        } catch (NullPointerException e) {
          // do nothing
        }
      });

      logger.debug("Method mainFunction() in ServerMgr is completed!");
    } catch (UnsatisfiedLinkError ul) {
      ExceptionHandler.handleWithLogOnly(ul, ul.getMessage());
      showErrorMessageAndExit("Could not correctly load needed dependencies.\nPlease check log for more details!");
    } catch (MissingResourceException mre) {
      ExceptionHandlerServer.addToLogOnly("Error initializing server: Resources.jar not found or invalid", 3);
      System.exit(0);
    } catch (Exception ex) {
      ExceptionHandlerServer.handleWithLogOnly(ex, "");
      if (ServerConfig.isDisplay()) {
        try {
          ExceptionHandlerServer.handleWithDialog(ex, this.res.getString("msgFailStart"));
        } catch (Exception e) {
          // The dialog could not be shown
        }
      }
      // Any other startup error ends the process after logging, and after a dialog when one can be
      // shown.
      System.exit(0);
    } finally {
      if (ServerConfig.getSplashScreen() != null) {
        ServerConfig.getSplashScreen().setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
      }
    }
  }

  /**
   * This method initialises the license and returns its encrypted content to be
   * then created a checksum.
   * 
   * @return encrypted license file
   */
  public byte[] loadLicenseAndGetContent() {
    byte[] encodedLicenseBytes = null;
    String compressedLicense = null;
    String license = null;
    try {
      logger.info("loadLicenseAndGetContent started");
      String ver = retrieveAbssoluteVersion();
      dialogsFileName = LicenseUtils.getLicenseOrDialogsFileName(ExceptionHandlerBase.getErrorLog(), ver, false, ServerConfig.getFolders(),
          databaseSettingsCache.getCompanyShortName(), prop.getProperty("EnvironmentStage"));
      // The dialogs file is always read from disk, even with the online license mechanism. The
      // checksum step needs its path as well.
      dialogs = LicenseUtils.decodeLicense(null, null, LicenseUtils.getBytesFromFile(dialogsFileName), ExceptionHandlerBase.getErrorLog());

      String licenseFileName = null;
      LicInfo parsedLicenseInfo = null;
      long licenseInfoID = -1, sequenceNumber = -1;

      if (ServerConfig.isFileLicenseMechanism()) {
        logger.info("File license mechanism detected! Will search for a license file on the disk.");
        licenseFileName = LicenseUtils.getLicenseOrDialogsFileName(ExceptionHandlerBase.getErrorLog(), ver, true, ServerConfig.getFolders(),
            databaseSettingsCache.getCompanyShortName(), prop.getProperty("EnvironmentStage"));
        license = LicenseUtils.decodeLicense(licenseFileName, null, null, ExceptionHandlerBase.getErrorLog());
        logger.info("Reading license from file {} ...", licenseFileName);
      } else {
        logger.info("Online license mechanism detected!");
        LicenseInfo licenseInfo = Main.getBean(ApplicationAccessMgr.class).getLatestLicense();

        if (licenseInfo != null) {
          logger.info("Found a license in the database!");
          licenseInfoID = licenseInfo.getID();
          licenseFileName = licenseInfo.getLicenseFilename();
          license = LicenseUtils.decodeLicense(licenseFileName, licenseInfo.getCompressedLicense(), null, ExceptionHandlerBase.getErrorLog());
          logger.info("Reading license {} from database ...", licenseFileName);
          sequenceNumber = (Main.getBean(ApplicationAccessMgr.class).storeLicenseInfoEventIfNeeded(licenseInfo));
          // A stored sequence of 0 is raised to 1, so database licenses never share the
          // file-license key (-1, -1) and always start at 1.
          if (sequenceNumber == 0) {
            sequenceNumber = 1;
          }
        } else {
          logger.info("No license found in database! Will search for a license file on the disk.");
          licenseFileName = LicenseUtils.getLicenseOrDialogsFileName(ExceptionHandlerBase.getErrorLog(), ver, true, ServerConfig.getFolders(),
              databaseSettingsCache.getCompanyShortName(), databaseSettingsCache.getEnvironmentStage());

          if (licenseFileName != null) {
            // .ini files hold text and are decoded and stored in the database. Other files are
            // treated as binary, and their bytes are returned for the checksum.
            if (licenseFileName.endsWith(".ini")) {
              compressedLicense = Files.readString(Path.of(licenseFileName));
            } else {
              encodedLicenseBytes = LicenseUtils.getBytesFromFile(licenseFileName);
            }
            license = LicenseUtils.decodeLicense(licenseFileName, compressedLicense, encodedLicenseBytes, ExceptionHandlerBase.getErrorLog());
            StringBuilder licenseToRemake = new StringBuilder();
            parsedLicenseInfo = LicenseUtils.parseLicenseData(licenseFileName, license, dialogs, getDatabaseSettingsCode(),
                onlineLicenseGlobalSetting, licenseToRemake);

            validateEnvironment(parsedLicenseInfo);
            // Only the bare file name is kept from here on. checkLicenseEnvironment matches the
            // whole string against an anchored pattern, so a full path would never match and the
            // name checks would be skipped.
            licenseFileName = Paths.get(licenseFileName).getFileName().toString();
            if (licenseFileName.endsWith(".ini")) {
              logger.info("Storing license {} from file to database ...", licenseFileName);
              licenseInfoID = (Main.getBean(ApplicationAccessMgr.class).storeFileLicenseIntoDatabase(compressedLicense, licenseFileName, ""));
            } else {
              logger.info("Old file license detected! Will not be stored into database due to its incompatibility with OLFC!");
            }
            // A license found on disk on the online path counts as the first event, sequence 1.
            // Its ID is -1 when the file is not an .ini and so is not stored.
            sequenceNumber = 1;
          }
        }
      }

      validateEnvAndCheckLicense(licenseFileName, license, parsedLicenseInfo, licenseInfoID, sequenceNumber);

      ServerConfig.setLicenseContent(license);
      ServerConfig.updateSplashScreen();

      if (ServerConfig.isStartedWithGUI()) {
        frameServer.setEnterpriseMode(ServerConfig.isEnterpriseModuleEnabled());
      }
      logger.info("loadLicenseAndGetContent completed");
    } catch (Exception ex) {
      logger.error("An exception has occurred while trying to retrieve the license: ", ex);
      if (ServerConfig.isDisplay()) {
        try {
          ExceptionHandlerServer.handleWithDialog(ex, this.res.getString("msgFailStart"));
        } catch (Exception e) {
          // The dialog could not be shown
        }
      }
      // A license that fails to load ends the JVM here, so callers never see an exception from
      // this method.
      System.exit(0);
    }

    parseFullLicense();

    if (encodedLicenseBytes != null) {
      return encodedLicenseBytes;
    } else {
      // Binary file content is preferred for the checksum, and otherwise the decoded text. The
      // result is null only when no license was found, and then the hash check is skipped.
      return (license != null ? license.getBytes() : null);
    }
  }

  private void parseFullLicense() {
    // Only sessions without a license event get pinned to the latest key. Sessions that already
    // hold an event keep their older license, so a reload never moves users who are already
    // connected.
    this.serverSessionMgr.getAllSessions().stream().forEach((session) -> {
      if (session.getDtoLicenseInfoEvent() == null) {
        session.setDtoLicenseInfoEvent(getLatestLicInfoKey());
      }
    });
  }

  private void validateEnvAndCheckLicense(String licenseFileName, String license, LicInfo parsedLicenseInfo, long licenseInfoID,
      long sequenceNumber) throws Exception {
    LicInfo currentLicInfo = (parsedLicenseInfo != null) ? parsedLicenseInfo
        : LicenseUtils.parseLicenseData(licenseFileName, license, dialogs, getDatabaseSettingsCode(), isOnlineLicenseGlobalSetting());

    // The environment is validated and the hardware key saved only when a database exists. Without
    // one, only the file-name checks below run.
    if (ServerConfig.isDataSourceCreated()) {
      validateEnvironment(currentLicInfo);
      Main.getBean(ApplicationAccessMgr.class).updateCurrentApplicationServerHardwareKey(this.serverkey);
    }

    // The key pairs the database license ID with a sequence number. File licenses use -1/-1, so
    // every file reload with the same values replaces that one entry instead of adding a new one.
    licInfo.put(new DTOLicenseInfoEvent(licenseInfoID, sequenceNumber), currentLicInfo);
    checkLicenseEnvironment(licenseFileName, getLatestLicInfo());
  }

  private void checkIfSameLicenseLoadedAsOnPreviousStart(byte[] binaryLicenseContent) {
    logger.info("checkIfSameLicenseLoadedAsOnPreviousStart started");
    try {
      // With no content or no dialogs file there is nothing to hash. sameLicenseAndDialogsAsBefore
      // then stays false and startServer runs the synchronizations.
      if (binaryLicenseContent == null || dialogsFileName == null) {
        return;
      }

      byte[] currentLicenseHashByte = MessageDigest.getInstance("SHA1").digest(binaryLicenseContent);
      byte[] currentDialogByte = Files.readAllBytes(Paths.get(dialogsFileName));
      byte[] currentDialogsHashByte = MessageDigest.getInstance("SHA1").digest(currentDialogByte);
      // The signum is 1, so the digest is read as a positive number. toString(16) drops leading
      // zeros, so the hex text can be shorter than 40 characters. The stored value is produced the
      // same way, so the comparison still holds.
      String currentLicenseHash = new BigInteger(1, currentLicenseHashByte).toString(16);
      String currenDialogsHash = new BigInteger(1, currentDialogsHashByte).toString(16);
      // The stored form is "<licenseHash>-<dialogsHash>". A change in either file changes the
      // whole value and makes startServer synchronize languages and dialog descriptions again.
      String currentLicenseAndDialogsHash = currentLicenseHash.concat("-").concat(currenDialogsHash);
      String previousLicenseAndDialogsHashProp = "PreviousLicenseDialogsHash";
      String filePath = ServerConfig.getFolders().getConfigFolder() + "application.properties";

      String previousLicenseAndDialogsHash = prop.getProperty(previousLicenseAndDialogsHashProp, "");

      this.sameLicenseAndDialogsAsBefore = previousLicenseAndDialogsHash.equals(currentLicenseAndDialogsHash);
      if (!this.sameLicenseAndDialogsAsBefore) {
        // The new hash goes to application.properties on disk only. prop in memory still holds the
        // old value until the next load, which startServer and ThreadConnect both do again on
        // restart.
        ABSFileUtils.updateOrInsertProperty(filePath, previousLicenseAndDialogsHashProp, currentLicenseAndDialogsHash);
      } else {
        logger.info("License dialogs will not be synchronized anymore because the same license and dialogs files were found from the previous server startup (PreviousLicenseDialogsHash)!");
      }
    } catch (Exception ex) {
      ExceptionHandlerServer.handleWithLogOnly(ex, "");
    }
    logger.info("checkIfSameLicenseLoadedAsOnPreviousStart completed");
  }

  private String retrieveAbssoluteVersion() throws JarNotFoundException {
    String ver = null;
    if (ServerConfig.getManualAbsVersion() != null) {
      ver = ServerConfig.getManualAbsVersion().getFullAbsVersion();
    } else {
      ver = retrieveServerVersion();
    }
    return ver;
  }

  private void validateEnvironment(LicInfo parsedLicenseInfo) throws InvalidEnvironmentStageException {
    // When ENVIRONMENTCHECK is off, no stage comparison is made at all.
    if (!environmentCheckGlobalSetting) {
      return;
    }
    try {
      checkEnvironment(parsedLicenseInfo);
    } catch (InvalidEnvironmentStageException iese) {
      showMessageEnvironment(iese.getMessage());
      throw iese;
    }
  }

  /**
   * Checks that the environment stage, environment name, version sequence and
   * customer code in the license file name match the license content.
   *
   * @param licenseFilename
   *          The name of the license file.
   * @param licInfo
   *          The license info read from the license file.
   * @throws EnvironmentException
   *           Throws an error relative to environment.
   */
  public void checkLicenseEnvironment(String licenseFilename, LicInfo licInfo) throws EnvironmentException {
    if (licenseFilename == null) {
      return;
    }
    // The pattern is License_<Production|Test>_<environment name>_<three word characters>_<12
    // digits>.ini. For example, in "License_Test_qa1_ABC_000000000001.ini" the groups are Test,
    // qa1, ABC and 000000000001. The lazy second group lets the environment name contain
    // underscores. Any name that does not match skips all of these checks.
    Pattern licenseFilenamePattern = Pattern.compile("^License_(Production|Test)_(.+?)_(\\w{3})_(\\d{12})\\.ini$");
    Matcher matcher = licenseFilenamePattern.matcher(licenseFilename);

    if (matcher.matches()) {
      // The stage and name are compared only when the ENVIRONMENTCHECK global setting is on. The
      // version sequence and customer code below are always compared for a matching file name.
      if (environmentCheckGlobalSetting) {
        String environmentStage = matcher.group(1);
        if (licInfo.getEnvironmentStage() == null || !environmentStage.equalsIgnoreCase(licInfo.getEnvironmentStage())) {
          showMessageEnvironment(this.res.getString("msgEnvironmentStage_does_not_match") + " " + environmentStage.toLowerCase() + " / "
              + (licInfo.getEnvironmentStage() != null ? licInfo.getEnvironmentStage().toLowerCase() : null));
          throw new EnvironmentException(this.res.getString("msgEnvironmentStage_does_not_match") + " " + environmentStage.toLowerCase()
              + " / " + (licInfo.getEnvironmentStage() != null ? licInfo.getEnvironmentStage().toLowerCase() : null));
        }

        String environmentName = matcher.group(2);
        if (licInfo.getEnvironmentName() == null || !environmentName.equalsIgnoreCase(licInfo.getEnvironmentName())) {
          showMessageEnvironment(this.res.getString("msgEnvironmentName_does_not_match") + " " + environmentName.toLowerCase() + " / "
              + (licInfo.getEnvironmentName() != null ? licInfo.getEnvironmentName().toLowerCase() : null));
          throw new EnvironmentException(this.res.getString("msgEnvironmentName_does_not_match") + " " + environmentName.toLowerCase() + " / "
              + (licInfo.getEnvironmentName() != null ? licInfo.getEnvironmentName().toLowerCase() : null));
        }
      }

      // Group 4 is the 12-digit version sequence and group 3 is the customer code. The checks run
      // in that order, so a file that is wrong in both reports the version first.
      String licenseVersionSequence = matcher.group(4);
      if (licInfo.getVersion() == null || !licenseVersionSequence.equalsIgnoreCase(licInfo.getVersion())) {
        showMessageEnvironment(this.res.getString("msgLicenseVersionSequence_does_not_match") + " " + licenseVersionSequence.toLowerCase()
            + " / " + (licInfo.getVersion() != null ? licInfo.getVersion().toLowerCase() : null));
        throw new EnvironmentException(this.res.getString("msgLicenseVersionSequence_does_not_match") + " "
            + licenseVersionSequence.toLowerCase() + " / " + (licInfo.getVersion() != null ? licInfo.getVersion().toLowerCase() : null));
      }
      String customerCode = matcher.group(3);
      if (licInfo.getDatabaseCode() == null || !customerCode.equalsIgnoreCase(licInfo.getDatabaseCode())) {
        showMessageEnvironment(this.res.getString("msgCustomerCode_does_not_match") + " " + customerCode.toLowerCase() + " / "
            + (licInfo.getDatabaseCode() != null ? licInfo.getDatabaseCode().toLowerCase() : null));
        throw new EnvironmentException(this.res.getString("msgCustomerCode_does_not_match") + "  " + customerCode.toLowerCase() + " / "
            + (licInfo.getDatabaseCode() != null ? licInfo.getDatabaseCode().toLowerCase() : null));
      }
    }
  }

  /**
   * This method is responsible to open (with configuration details from the
   * properties file) the database. It passes further through the passed
   * parameters.
   *
   * @param dbServerName
   *          is the DB server name
   * @param dbPortNumber
   *          is the DB port number
   * @param dbSID
   *          is the DB instance ID
   * @param dbThinUrl
   *          database URL which is used for making connection
   */
  public void initDB(String dbServerName, int dbPortNumber, String dbSID, String dbThinUrl) throws ServerArchipelException {

    // An empty thin URL means the connect string is built from host, port and SID. Otherwise the
    // part after '@' is kept for display, and the whole URL if there is no '@'.
    boolean dbURLProvided = !"".equalsIgnoreCase(dbThinUrl);
    try {
      if (dbURLProvided) {
        dbConnectionURL = dbThinUrl.substring(dbThinUrl.indexOf('@') + 1);
      } else {
        dbConnectionURL = "(DESCRIPTION=(ADDRESS=(PROTOCOL=TCP)(HOST=" + dbServerName + ")(PORT=" + dbPortNumber + "))" + "(CONNECT_DATA="
            + "(SID=" + dbSID + ")))";
      }

      // The injected password is put into the shared properties here because
      // setUpTransactionManagers reads it from there. From then on it is also part of prop.
      this.prop.setProperty("DBPassword", dbPassword);

      OracleUCPTransactionManager.setUpTransactionManagers(this.getClass().getSimpleName(), this.prop);
      logger.info("Use " + Main.getBean(TransactionHelper.class).getTransMgrInstance().getClass().getName() + "...   ");

      if (dbURLProvided) {
        TransactionManager tmgr = Main.getBean(TransactionHelper.class).getTransMgrInstance();
        if (tmgr instanceof OracleUCPTransactionManager) {
          // With a thin URL, no SID was configured, so the database name is taken from the pool
          // instead.
          this.dbSID = ((OracleUCPTransactionManager) tmgr).getDBName();
        }
      }
    } catch (SingletonException e) {
      // Already initialised, no problem
    } catch (SQLException err) {
      if (Main.getBean(TransactionHelper.class).getTransMgrInstance() != null) {
        try {
          Main.getBean(TransactionHelper.class).getTransMgrInstance().closeAllConnections();
        } catch (Exception e) {
          ExceptionHandlerServer.addToLog(e.getMessage());
        }
      }
      throw new ServerArchipelException("No database available!", err.getMessage());
    } catch (Exception ex) {
      // Errors other than SQL errors are only handled here and not rethrown, so the caller still
      // treats the datasource as created.
      ExceptionHandlerServer.handle(ex, this.res.getString("msgFailDatabase"));
    }
  }

  /** Not implemented anything. */
  public void unreferenced() {
  }

  /**
   * Set the GUI of the application server. The serverUI property is wrapped in a
   * ProxyServerUI. If a GUI was already set, the new one is filled with the
   * current server information.
   *
   * @param serverUI
   *          the new GUI
   */
  public void setServerUI(IServerUI serverUI) {
    // This is true when a UI was already set, that is on a replacement. Only then is the new UI
    // filled with the current counters and title.
    boolean firstTime = (this.serverUI != null);

    this.serverUI = new ProxyServerUI(serverUI);
    ExceptionHandlerServer.setMainFrameServer(this.serverUI);

    if (firstTime) {
      this.serverUI.setMaxConnectionsSingle(getMaxConnectionsSingle());
      this.serverUI.setMaxConnectionsFull(getMaxConnectionsFull());

      long singles = 0;
      long fulls = 0;
      String sVersion = null;
      if (isAppServerStarted()) {
        singles = serverSessionMgr.getConnectionsSingleCount();
        fulls = serverSessionMgr.getConnectionsFullCount();
        sVersion = serverVersionCheckMgr.getServerVersion();
      }
      this.serverUI.setConnectionsSingleOpened(singles);
      this.serverUI.setConnectionsFullOpened(fulls);
      this.serverUI.setServerVersion(sVersion);

      String hostName = null;
      try {
        hostName = InetAddress.getLocalHost().getHostName();
      } catch (UnknownHostException uhe) {
        // When the local host name cannot be resolved, the configured NSHost is used, or
        // "localhost" when it is also missing.
        hostName = prop.getProperty("NSHost", "localhost");
      }

      boolean hasThinURL = !"".equals(this.prop.getProperty("DBThinURL", ""));
      String s = this.res.getString("msgServerConnected") + " " + (hasThinURL ? this.prop.getProperty("DBThinURL", "")
          : this.prop.getProperty("DBServerName", true) + ":" + this.prop.getProperty("DBSID", true) + ":"
              + this.prop.getProperty("DBUser", true));
      this.serverUI.addMessage(s);

      s = this.res.getString("msgGUIconnected") + " " + hostName + ":" + this.prop.getLongProperty("NSPort", true);
      this.serverUI.addMessage(s);

      this.serverUI.setTitle(appServerConfig.getHostNameUpperCase(), appServerConfig.getPortNumber(), dbSID, dbUser,
          appServerConfig.getServerRestPortNumber());

    }

    try {
      serverSessionMgr.showSessionsToUI();
    } catch (NullPointerException e) {
      // do nothing
    }
  }

  @Override
  public int getServerState() {
    return serverState;
  }

  public void setServerState(int serverState) {
    this.serverState = serverState;
    // The UI must be set before any state change. setServerUI is called in mainFunction before the
    // first startServer for this reason.
    this.serverUI.showState(serverState);
  }

  /**
   * Stores the licensed single and full connections if the license is
   * cumulative.
   *
   * @throws Exception
   *           Exception that could occur during storing the licenses
   */
  public void storePeakUsersLicenses() throws Exception {

    logger.info("storePeakUsersLicenses started");
    if (ServerConfig.isLicenseCummulative()) {
      userLicenseManager.storeLicenses(getMaxConnectionsSingle(), getMaxConnectionsFull());
    }
    logger.info("storePeakUsersLicenses completed");
  }

  /** Stores some information in the log file. */
  private void writeInfoInLogFile() throws Exception {
    logger.info("ServerMgr writing in log file started");
    ExceptionHandlerServer.addToLog("", 1);
    boolean hasThinURL = !"".equals(this.prop.getProperty("DBThinURL", ""));
    String connectedToString = this.res.getString("msgServerConnected") + " " + (hasThinURL ? this.prop.getProperty("DBThinURL", "")
        : this.prop.getProperty("DBServerName", true) + ":" + this.prop.getProperty("DBSID", true) + ":"
            + this.prop.getProperty("DBUser", true));
    if (serverUI != null) {
      serverUI.addMessage(connectedToString);
    }

    ExceptionHandlerServer.addToLogOnly(ABSDateUtils.getDateTime() + " " + connectedToString, 1);

    String started = this.res.getString("msgServerStarted");
    ExceptionHandlerServer.addToLog(started, 1);

    // Get the number of free and maximum memory
    Runtime rt = Runtime.getRuntime();
    String sep = System.getProperty("path.separator");

    if (sep == null) {
      sep = ";";
    }
    List<String> allClassPath = new ArrayList<>();
    boolean isStartedFromStructure = ServerConfig.getManualAbsVersion() == null;
    String jarLocation = isStartedFromStructure ? ABSFolders.getInstance().getInstallDir()
        : ABSFolders.getInstance().getInstallDir().replace("server-impl", "dist");

    // The bundled library list is read from the fat jar's BOOT-INF/lib entries. A manual version
    // outside a RELEASE build instead logs the JVM class path.
    if (isStartedFromStructure || isOfficialReleaseVersion()) {
      try (JarFile serverImplLibrary = new JarFile(jarLocation + VersionEnum.SERVER_IMPL.getLibraryName())) {
        allClassPath = StreamSupport
            .stream(Spliterators.spliteratorUnknownSize(serverImplLibrary.entries().asIterator(), Spliterator.ORDERED), false)
            .filter(jarEntry -> jarEntry.getName().contains("BOOT-INF/lib/") && !jarEntry.isDirectory()).map(ZipEntry::getName).toList();
      }

      ExceptionHandlerServer.addToLogOnly(ABSStringUtils.rightPad(this.res.getString("msgServerVers"), 30, ' ') + serverVersionCheckMgr.getServerVersion(), 5);
      ExceptionHandlerServer.addToLogOnly(ABSStringUtils.rightPad(this.res.getString("msgResourceVersion"), 30, ' ') + serverVersionCheckMgr.getResourcesVersion());
      ExceptionHandlerServer.addToLogOnly(ABSStringUtils.rightPad(this.res.getString("msgServerType"), 30, ' ') + "ORACLE", 5);
      ExceptionHandlerServer.addToLogOnly(ABSStringUtils.rightPad(this.res.getString("msgOSVers"), 30, ' ') + System.getProperty("os.name") + " "
          + System.getProperty("os.version"), 5);
      ExceptionHandlerServer.addToLogOnly(ABSStringUtils.rightPad(this.res.getString("msgJavaVers"), 30, ' ') + System.getProperty("java.vendor") + " "
          + System.getProperty("java.version"), 5);
      ExceptionHandlerServer.addToLogOnly(ABSStringUtils.rightPad(this.res.getString("msgOracleVers"), 30, ' ') + Main
          .getBean(TransactionHelper.class).getTransMgrInstance().getDriverInfo(), 5);
      ExceptionHandlerServer.addToLogOnly(ABSStringUtils.rightPad(this.res.getString("msgAvailMem"), 30, ' ') + rt.freeMemory(), 5);
      ExceptionHandlerServer.addToLogOnly(ABSStringUtils.rightPad(this.res.getString("msgMaxMem"), 30, ' ') + rt.maxMemory() + " = " + (rt.maxMemory() / (1024 * 1024)) + "MB", 5);
      ExceptionHandlerServer.addToLogOnly(ABSStringUtils.rightPad(this.res.getString("msgUserDir"), 30, ' ') + System.getProperty("user.dir"), 5);
    }
    if (allClassPath != null && !allClassPath.isEmpty()) {
      Iterator<String> it = allClassPath.iterator();
      StringBuilder classPathBuilder = new StringBuilder("Classpath:").append(System.lineSeparator());
      while (it.hasNext()) {
        String jarName = it.next();
        if (jarName != null && jarName.trim().length() != 0) {
          classPathBuilder.append(ABSStringUtils.rightPad(" ", 30, ' ')).append(jarName).append(System.lineSeparator());
        }
      }
      ExceptionHandlerServer.addToLogOnly(classPathBuilder.toString(), 2);
    } else {
      ExceptionHandlerServer.addToLogOnly(ABSStringUtils.rightPad("Classpath", 30, ' ') + System.getProperty("java.class.path"), 5);
    }

    Calendar expireCal = ABSCalendar.getInstance();
    expireCal.setTime(getLatestLicInfo().getExpireDate());
    ExceptionHandlerServer.addToLogOnly(ABSStringUtils.rightPad(this.res.getString("msgLicExpire"), 30, ' ') + ABSDateUtils.getDateTime(expireCal), 5);
    ExceptionHandlerServer.addToLogOnly(ABSStringUtils.rightPad(this.res.getString("msgSingleConn"), 30, ' ') + getMaxConnectionsSingle(), 5);
    ExceptionHandlerServer.addToLogOnly(ABSStringUtils.rightPad(this.res.getString("msgFullConn"), 30, ' ') + getMaxConnectionsFull(), 5);
    ExceptionHandlerServer.addToLogOnly(this.res.getString("msgPropSettings") + ":", 5);
    ExceptionHandlerServer.addToLogOnly(ABSStringUtils.getPropertiesToString(this.prop, 30), 5);
    ExceptionHandlerServer.addToLogOnly(this.res.getString("msgEndProp"), 5);
    ExceptionHandlerServer.addToLogOnly(this.res.getString("msgStartProp") + ":" + ServerConfig.getParameters(), 5);
    // Print the Locale and the Timezone in the log
    ExceptionHandlerServer
        .addToLogOnly(ABSStringUtils
            .rightPad(this.res.getString("msgLocale") + " "
                + (localeLoadedFromOS ? this.res.getString("msgLoaded_from_OS") : this.res.getString("msgLoaded_from_DB")), 30, ' ')
            + Locale.getDefault(), 5);
    ExceptionHandlerServer.addToLogOnly(
        ABSStringUtils.rightPad(this.res.getString("msgTimezone") + " "
            + (timezoneLoadedFromOS ? this.res.getString("msgLoaded_from_OS") : this.res.getString("msgLoaded_from_DB")), 30, ' ')
            + TimeZone.getDefault().getID(),
        5);
    ExceptionHandlerServer.addToLogOnly(this.res.getString("DatabaseLoggingIs") + " "
        + (ServerConfig.isDatabaseLogging() ? this.res.getString("enabled") : this.res.getString("disabled")),
        5);
    ExceptionHandlerServer.addToLogOnly(" ", 5);

    // Below 129 MB of maximum heap, a banner is written to the log. For example, -Xmx128m gives
    // 128 and triggers it.
    if (!ExceptionHandlerBase.isDebugWorkingMode() && rt.maxMemory() / (1024 * 1024) <= 128) {
      ExceptionHandlerServer.addToLog(ATTENTION_MESSAGE, 2);
      ExceptionHandlerServer.addToLog(ATTENTION_MESSAGE, 2);
      ExceptionHandlerServer.addToLog(ATTENTION_MESSAGE, 2);
      ExceptionHandlerServer.addToLog(ATTENTION_MESSAGE, 2);
      ExceptionHandlerServer.addToLog(" ", 2);
      ExceptionHandlerServer.addToLog("MAX MEMORY IS ONLY " + rt.maxMemory() / (1024 * 1024) + "MB!", 2);
      ExceptionHandlerServer.addToLog(" ", 2);
      ExceptionHandlerServer.addToLog(ATTENTION_MESSAGE, 2);
      ExceptionHandlerServer.addToLog(ATTENTION_MESSAGE, 2);
      ExceptionHandlerServer.addToLog(ATTENTION_MESSAGE, 2);
      ExceptionHandlerServer.addToLog(ATTENTION_MESSAGE, 2);
    }

    logger.info("ServerMgr writing in log file completed");
  }

  /**
   * Calls dbTool to compile invalid objects.
   *
   * @throws ServerArchipelException
   */
  @Override
  public void compileObjects() throws ServerArchipelException {
    try {
      int errCode = dbTool.compileInvalidObjectsWrapper();
      if (errCode != 0) {
        throw new ServerArchipelException(this.res.getString("msgPlObjCompileError"),
            this.res.getString("msgErrCode") + " " + errCode + ".");
      }
    } catch (ServerArchipelException ex) {
      ExceptionHandlerServer.handle(ex, true);
    }
  }

  /**
   * Reads the available databases (SIDs) from the database itself.
   *
   * @return the database names
   */
  @Override
  public List<String> getDatabaseNames() throws ServerArchipelException {
    return this.dbTool.initDatabases();
  }

  /**
   * Check database connection for username/password
   *
   * @param database
   *          Database on which the login should be executed.
   * @param username
   *          Database username.
   * @param passw
   *          Database password.
   * @param connectAsSysDba
   *          Parameter indicates if the connection should be made as SYSDBA.
   * @return true if the connection succeeded
   */
  @Override
  public boolean connectToDatabase(String database, String username, String passw, boolean connectAsSysDba) throws ServerArchipelException {
    return this.dbTool.connectToDatabase(database, username, passw, connectAsSysDba);
  }

  /**
   * Reads the available database users from the database itself.
   *
   * @param databaseName
   *          Database SID name.
   * @param connectAsSysDba
   *          True if the connections to be made to DBA, false if to normal user.
   * @param dbaUserName
   *          The DBA user.
   * @return the database users
   */
  @Override
  public List<String> getDatabaseUsers(String databaseName, boolean connectAsSysDba, String dbaUserName) throws ServerArchipelException {
    return this.dbTool.getDatabaseUsers(databaseName, connectAsSysDba, dbaUserName);
  }

  /**
   * Retrieves the backup directory path.
   *
   * @param databaseName
   *          The selected database.
   * @param directoryName
   *          The name of the backup directory.
   * @return The backup directory path.
   */
  @Override
  public String retrieveBackupLocation(String databaseName, String directoryName) throws ServerArchipelException {
    return this.dbTool.retrieveBackupLocation(databaseName, directoryName);
  }

  /**
   * Updates the backup location.
   *
   * @param databaseName
   *          The selected database
   * @param directoryName
   *          The name of the backup directory
   * @param directoryPath
   *          The path of the backup
   */
  @Override
  public void updateBackupLocation(String databaseName, String directoryName, String directoryPath) throws ServerArchipelException {
    this.dbTool.updateBackupLocation(databaseName, directoryName, directoryPath);
  }

  /**
   * Checks if the user has permission to make backup (export/import).
   *
   * @param databaseName
   *          The SID name of the database
   * @param userName
   *          The user whose permission is checked
   * @param directoryName
   *          The name of the backup directory
   * @param checkPrivOption
   *          The privilege to check
   * @return true if the permission has been given; false also on errors
   */
  @Override
  public boolean retrieveBackupPermission(String databaseName, String userName, String directoryName, int checkPrivOption)
      throws ServerArchipelException {
    boolean b = false;
    try {
      b = this.dbTool.retrieveBackupPermission(databaseName, userName, directoryName, checkPrivOption);
    } catch (Exception e) {
      ExceptionHandlerServer.handleWithLogOnly(e, "");
      b = false;
    }
    return b;
  }

  /**
   * Retrieve if there is a grant to write into specific backup directory.
   *
   * @param databaseName
   *          The SID name of the database
   * @param directoryName
   *          The name of the backup directory
   * @param forImport
   *          Indicates if the request is about import or export
   * @return true if has permission to write on specific location
   */
  @Override
  public boolean retreiveBeckupDirectoryAccessForNormalConnection(String databaseName, String directoryName, boolean forImport)
      throws ServerArchipelException {
    return this.dbTool.retreiveBeckupDirectoryAccessForNormalConnection(databaseName, directoryName, forImport);
  }

  /**
   * Retrieves all fileNames from backupLocation that contains fileExtension
   * string.
   *
   * @param databaseName
   *          The SID name of the database
   * @param directoryName
   *          The name of the backup directory
   * @param fileExtension
   *          String used as a regular expression to find specific fileNames. E.g.
   *          fileExtension="dmp" will find all files that ends with dmp extension.
   * @return List<String> with file names
   */
  @Override
  public List<String> retreiveBackupFileNamesFromBackupLocation(String databaseName, String directoryName, String fileExtension)
      throws ServerArchipelException {
    return this.dbTool.retreiveBackupFileNamesFromBackupLocation(databaseName, directoryName, fileExtension);
  }

  /**
   * Grant or revoke permission for a backup location.
   *
   * @param grant
   *          A flag that shows whether the permission should be granted or revoked
   * @param databaseName
   *          The SID of the database
   * @param userName
   *          The user that has to have the permission
   * @param directoryName
   *          The name of the backup directory
   */
  @Override
  public void grantOrRevokeBackupPermission(boolean grant, String databaseName, String userName, String directoryName)
      throws ServerArchipelException {
    this.dbTool.grantOrRevokeBackupPermission(grant, databaseName, userName, directoryName);
  }

  /**
   * Retrieves the database SCN number
   *
   * @param databaseName
   *          The selected database.
   * @return The database SCN.
   */
  @Override
  public String retrieveDatabaseSCN(String databaseName) throws ServerArchipelException {
    return this.dbTool.retrieveDatabaseSCN(databaseName);
  }

  @Override
  public String retrieveDBHost(String dbSID) throws ServerArchipelException {
    return this.dbTool.retrieveDBHost(dbSID);
  }

  @Override
  public String retrieveDBVersion(String dbSID) throws ServerArchipelException {
    return this.dbTool.retrieveDBVersion(dbSID);
  }

  @Override
  public void startDataPumpExport(String dbSID, String userName, String userPass, String selectedFileName,
      boolean dataPumpMakeConsistentExport) throws ServerArchipelException {
    this.dbTool.startDataPumpExport(dbSID, userName, userPass, selectedFileName, dataPumpMakeConsistentExport);
  }

  @Override
  public void startDataPumpImport(String dbSID, String userName, String userPass, String selectedFileName, String selectedFromUser)
      throws ServerArchipelException {
    this.dbTool.startDataPumpImport(dbSID, userName, userPass, selectedFileName, selectedFromUser);
  }

  /**
   * Creates a new user in the database.
   *
   * @param database
   *          Database SID name.
   * @param userName
   *          New Database username.
   * @param password
   *          The password of the new user.
   * @param aplicationUser
   *          Parameter indicates if the user is an application user.
   * @return the list returned by the DB tool
   */
  @Override
  public List<String> createUserInDatabase(String database, String userName, String password, boolean aplicationUser) throws Exception {
    return this.dbTool.createUserInDatabase(database, userName, password, aplicationUser);
  }
  /**
   * Creates a new sorting user in the database.
   *
   * @param database
   *          Database SID name.
   * @param owner
   *          The owner schema
   * @param userName
   *          New Database username.
   * @param password
   *          The password of the new user
   * @return the list returned by the DB tool
   */
  @Override
  public List<String> createSortingUserInDatabase(String database, String owner, String userName, String password) throws Exception {
    return this.dbTool.createSortingUserInDatabase(database, owner, userName, password);
  }

  /**
   * Drops a user from the database.
   *
   * @param database
   *          Database SID name.
   * @param username
   *          The User name that has to be dropped.
   * @param isCascade
   *          Parameter indicates if the drop should be cascade.
   * @return the list returned by the DB tool
   */
  @Override
  public List<String> dropUserFromDatabase(String database, String username, boolean isCascade) throws Exception {
    return this.dbTool.dropUserFromDatabase(database, username, isCascade, false);
  }
  /**
   * Drops a user from the database.
   *
   * @param database
   *          Database SID name.
   * @param username
   *          The User name that has to be dropped.
   * @param isCascade
   *          Parameter indicates if the drop should be cascade.
   * @param killSession
   *          Close all sessions for database user before dropping.
   * @return the list returned by the DB tool
   */
  @Override
  public List<String> dropUserFromDatabase(String database, String username, boolean isCascade, boolean killSession) throws Exception {
    return this.dbTool.dropUserFromDatabase(database, username, isCascade, killSession);
  }

  /**
   * Rebuild all indexes for the user.
   *
   * @param database
   *          Database on which the method should be executed.
   * @param username
   *          Database username for which the indexes should be rebuild.
   */
  @Override
  public void rebuildIndexes(String database, String username) throws ServerArchipelException {
    this.dbTool.rebuildIndexes(database, username);
  }

  /**
   * Analyse the users schema.
   *
   * @param database
   *          Database SID name.
   * @param username
   *          User name.
   */
  @Override
  public void analyseSchema(String database, String username) throws ServerArchipelException {
    this.dbTool.analyseSchema(database, username);
  }

  /**
   * Get the users database version.
   *
   * @param database
   *          Database SID name.
   * @param username
   *          User name.
   * @return the database version as a String.
   */
  @Override
  public String getUserDatabaseVersion(String database, String username) throws Exception {
    return this.dbTool.getUserDatabaseVersion(database, username);
  }

  /**
   * Get the users customer code.
   *
   * @param database
   *          Database SID name.
   * @param username
   *          User name.
   * @return the customer code.
   */
  @Override
  public String getUserCustomerCode(String database, String username) throws Exception {
    return this.dbTool.getUserCustomerCode(database, username);
  }

  /**
   * Function that execute actions after import.
   *
   * @param database
   *          Database SID name.
   * @param username
   *          User name.
   */
  @Override
  public void actionsAfterImport(String database, String username) throws Exception {
    this.dbTool.actionsAfterImport(database, username);
  }

  /**
   * Find all tables in userSchema from database.
   *
   * @param database
   *          Database SID name.
   * @param username
   *          User name.
   */
  @Override
  public List<String> getAllTableNames(String database, String username) throws Exception {
    return this.dbTool.getAllTableNames(database, username);
  }

  /**
   * Find all i_like tables in userSchema from database.
   *
   * @param database
   *          Database SID name.
   * @param username
   *          User name.
   */
  @Override
  public List<String> getAllI_TableNames(String database, String username) throws Exception {
    return this.dbTool.getAllI_TableNames(database, username);
  }

  /**
   * Gets the last update script for current version.
   */
  @Override
  public String getlastScriptOfCurrentVersion() {
    return this.dbTool.getlastScriptOfCurrentVersion();
  }

  /**
   * Returns whether the server runs in debug working mode.
   *
   * @return true if the debug working mode is active
   * @throws ServerArchipelException
   *           if a DB error occurs
   */
  @Override
  public boolean isDebugWorkingMode() throws ServerArchipelException {
    return ExceptionHandlerBase.isDebugWorkingMode();
  }

  @Override
  public boolean doDBConsistencyCheck(CallbackObject callbackObj, long checkIds[], boolean isCorrectionRun) throws Exception {
    return this.dbTool.doCheck(callbackObj, checkIds, isCorrectionRun);
  }

  /**
   * Extracts two information: database code and language code.
   *
   * @return a list containing the custome code and the language code
   */
  @Override
  public List<String> getCustomerCodeAndLanguageCodeFromLicenseFile() throws ServerArchipelException {
    List<String> al = new ArrayList<>(2);

    LicInfo latestLicInfo = getLatestLicInfo();
    // Index 0 is the database code and index 1 the language code. checkLicenseFull depends on
    // index 0.
    al.add(0, latestLicInfo.getDatabaseCode());
    al.add(latestLicInfo.getLanguageCode());
    return al;
  }

  /**
   * Fetches all plant codes and names from the current license.
   *
   * @return a list with plant codes and names
   */

  @Override
  public List<Plant> getAllPlantCodeFromLicenseFile() throws ServerArchipelException {
    LicInfo latestLicInfo = getLatestLicInfo();
    List<Plant> al = new ArrayList<>();

    for (int i = 0; i < latestLicInfo.getPlants().size(); i++) {
      PlantInfo plantInfo = latestLicInfo.getPlants().get(i);
      Plant plant = new Plant();
      plant.setCode(plantInfo.getCode());
      plant.setName(plantInfo.getName());
      al.add(plant);
    }
    return al;
  }

  /**
   * Fills the license information about a dialog. The Dialogs object must already
   * have ID and code, then it is checked.
   *
   * @param dlg
   *          an empty Dialogs object with ID and maybe code
   * @param dialogs
   *          the licensed dialogs to search in
   * @throws DialogNotFoundException
   *           if the dialog is not found (nether in the database nether in the
   *           license file)
   */
  public void fillDialogInfo(Dialogs dlg, List<Dialogs> dialogs) throws DialogNotFoundException {
    // The ID is for sure always given
    if (dlg.getID() <= 0) {
      throw new DialogNotFoundException("Dialog ID " + dlg.getID() + " not found.");
    }

    boolean found = false;
    for (int d = 0; d < dialogs.size(); d++) {
      Dialogs dialog = dialogs.get(d);
      if (dlg.getID() == dialog.getID()) {
        dlg.setActive(dialog.isActive());
        dlg.setDemoEndDate(dialog.getDemoEndDate());
        dlg.setDemo(dialog.isDemo());
        dlg.setGridOnly(dialog.isGridOnly());
        dlg.setDialogOnly(dialog.isDialogOnly());
        dlg.setSingleTask(dialog.isSingleTask());
        dlg.setGarmentScan(dialog.isGarmentScan());
        dlg.setOrPackScan(dialog.isOrPackScan());
        dlg.setContainerScan(dialog.isContainerScan());
        dlg.setConfPrintPreview(dialog.isConfPrintPreview());
        found = true;
        break;
      }
    }
    if (found == false) {
      throw new DialogNotFoundException("Dialog ID " + dlg.getID() + " found in database but not found into the license file.");
    }
  }

  /**
   * Returns the dialogs that exist in all modules of the plant with the given ID.
   *
   * @param plantID
   *          The plant ID belonging to the environment plant from the license
   *          file.
   * @return a list of dialogs without duplicate codes
   */
  public List<Dialogs> getDialogsPerPlant(long plantID) {
    PlantInfo plant = getPlantFromID(plantID);
    List<Dialogs> dlgs = new ArrayList<>();

    if (plant == null) {
      return dlgs;
    }
    // The merged list is cached on the plant. Later calls return it and do not see changes to the
    // modules.
    if (plant.getDialogList() != null && !plant.getDialogList().isEmpty()) {
      return plant.getDialogList();
    }

    for (int m = 0; m < plant.getModuleList().size(); m++) {
      Module module = plant.getModule(m);

      for (int d = 0; d < module.getDialogList().size(); d++) {
        Dialogs dlg = module.getDialog(d);

        boolean found = false;
        // For duplicate codes the first module's dialog wins, and later ones are skipped.
        for (int s = 0; s < dlgs.size(); s++) {
          if (dlgs.get(s).getCode().equals(dlg.getCode())) {
            found = true;
          }
        }
        if (found == false) {
          dlgs.add(dlg);
        }
      }
    }
    plant.setDialogList(dlgs);
    return dlgs;
  }

  /**
   * Returns a list with dialogs that exist in all modules of all plants
   *
   * @return a list of dialogs
   */

  public List<Dialogs> getDialogsForAllPlants() {
    List<Dialogs> dlgs = new ArrayList<>();
    LicInfo currentLicInfo = getCurrentLicInfo();
    for (int p = 0; p < currentLicInfo.getPlants().size(); p++) {
      PlantInfo plant = currentLicInfo.getPlants().get(p);

      if (plant != null) {
        for (int m = 0; m < plant.getModuleList().size(); m++) {
          Module module = plant.getModule(m);

          for (int d = 0; d < module.getDialogList().size(); d++) {
            Dialogs dlg = module.getDialog(d);

            boolean found = false;
            for (int s = 0; s < dlgs.size(); s++) {
              if (dlgs.get(s).getCode().equals(dlg.getCode())) {
                found = true;
              }
            }
            if (found == false) {
              dlgs.add(dlg);
            }
          }
        }
      }
    }

    return dlgs;
  }

  public List<Module> getModulesPerPlant(long plantID) {
    PlantInfo plant = getPlantFromID(plantID);

    if (plant == null) {
      return new ArrayList<>();
    }
    return plant.getModuleList();
  }

  /**
   * Returns all licensed dialogs of the plant with the given ID, keeping the
   * latest demo end date for duplicate codes.
   *
   * @param plantId
   *          the ID of the plant
   * @return a list of dialogs; empty if the plant is not in the license
   */
  public List<Dialogs> getAllDialogsPerPlant(long plantId) {
    LicInfo currentLicInfo = getCurrentLicInfo();
    List<Dialogs> dlgs = new ArrayList<>();

    PlantInfo plant = null;
    for (int p = 0; p < currentLicInfo.getPlants().size(); p++) {
      plant = currentLicInfo.getPlants().get(p);
      if (plant.getID() != plantId) {
        continue;
      }
      for (int m = 0; m < plant.getModuleList().size(); m++) {
        Module module = plant.getModule(m);

        for (int d = 0; d < module.getDialogList().size(); d++) {
          Dialogs dlg = module.getDialog(d);

          boolean found = false;
          for (int s = 0; s < dlgs.size(); s++) {
            Dialogs existingDialog = dlgs.get(s);
            if (existingDialog.getCode().equals(dlg.getCode())) {
              // For duplicate codes the later demo end date is kept. The dialog stays a demo only
              // while that date is before the maximum date, which stands for no end. This changes
              // the shared license object.
              if (ABSDateUtils.compareSQLDates(existingDialog.getDemoEndDate(), dlg.getDemoEndDate()) < 0) {
                existingDialog.setDemoEndDate(dlg.getDemoEndDate());
                existingDialog.setDemo(ABSDateUtils.compareSQLDates(existingDialog.getDemoEndDate(), ABSDateUtils.getABSMaxDate()) < 0);
              }
              found = true;
              break;
            }
          }
          if (found == false) {
            dlgs.add(dlg);
          }
        }
      }
      break;
    }
    // The result replaces the license-wide dialog list, even when the plant was not found and the
    // list is empty.
    currentLicInfo.setDialogList(dlgs);
    return dlgs;
  }

  /**
   * Returns the plant info having the specified plant code.
   *
   * @param plantCode
   *          Code of the plant to find in the loaded license.
   * @return The plant info found if the plant code exists in the loaded license;
   *         otherwise <code>null</code>.
   */
  private PlantInfo getPlantFromCode(String plantCode) {
    // This needs a current session with a license event. Without one, the lookup fails with
    // NullPointerException, unlike getCurrentLicInfo, which falls back to the latest license.
    LicInfo currentLicInfo = licInfo.get(ServerSessionMgr.getCurrentSession().getDtoLicenseInfoEvent());

    PlantInfo plantInfo = null;
    for (int i = 0; i < currentLicInfo.getPlants().size(); i++) {
      PlantInfo plant = currentLicInfo.getPlants().get(i);
      if (plant.getCode().equals(plantCode)) {
        plantInfo = plant;
        break;
      }
    }
    return plantInfo;
  }

  /**
   * Returns the plant info having the specified plant ID.
   *
   * @param plantID
   *          ID of the plant to find in the loaded license.
   * @return The plant info found if the plant ID exists in the loaded license;
   *         otherwise <code>null</code>.
   */
  private PlantInfo getPlantFromID(long plantID) {
    LicInfo currentLicInfo = getCurrentLicInfo();
    PlantInfo plant = null;

    PlantInfo plantCurrent = null;
    for (int p = 0; p < currentLicInfo.getPlants().size(); p++) {
      plantCurrent = currentLicInfo.getPlants().get(p);
      if (plantID == plantCurrent.getID()) {
        plant = plantCurrent;
        break;
      }
    }
    return plant;
  }

  /**
   * Returns the garment dispenser licenses.
   *
   * @param plantCode
   *          Plant code on which the garment dispenser number will be returned.
   */
  public long getGarmentDispenserLicenses(String plantCode) {
    PlantInfo plantInfo = getPlantFromCode(plantCode);
    if (plantInfo == null) {
      return 0;
    }

    for (int i = 0; i < plantInfo.getModuleList().size(); i++) {
      Module module = plantInfo.getModule(i);
      if (ABSModules.KUA.name().equals(module.getCode())) {
        String value = module.getValue();
        // A KUA module with no value, or with value 0, still counts as one dispenser. A plant
        // without the module counts as 0.
        if (value == null || "".equals(value) || "0".equals(value)) {
          return 1;
        } else {
          return Long.parseLong(module.getValue());
        }
      }
    }

    return 0;
  }

  /**
   * Returns a list with the plant codes having the specified module.
   *
   * @param moduleCode
   *          the code of the module to search for.
   * @return The list with the plant codes having the specified module.
   */
  public List<String> getPlantCodesFromLicenceHavingModule(String moduleCode) {
    LicInfo currentLicInfo = getCurrentLicInfo();
    List<String> plantCodes = new ArrayList<>();

    if (currentLicInfo.getPlants() == null || currentLicInfo.getPlants().isEmpty()) {
      return plantCodes;
    }
    Iterator<PlantInfo> itPlants = currentLicInfo.getPlants().iterator();

    while (itPlants.hasNext()) {
      PlantInfo plantInfo = itPlants.next();

      if (plantInfo.getModuleList() == null || plantInfo.getModuleList().isEmpty()) {
        continue;
      }
      // Flag used to know if the current plant has the module.
      boolean foundModule = false;

      Iterator<Module> itModules = plantInfo.getModuleList().iterator();
      while (itModules.hasNext() && !foundModule) {
        Module module = itModules.next();
        if (module.getCode().equals(moduleCode)) {
          foundModule = true;
        }
      }

      if (foundModule) {
        plantCodes.add(plantInfo.getCode());
      }
    }
    return plantCodes;
  }

  /**
   * This method returns information about SNMP Agent enabled\disabled state.
   *
   * @return boolean
   */
  public boolean isSnmpAgentEnabled() {
    return snmpAgentEnabled;
  }

  /**
   * @return the expireDate
   */
  public Date getExpireDate() {
    return this.getLatestLicInfo().getExpireDate();
  }

  /** force the UI's services to update its visual components */
  public void updateUI() {
    serverUI.updateUI();
  }

  /**
   * Gets the current date of the server.
   */
  @Override
  public Date getDateOfServer() {
    return ABSCalendar.getInstance().getTime();
  }

  public Map<String, Map<String, String>> cacheModuleLists() {
    LicInfo latestLicInfo = getLatestLicInfo();
    Map<String, Map<String, String>> licenseModuleValuesPerPlant = new HashMap<>();

    PlantInfo plantInfo = null;
    Module module = null;
    LocalDate today = LocalDate.now();

    for (int p = 0; p < latestLicInfo.getPlants().size(); p++) {
      plantInfo = latestLicInfo.getPlants().get(p);
      Map<String, String> licenseModuleValues = new HashMap<>();

      for (int m = 0; m < plantInfo.getModuleList().size(); m++) {
        module = plantInfo.getModule(m);
        // A module counts until the end of the day after its expire date. For example, with an
        // expire date of 10 March, today is after the 11th only from 12 March on, so the module is
        // still in the cache on the 11th. The conversion uses the JVM default zone, which
        // setLocaleAndTimezone may have changed from the database.
        LocalDate moduleExpireDate = module.getExpireDate().toInstant().atZone(ZoneId.systemDefault()).toLocalDate().plusDays(1);

        if (today.isAfter(moduleExpireDate)) {
          continue;
        }

        String value = module.getValue();
        if (value == null) {
          value = "";
        }

        licenseModuleValues.put(module.getCode(), value);
      }

      licenseModuleValuesPerPlant.put(plantInfo.getCode(), licenseModuleValues);
    }

    return licenseModuleValuesPerPlant;
  }

  /**
   * This method checks for the availability of the specified module in the
   * licence file.
   *
   * @param module
   *          is an enum value which represents the searched module.
   * @return 0 = module present and not expired; 1 = module present but expired;
   *         -1 = module or plant not present.
   */
  public int checkForModuleAvailability(String plantCode, ABSModules module) {
    return checkOneOfTheModulesAvailability(plantCode, module);
  }

  /**
   * This method checks for the availability of one of the given modules in the
   * licence file for the given plant.
   *
   * @return 0 = the first matching module is present and not expired; 1 = the
   *         first matching module has expired; -1 = no module or plant present
   *         in the licence;
   */
  public int checkOneOfTheModulesAvailability(String plantCode, ABSModules... modules) {
    PlantInfo plantInfo = getPlantFromCode(plantCode);
    if (plantInfo == null) {
      return -1;
    }

    LocalDate today = LocalDate.now();
    ABSModules moduleCode = null;

    for (int i = 0; i < plantInfo.getModuleList().size(); i++) {
      Module module = plantInfo.getModule(i);

      for (int j = 0; j < modules.length; j++) {
        moduleCode = modules[j];

        if (module.getCode().equals(moduleCode.name())) {
          // The same one-day grace applies here. This method returns on the first module in the
          // plant's list whose code is among the requested ones, not on the first requested
          // module, so an expired match can return 1 even when a later listed module of the set is
          // still valid.
          LocalDate moduleExpireDate = module.getExpireDate().toInstant().atZone(ZoneId.systemDefault()).toLocalDate().plusDays(1);

          if (!today.isAfter(moduleExpireDate)) {
            return 0;
          } else {
            // The module was present in the licence but has expired.
            return 1;
          }
        }
      }
    }
    return -1;
  }

  /**
   * Set the default directory in the import and export process for a given
   * selectedDirectory. This update will set the application.properties that will
   * remain as default for the next import/export processes.
   */
  @Override
  public void setDefaultDirectoryImportExport(String selectedDirectory) {
    // Nothing changes when the directory is already the default. A null argument would throw here
    // when a default exists.
    if (ABSSystemUtils.getDefaultDumpFileDirectory() != null && selectedDirectory.equals(ABSSystemUtils.getDefaultDumpFileDirectory())) {
      return;
    }

    ABSSystemUtils.setDefaultDumpFileDirectory(selectedDirectory);

    try {
      String dumpFileProperty = "DefaultDumpFileDirectory";
      String dumpPropertyValue = prop.getProperty(dumpFileProperty, "");
      prop.setProperty(dumpFileProperty, selectedDirectory);
      String filePath = ServerConfig.getFolders().getConfigFolder() + "application.properties";

      // The file is rewritten only when the value differs from prop, which keeps writes to
      // application.properties to a minimum.
      if (!dumpPropertyValue.equals(selectedDirectory)) {
        ABSFileUtils.updateOrInsertProperty(filePath, dumpFileProperty, selectedDirectory);
      }
    } catch (Exception ex) {
      ExceptionHandlerServer.handleWithLogOnly(ex, "");
    }
  }

  /**
   * This method returns the value of the specified module of the given plant.
   *
   * @return The value of the module if it is in the licence file and has not
   *         expired; otherwise an empty string.
   */
  public String getModuleValue(String plantCode, ABSModules moduleToFind) {
    PlantInfo plantInfo;
    String value;

    plantInfo = getPlantFromCode(plantCode);
    if (plantInfo == null) {
      return "";
    }

    LocalDate today = LocalDate.now();

    for (int i = 0; i < plantInfo.getModuleList().size(); i++) {
      Module module = plantInfo.getModule(i);
      if (module.getCode().equals(moduleToFind.name())) {
        // An expired entry does not stop the loop. A later entry with the same code that is still
        // valid is returned instead, and the result is "" only when no valid entry exists.
        LocalDate moduleExpireDate = module.getExpireDate().toInstant().atZone(ZoneId.systemDefault()).toLocalDate().plusDays(1);

        if (!today.isAfter(moduleExpireDate)) {
          value = module.getValue();
          return value;
        }
      }
    }
    return "";
  }

  /**
   * @return the dbSID
   */
  @Override
  public String getDBSid() {
    return dbSID;
  }

  /**
   * @return the dbUser
   */
  @Override
  public String getDBUser() {
    return dbUser;
  }

  public String getReportServerHost() {
    return reportServerHost;
  }

  public int getReportServerRMIPort() {
    return reportServerRMIPort;
  }

  public int getReportServerHttpPort() {
    return reportServerHttpPort;
  }

  public long getTimeoutForReporting() {
    return timeoutForReporting;
  }

  public String getPathForDebugSystemSettings() {
    return pathForDebugSystemSettings;
  }

  /**
   * Creates the DB tool for extended database operation (mainly directly from the
   * shell by calling pl/sql functions and procedures).
   *
   * @param dataSourceCreated
   *          Indicates if the data source was created; an existing tool then
   *          gets its parameters refreshed.
   */
  private DBTool createDBTool(DBTool dbTool, PropertiesChecked prop, boolean dataSourceCreated) throws ServerArchipelException {
    logger.info("Creating DBTool");

    try {
      // Any tool that is not a DBToolOracle is replaced. An existing Oracle tool only gets new
      // parameters when a datasource exists. Otherwise it is returned unchanged.
      if (!(dbTool instanceof DBToolOracle)) {
        dbTool = new DBToolOracle(dbSID, dbUser, dbPassword, prop, this.serverUI == null ? null : FrameServer.getInstance());
      } else if (dataSourceCreated) {
        dbTool.setDatabaseParameters(dbSID, dbUser, dbPassword, prop);
      }

      logger.info("Created DBTool");

      return dbTool;
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception ex) {
      // Checked failures are handled and yield null. startServer then calls methods on that null
      // tool.
      ExceptionHandlerServer.handle(ex, "Cannot create DB tool");
    }
    return null;
  }

  /**
   * This method sets the locale of the running Server JVM from
   * databasesettings.LOCALE, or keeps the operating system's locale if it is not
   * set there.<br>
   * <br>
   * It also sets the timezone of the running Server JVM from
   * databasesettings.TIMEZONE, or keeps the operating system's timezone if it is
   * not set there.<br>
   * <br>
   * If one of them was taken from the operating system, both values are stored
   * back into the database settings.
   *
   * @throws Exception
   */
  private void setLocaleAndTimezone() throws Exception {
    if (this.dbTool == null) {
      throw new Exception("DB Tool not created");
    }

    localeLoadedFromOS = true;
    timezoneLoadedFromOS = true;
    List<String> timezone = null;

    try {
      timezone = this.dbTool.getDatabaseSettingsLocaleAndTimezone();
    } catch (Exception ex) {
      throw new Exception(this.res.getString("msgFail_to_retrieve_locale"), ex);
    }

    String localeStr = timezone.get(0);
    String timezoneStr = timezone.get(1);

    if (localeStr != null) {
      localeLoadedFromOS = false; // Locale loaded from database

      boolean validLocale = false;
      // Only a locale in the JVM's available list is accepted. Any other value in the database
      // settings stops the start instead of silently falling back.
      Locale locale = ABSStringUtils.getLocaleFromString(localeStr);
      Locale[] availableLocale = Locale.getAvailableLocales();

      for (int i = 0; i < availableLocale.length; i++) {
        if (availableLocale[i].equals(locale)) {
          validLocale = true;
          Locale.setDefault(locale);
          break;
        }
      }
      if (validLocale == false) {
        throw new Exception(this.res.getString("msgInvalid_locale") + " " + localeStr + " " + this.res.getString("msgDATABASESETTINGS"));
      }
    } else {
      // The OS value is written as language_country, for example en_US, the same form read back
      // from the database on the next start.
      localeStr = Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry();
    }
    if (timezoneStr != null) {
      timezoneLoadedFromOS = false; // Timezone loaded from database

      boolean validTZ = ABSDateUtils.isNormalizedTimeZone(timezoneStr) || ABSDateUtils.isAvailableTimeZone(timezoneStr);
      if (validTZ == false) {
        throw new Exception(this.res.getString("msgInvalid_timezone") + " " + timezoneStr + " " + this.res.getString("msgDATABASESETTINGS"));
      }
      TimeZone tz = TimeZone.getTimeZone(timezoneStr);
      TimeZone.setDefault(tz);
    } else {
      timezoneStr = TimeZone.getDefault().getID();
    }

    // Any value taken from the OS is written back together with the other one, so the next start
    // loads both from the database and the log shows "loaded from DB".
    if (localeLoadedFromOS || timezoneLoadedFromOS) {
      try {
        this.dbTool.storeDatabaseSettingsLocaleAndTimezone(localeStr, timezoneStr);
      } catch (Exception ex) {
        throw new Exception(this.res.getString("msgFail_to_store_locale"), ex);
      }
    }
  }

  /**
   * Fills and returns the server elements sent to callback clients.
   *
   * @return the callbackObjectServerElements
   */
  public ICallbackObjectServerElements getCallbackObjectServerElements() {
    LicInfo currentLicInfo = getCurrentLicInfo();

    this.callbackObjectServerElements.setDbSID(dbSID);
    this.callbackObjectServerElements.setUser(dbUser);
    this.callbackObjectServerElements.setEnableButtons(false);
    this.callbackObjectServerElements.setPortNumber(getAppServerPortNumber());

    String hostName = getAppServerName();
    if (hostName == null) {
      hostName = "";
    }
    this.callbackObjectServerElements.setHostName(hostName.toUpperCase());
    this.callbackObjectServerElements.setServerName(hostName);

    this.callbackObjectServerElements.setGuiState(this.serverState);
    ServerVersionCheckMgr appSrvVersion = this.serverVersionCheckMgr;
    String srvVersion = appSrvVersion.getServerVersion();

    this.callbackObjectServerElements.setServerVersion(srvVersion);

    String srvShortVersion = null;
    try {
      // This guards against a null version manager. The earlier getServerVersion call has already
      // used it, so a null fails there first.
      appSrvVersion = this.serverVersionCheckMgr;
      srvShortVersion = appSrvVersion.getServerVersion(false);
    } catch (NullPointerException e) {
      appSrvVersion = null;
    }
    this.callbackObjectServerElements.setServerShortVersion(srvShortVersion);

    this.callbackObjectServerElements.setConnectionsSingleOpened(appSrvVersion == null ? 0 : serverSessionMgr.getConnectionsSingleCount());
    this.callbackObjectServerElements.setConnectionsFullOpened(appSrvVersion == null ? 0 : serverSessionMgr.getConnectionsFullCount());

    this.callbackObjectServerElements.setMaxConnectionsSingle(currentLicInfo.getSingleTask());
    this.callbackObjectServerElements.setMaxConnectionsFull(currentLicInfo.getFullTask());

    this.callbackObjectServerElements.setEnterpriseMode(ServerConfig.isEnterpriseModuleEnabled());

    this.callbackObjectServerElements.setRestPortNumber(restServerPort);

    return this.callbackObjectServerElements;
  }

  /**
   * This method shows the error message (if a display is available), logs it
   * and closes the application.
   */
  private void showErrorMessageAndExit(String msg) {
    if (ServerConfig.isDisplay()) {
      javax.swing.JOptionPane.showMessageDialog(ServerConfig.getSplashScreen(), msg, "Error", javax.swing.JOptionPane.ERROR_MESSAGE);
    }

    logger.error(msg);
    System.exit(0);
  }

  @Override
  public String getOpenTransactions() throws Exception {
    return Main.getBean(TransactionHelper.class).getTransMgrInstance().getOpenTransactions();
  }

  @Override
  public void enableLogging(boolean enableLog) throws Exception {
    LoggerContext loggerContext = (LoggerContext) LogManager.getContext(false);
    Configuration configuration = loggerContext.getConfiguration();

    LoggerConfig loggerConfig = configuration.getLoggerConfig(logger.getName());
    // The level before the change is saved only once. Repeated enable calls do not overwrite it,
    // and disable restores it just once.
    if (enableLog && this.prevLoggerLevel == null && loggerConfig.getLevel() != Level.ALL) {
      this.prevLoggerLevel = loggerConfig.getLevel();
      loggerConfig.setLevel(Level.ALL);
    } else if (!enableLog && this.prevLoggerLevel != null) {
      loggerConfig.setLevel(this.prevLoggerLevel);
      this.prevLoggerLevel = null;
    }
    // Log4j applies the changed logger configuration only after updateLoggers.
    loggerContext.updateLoggers(configuration);
  }

  @Override
  public String getDBUpdateType() {
    return dbUpdateType;
  }

  /**
   * This method returns database logging settings of the application server.
   */
  @Override
  public DatabaseSettingsLoggingInfo retrieveDatabaseLoggingSettings() {
    return this.appServerConfig.retrieveDatabaseLoggingSettings();
  }

  /**
   * This method updates database logging settings of the application server.
   *
   * @param dsli
   *          the new database logging settings
   */
  @Override
  public void updateDatabaseLoggingSettings(DatabaseSettingsLoggingInfo dsli) {
    this.appServerConfig.updateDatabaseLoggingSettings(dsli);
  }

  @Override
  public List<DTODBDatabaseConsistencyCheck> getDBConsistencyCheck() {
    return Main.getBean(ApplicationAccessMgr.class).getDBConsistencyCheck();
  }

  /**
   * This method tests the database connection within the server session.
   *
   * @throws Exception
   */
  public void testDatabaseConnection() throws Exception {
    ApplicationAccessMgr applicationAccessMgr = Main.getBean(ApplicationAccessMgr.class);

    try {
      ServerSessionMgr.startNestedSession(serverSessionMgr.getServerSession());
      applicationAccessMgr.testDatabaseConnection();
    } finally {
      ServerSessionMgr.endNestedSession();
    }
  }

  private void fillTimezoneInPlantTable(String timezone) throws ServerArchipelException {
    serverSessionMgr.runInServerSession(mgr -> mgr.fillTimezoneInPlantTable(timezone));
  }

  private void updateDatabaseEnvironmentSetting(String environment) {
    try {
      serverSessionMgr.runInServerSession(mgr -> mgr.updateDatabaseEnvironmentSetting(environment));
    } catch (ServerArchipelException e) {
      ExceptionHandlerServer.handleWithLogOnly(e, "Error updating DatabaseSettings!");
    }
  }

  /**
   * The environment from application.properties should match the environment from
   * the database.
   *
   * @param environment
   *          Environment from application.properties.
   * @throws EnvironmentException
   *           Throws an error relative to environment.
   */
  public void checkEnvironmentName(String environment) throws EnvironmentException {
    String dbEnvironment = databaseSettingsCache.getEnvironmentName();

    // A missing property is an error only when the database has a name. A missing database name
    // takes the property value, and a difference otherwise stops the start.
    if (environment == null && dbEnvironment != null && !"".equals(dbEnvironment)) {
      showMessageEnvironment(this.res.getString("msgEnvironment_not_specified_"));
      throw new EnvironmentException(this.res.getString("msgEnvironment_not_specified_"));

    } else if (environment != null && dbEnvironment == null) {
      // If the environment is not set in database, set it to the application.properties value.
      updateDatabaseEnvironmentSetting(environment);
    } else if (environment != null && dbEnvironment != null && !environment.equalsIgnoreCase(dbEnvironment)) {
      ExceptionHandlerServer.addToLog(this.res.getString("msgEnvironment_properties_") + environment + this.res.getString("msgEnvironment_not_match_")
          + dbEnvironment + this.res.getString("msgEnvironment_not_match_1"));
      showMessageEnvironment(this.res.getString("msgEnvironment_properties_") + environment + this.res.getString("msgEnvironment_not_match_")
          + dbEnvironment + this.res.getString("msgEnvironment_not_match_1"));
      throw new EnvironmentException(this.res.getString("msgEnvironment_properties_") + environment + this.res.getString("msgEnvironment_not_match_")
          + dbEnvironment + this.res.getString("msgEnvironment_not_match_1"));
    }
  }

  /**
   * The environment stage from application.properties should match the
   * environment stage from from database.
   *
   * @param environmentStage
   *          EnvironmentStage from application.properties.
   * @throws EnvironmentException
   *           Throws an error relative to environment.
   */

  public void checkEnvironmentStage(String environmentStage) throws EnvironmentException {
    String dbEnvironmentStage = databaseSettingsCache.getEnvironmentStage();

    // An empty stage in the properties counts as Production, as in checkEnvironment.
    if (environmentStage == null || environmentStage.isEmpty()) {
      // If the EnvironmentStage is not specified in application.properties , is considered by default to be "Production".
      environmentStage = "Production";
    }

    // Both stages must be Production or Test, ignoring case, but they need not equal each other
    // here. A missing database stage fails the start.
    if (dbEnvironmentStage != null && !dbEnvironmentStage.isEmpty()) {
      if (!"Production".equalsIgnoreCase(environmentStage) && !"Test".equalsIgnoreCase(environmentStage)) {
        showMessageEnvironment(this.res.getString("msgEnvironmentStage_value"));
        throw new EnvironmentException(this.res.getString("msgEnvironmentStage_value"));
      } else if (!"Production".equalsIgnoreCase(dbEnvironmentStage) && !"Test".equalsIgnoreCase(dbEnvironmentStage)) {
        showMessageEnvironment(this.res.getString("msgEnvironmentStage_value"));
        throw new EnvironmentException(this.res.getString("msgEnvironmentStage_value"));
      }
    } else {
      showMessageEnvironment(this.res.getString("msgEnvironmentStage_not_specified"));
      throw new EnvironmentException(this.res.getString("msgEnvironmentStage_not_specified"));
    }

  }

  private void showMessageEnvironment(String msg) {
    if (ServerConfig.isStartedWithGUI()) {
      javax.swing.JOptionPane.showMessageDialog(ServerConfig.getSplashScreen(), msg, "Error", javax.swing.JOptionPane.ERROR_MESSAGE);
      if (serverUI != null) {
        serverUI.addMessage(msg);
      }
    } else {
      ExceptionHandlerServer.addToLog(msg, true);
    }
  }

  @Override
  public String getDataTS(String database, String defaultTS) throws ServerArchipelException {
    return this.dbTool.getDataTS(database, defaultTS);
  }

  /**
   * @return the environmentCheckGlobalSetting
   */
  public boolean isEnvironmentCheck() {
    return environmentCheckGlobalSetting;
  }

  public String retrieveServerVersion() {
    return serverVersionCheckMgr.getServerVersion(false);
  }

  @Override
  public RemoteInvocationResult invoke(RemoteInvocation remoteInvocation) throws Exception {
    Object target = getTarget(remoteInvocation.getTargetInterface());

    logger.debug(String.format(Thread.currentThread().getName() + " - invoking %s.%s on target " + target + " with arguments: %s",
        remoteInvocation.getLocalMethod().getDeclaringClass().getSimpleName(), remoteInvocation.getLocalMethod().getName(),
        remoteInvocation.getSessionUUID(), ABSSystemUtils.getArgumentsAsString(remoteInvocation.getArguments())));

    RemoteInvocationResult rmir = null;

    try {
      // A nested dummy session is used only once the server is started. Before that, calls run
      // without a session. Each start is paired with an end in finally.
      if (isAppServerStarted()) {
        ServerSessionMgr.startNestedSession(serverSessionMgr.createDummySession(null));
      }
      rmir = AppServer.tryInvokeTargetMethod(target, remoteInvocation.getLocalMethod(), remoteInvocation.getArguments());
    } finally {
      if (isAppServerStarted()) {
        ServerSessionMgr.endNestedSession();
      }
    }
    return rmir;

  }

  @SuppressWarnings("unchecked")
  public <T> T getTarget(Class<T> targetClass) {
    if (IServerMgr.class.equals(targetClass)) {
      return (T) this;
    }
    if (ICallbackManager.class.equals(targetClass)) {
      return (T) callbackManager;
    }
    if (IDBTool.class.equals(targetClass)) {
      return (T) dbTool;
    }
    if (IServerLoadBalancer.class.equals(targetClass)) {
      return (T) serverLoadBalancer; // the master of a cluster calls its slaves' load balancers over the bridge
    }
    // Only the four bridge interfaces can be resolved. Any other class is rejected before
    // invocation.
    throw new RuntimeException("Could not locate target instance!");
  }

  @Override
  public VersionDto getServerVer() {
    return serverVersionCheckMgr.getServerVer();
  }

  @Override
  public String getDataTblspaceName() {
    return this.databaseSettingsCache.getTablespaceName();
  }

  @Override
  public void setDataTblspaceName(String dataTS) {
    this.databaseSettingsCache.setDataTblspaceName(dataTS);
  }

  @Override
  public String getTablespaceName() {
    return this.databaseSettingsCache.getTablespaceName();
  }

  @Override
  public void setTablespaceName(String indxTS) {
    this.databaseSettingsCache.setTablespaceName(indxTS);
  }

  @Override
  public String getDBConnectionURL() {
    // Whitespace is removed so the descriptor built in initDB is shown on one line. This call
    // fails until initDB has run once.
    return this.dbConnectionURL.replaceAll("\\s", "");
  }

  public boolean isLdapModule() {
    return ldapModule;
  }

  /**
   * Retrieve the latest license info.
   *
   * @return LicInfo object that holds information about the license.
   */
  public LicInfo getLatestLicInfo() {
    LicInfo latestLicInfo = null;
    // The map is a synchronized LinkedHashMap, so iteration must hold its lock. Entries keep
    // insertion order, so the last entry visited is the license added most recently. The result is
    // null when no license has been put yet.
    synchronized (licInfo) {
      Iterator<Map.Entry<DTOLicenseInfoEvent, LicInfo>> iterator = licInfo.entrySet().iterator();

      while (iterator.hasNext()) {
        Map.Entry<DTOLicenseInfoEvent, LicInfo> currentLicInfo = iterator.next();
        latestLicInfo = currentLicInfo.getValue();
      }
    }

    return latestLicInfo;
  }

  public DTOLicenseInfoEvent getLatestLicInfoKey() {
    DTOLicenseInfoEvent dtoLicenseInfoEvent = null;
    // This walks the map the same way as getLatestLicInfo, so it returns the key that belongs to
    // that latest value, or null when the map is empty.
    synchronized (licInfo) {
      Iterator<Map.Entry<DTOLicenseInfoEvent, LicInfo>> iterator = licInfo.entrySet().iterator();

      while (iterator.hasNext()) {
        Map.Entry<DTOLicenseInfoEvent, LicInfo> currentLicInfo = iterator.next();
        dtoLicenseInfoEvent = currentLicInfo.getKey();
      }
    }
    return dtoLicenseInfoEvent;
  }

  private LicInfo getCurrentLicInfo() {
    // A session pinned to a license event keeps seeing that license after a newer one is added.
    // Without a current session, or without a pinned event, the latest license is used. A pinned
    // key that is no longer in the map yields null.
    return ((ServerSessionMgr.getCurrentSession() != null) && (ServerSessionMgr.getCurrentSession().getDtoLicenseInfoEvent() != null))
        ? licInfo.get(ServerSessionMgr.getCurrentSession().getDtoLicenseInfoEvent())
        : getLatestLicInfo();
  }

  public Map<DTOLicenseInfoEvent, LicInfo> getLicInfo() {
    return licInfo;
  }

  public String getDialogs() {
    return dialogs;
  }

  public void addLicense(DTOLicenseInfoEvent dtoLicenseInfoEvent, LicInfo licInfo) {
    this.licInfo.put(dtoLicenseInfoEvent, licInfo);
  }

  private void startLicenseCheckExecutorService() {
    licenseCheckExecutorService = Executors.newSingleThreadScheduledExecutor();
    long licenseCheckInterval = 300L;
    try {
      licenseCheckInterval = Main.getBean(ApplicationAccessMgr.class).getLicenseCheckInterval();
    } catch (ServerArchipelException ex) {
      ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
    }
    // The first check runs after one full interval. The default is 300 seconds when the interval
    // cannot be read.
    licenseCheckExecutorService.scheduleAtFixedRate(new ServerLicenseCheckTimer(), licenseCheckInterval, licenseCheckInterval, TimeUnit.SECONDS);
  }

  private void stopLicenseCheckExecutorService() {
    try {
      if (licenseCheckExecutorService != null) {
        licenseCheckExecutorService.shutdown();
        // Running checks get one second to finish before they are interrupted.
        if (!licenseCheckExecutorService.awaitTermination(1000, TimeUnit.MILLISECONDS)) {
          licenseCheckExecutorService.shutdownNow();
        }
      }
    } catch (InterruptedException e) {
      ExceptionHandlerServer.handleWithLogOnly(e, "License Check timer could not be stopped");
      if (licenseCheckExecutorService != null) {
        licenseCheckExecutorService.shutdownNow();
      }
      Thread.currentThread().interrupt();
    }
  }

  private void startApplicationPropertiesMonitoringExecutorService() {
    AbsThreadFactory applicationPropertiesThreadFactory = new AbsThreadFactory("ApplicationPropertiesMonitoring", true);

    applicationPropertiesMonitoringExecutorService = Executors.newSingleThreadScheduledExecutor(applicationPropertiesThreadFactory);
    // Properties are checked every 30 seconds, starting 30 seconds after start-up, on a thread
    // from the named factory.
    applicationPropertiesMonitoringExecutorService.scheduleAtFixedRate(ApplicationPropertiesMonitoringThread.getInstance(), 30, 30, TimeUnit.SECONDS);
  }

  private void stopApplicationPropertiesMonitoringExecutorService() {
    ABSSystemUtils.shutdownAndAwaitTerminationExecutorService(applicationPropertiesMonitoringExecutorService, 1000);
  }

  /**
   * Check environment using Databasesetttings, application.properties and the license file.
   *
   * @param licInfo
   *          the license info, or null to use the latest license.
   * @return true if all environment stages are set and valid, false if one is missing.
   * @throws InvalidEnvironmentStageException
   *           Throws an error relative to environment.
   */
  public boolean checkEnvironment(LicInfo licInfo) throws InvalidEnvironmentStageException {
    String databaseSettingsEnvironmentStage = this.databaseSettingsCache.getEnvironmentStage();
    String absServerPropertiesEnvironmentStage = (this.prop != null ? this.prop.getProperty("EnvironmentStage") : null);
    String licenseEnvironmentStage = licInfo == null ? this.getLatestLicInfo().getEnvironmentStage() : licInfo.getEnvironmentStage();

    return checkEnvironment(databaseSettingsEnvironmentStage, absServerPropertiesEnvironmentStage, licenseEnvironmentStage);
  }

  /**
   * Validates the <code>environmentStage</code> from <code>databasesettings</code> table,
   * <code>application.properties</code> and <code>EnvironmentStage</code> from license file. If
   * <code>environmentStage</code> is missing from the database or the license file, returns <code>false</code>.
   *
   * For example, if both <code>databasesettings.environmentStage</code> and
   * <code>application.properties.EnvironmentStage</code> are set to <code>Production</code>, but
   * <code>EnvironmentStage</code> from license file is set to <code>Test</code>, an
   * <code>InvalidEnvironmentStageException</code> is thrown.
   *
   * @param databaseSettingsEnvironmentStage
   *          the value of <code>environmentStage</code> from <code>databasesettings</code> table
   * @param absServerPropertiesEnvironmentStage
   *          the value of <code>EnvironmentStage</code> from <code>application.properties</code>
   * @param licenseEnvironmentStage
   *          the value of <code>environmentStage</code> from license file
   * @return <code>true</code> if all arguments have a value set
   * @throws InvalidEnvironmentStageException
   */
  public boolean checkEnvironment(String databaseSettingsEnvironmentStage, String absServerPropertiesEnvironmentStage,
      String licenseEnvironmentStage) throws InvalidEnvironmentStageException {
    // A missing stage in the database or in the license skips the check and returns false instead
    // of throwing.
    if (databaseSettingsEnvironmentStage == null || databaseSettingsEnvironmentStage.isEmpty()) {
      ExceptionHandlerServer.addToLogOnly("EnvironmentStage is missing from databasesettings table!");
      return false;
    }

    if (absServerPropertiesEnvironmentStage == null || absServerPropertiesEnvironmentStage.isEmpty()) {
      // If EnvironmentStage is not set in application.properties, it should be considered by default to be "Production".
      absServerPropertiesEnvironmentStage = "Production";
    }

    if (licenseEnvironmentStage == null || licenseEnvironmentStage.isEmpty()) {
      ExceptionHandlerServer.addToLogOnly("EnvironmentStage is missing from license file!");
      return false;
    }

    // Rejected combinations: the database says Production and the properties say Test; the
    // database says Test and the properties say Production; or both say Production and the license
    // says Test. A Test license with a Test database is allowed.
    if (isDatabaseSettingsProductionAndAbsServerPropertiesTest(databaseSettingsEnvironmentStage, absServerPropertiesEnvironmentStage)
        || isDatabaseSettingsTestAndAbsServerPropertiesProduction(databaseSettingsEnvironmentStage, absServerPropertiesEnvironmentStage)
        || isDatabaseSettingsProductionAndAbsServerProductionAndLicenseTest(databaseSettingsEnvironmentStage, absServerPropertiesEnvironmentStage,
            licenseEnvironmentStage)) {
      throw new InvalidEnvironmentStageException(getInvalidEnvironmentStageExceptionMessage(databaseSettingsEnvironmentStage,
          absServerPropertiesEnvironmentStage, licenseEnvironmentStage));
    }

    return true;
  }

  /**
   * Checks if the <code>environmentStage</code> is <code>Production</code> from <code>databasesettings</code> table and
   * <code>Test</code> from <code>application.properties</code>.
   *
   * @param databaseSettingsEnvironmentStage
   *          <code>environmentStage</code> from the <code>databasesettings</code> table
   * @param absServerPropertiesEnvironmentStage
   *          <code>EnvironmentStage</code> from the <code>application.properties</code> file
   * @return <code>true</code> if <code>environmentStage</code> from the database is <code>Production</code> and
   *         <code>EnvironmentStage</code> from the <code>application.properties</code> file is <code>Test</code>
   */
  private boolean isDatabaseSettingsProductionAndAbsServerPropertiesTest(String databaseSettingsEnvironmentStage,
      String absServerPropertiesEnvironmentStage) {
    return "Production".equalsIgnoreCase(databaseSettingsEnvironmentStage) && "Test".equalsIgnoreCase(absServerPropertiesEnvironmentStage);
  }

  /**
   * Checks if the <code>environmentStage</code> is <code>Test</code> from <code>databasesettings</code> table and
   * <code>Production</code> from <code>application.properties</code>.
   *
   * @param databaseSettingsEnvironmentStage
   *          <code>environmentStage</code> from the <code>databasesettings</code> table
   * @param absServerPropertiesEnvironmentStage
   *          <code>EnvironmentStage</code> from the <code>application.properties</code> file
   * @return <code>true</code> if <code>environmentStage</code> from the database is <code>Test</code> and
   *         <code>EnvironmentStage</code> from the <code>application.properties</code> file is <code>Production</code>
   */
  private boolean isDatabaseSettingsTestAndAbsServerPropertiesProduction(String databaseSettingsEnvironmentStage,
      String absServerPropertiesEnvironmentStage) {
    return "Test".equalsIgnoreCase(databaseSettingsEnvironmentStage) && "Production".equalsIgnoreCase(absServerPropertiesEnvironmentStage);
  }

  /**
   * Checks if <code>environmentStage</code> is <code>Production</code> both from <code>databasesettings</code> table and
   * <code>EnvironmentStage</code> from the <code>application.properties</code> file but <code>Test</code> from the license file.
   *
   * @param databaseSettingsEnvironmentStage
   *          <code>environmentStage</code> from the <code>databasesettings</code> table
   * @param absServerPropertiesEnvironmentStage
   *          <code>EnvironmentStage</code> from the <code>application.properties</code> file
   * @param licenseEnvironmentStage
   *          <code>EnvironmentStage</code> from the license file
   * @return <code>true</code> if <code>environmentStage</code> from the database is <code>Production</code>,
   *         <code>EnvironmentStage</code> from the <code>application.properties</code> file is <code>Production</code>
   *         but <code>EnvironmentStage</code> from the license file is <code>Test</code>
   */
  private boolean isDatabaseSettingsProductionAndAbsServerProductionAndLicenseTest(String databaseSettingsEnvironmentStage,
      String absServerPropertiesEnvironmentStage, String licenseEnvironmentStage) {
    return "Production".equalsIgnoreCase(databaseSettingsEnvironmentStage) && "Production".equalsIgnoreCase(absServerPropertiesEnvironmentStage)
        && "Test".equalsIgnoreCase(licenseEnvironmentStage);
  }

  /**
   * Returns a different error message depending on the values of given environment stage parameters.
   *
   * @param databaseSettingsEnvironmentStage
   *          <code>environmentStage</code> from the <code>databasesettings</code> table
   * @param absServerPropertiesEnvironmentStage
   *          <code>EnvironmentStage</code> from the <code>application.properties</code> file
   * @param licenseEnvironmentStage
   *          <code>environmentStage</code> from the license file
   * @return the construed validation error message
   */
  private String getInvalidEnvironmentStageExceptionMessage(String databaseSettingsEnvironmentStage, String absServerPropertiesEnvironmentStage,
      String licenseEnvironmentStage) {
    String invalidEnvironmentStageExceptionMessage = this.res.getString("msgNotPossibleToUploadTestLicenseInProduction");

    // The extra hint appears only when the database is Production while the properties and the
    // license are both Test.
    if ("Production".equalsIgnoreCase(databaseSettingsEnvironmentStage) && "Test".equalsIgnoreCase(absServerPropertiesEnvironmentStage)
        && "Test".equalsIgnoreCase(licenseEnvironmentStage)) {
      invalidEnvironmentStageExceptionMessage += "\n" + this.res.getString("msgUpdateDatabaseSettings");
    }
    return invalidEnvironmentStageExceptionMessage;
  }

  private void synchronizeLicenseLanguages() throws ServerArchipelException {
    if (!ServerConfig.isDataSourceCreated()) {
      return;
    }
    try {
      appServerConfig.synchronizeLicenseLanguages(LicenseUtils.retrieveLicenseLanguage(dialogs));
    } catch (ServerArchipelException sae) {
      ExceptionHandlerServer.handleWithLogOnly(sae, "Could not synchronize license languages: " + sae.getMessage());
    }
  }

  private void synchronizeDialogsDescriptions() {
    if (!ServerConfig.isDataSourceCreated()) {
      return;
    }
    Map<String, Module> modules = LicenseUtils.getModules();

    Set<Dialogs> dialogsSet = new HashSet<>();
    for (Map.Entry<String, Module> moduleEntry : modules.entrySet()) {
      dialogsSet.addAll(moduleEntry.getValue().getDialogList());
    }
    try {
      appServerConfig.synchronizeDialogsDescriptions(dialogsSet);
    } catch (ServerArchipelException sae) {
      ExceptionHandlerServer.handleWithLogOnly(sae, "Could not synchronize dialogs descriptions: " + sae.getMessage());
    }
  }

  /**
   * Without a datasource the code is "", and parseLicenseData receives that empty code.
   */
  public String getDatabaseSettingsCode() {
    try {
      if (!ServerConfig.isDataSourceCreated()) {
        return "";
      }

      return Main.getBean(ApplicationAccessMgr.class).getDatabaseSettings().getDatabaseSettingsCode();
    } catch (ServerArchipelException sae) {
      return "";
    }
  }

  public boolean isOfficialReleaseVersion() {
    try {
      String version = retrieveAbssoluteVersion();
      if (version == null) {
        return false;
      }
      // Only versions whose text contains RELEASE count as official. Any failure to read the
      // version counts as not official.
      return version.contains("RELEASE");
    } catch (JarNotFoundException e) {
      ExceptionHandlerServer.handleWithLogOnly(e, "");
      return false;
    }
  }

  public boolean isSameLicenseAndDialogsAsBefore() {
    return sameLicenseAndDialogsAsBefore;
  }

  public String getClientGoogleApiKey() {
    return clientGoogleApiKey;
  }

  public String getBtrieveDataPath() {
    return btrieveDataPath;
  }

  @Override
  public List<String> getDbConsistencyCheckLog(long checkId) throws ServerArchipelException {
    return dbTool.getDbConsistencyCheckLog(checkId);
  }

  @Override
  public void updateReportServerSSLConnection(boolean enableSSL) {
    this.appServerConfig.updateReportServerSSLConnection(enableSSL);
  }

  @Override
  public boolean retrieveReportServerSSLConnection() {
    boolean useRptServerSSL = false;
    try {
      useRptServerSSL = serverSessionMgr.callInServerSession(mgr -> mgr.retrieveReportServerSSLConnection());
    } catch (ServerArchipelException e) {
      ExceptionHandlerServer.handleWithLogOnly(e, "Error reading current setting for Report Server SSL connection!");
    }
    return useRptServerSSL;
  }

  public void disconnectSessions() {
    List<Session> activeSessions = this.serverSessionMgr.getAllSessions();
    // Sessions are handled in object-ID order. Only sessions with a positive system user ID are
    // logged out in the user table.
    activeSessions.sort(Comparator.comparingLong(Session::getObjectID));
    for (Session session : activeSessions) {
      try {
        if (session.getSysUserProfile().getID() > 0) {
          this.serverSessionMgr.updateSystemUserOnLogOut(session.getSysUserProfile().getID());
        }
      } catch (UserDisconnectedException | ServerArchipelException e) {
        logger.debug(e.getMessage());
      }
    }
  }
}
