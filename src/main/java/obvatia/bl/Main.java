/*
 * Boots the server in two stages: main first applies arguments, sets up Log4j2, properties and
 * credential decryption, then starts a Spring Boot context over the listed obvatia packages and
 * hands control to ServerMgr.mainFunction. A failure in either stage is logged and ends the
 * process with System.exit(0). The context returned by Spring is kept in a static field, and the
 * static getBean methods, also used by MethodObject's default methods, read beans from it and
 * return null until it is set. On context shutdown the Main bean disconnects ServerMgr sessions
 * and logs the stop.
 */
package obvatia.bl;

import obvatia.LoggerConfiguration;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.util.ABSFolders;
import obvatia.util.EncryptionMigrationHelper;
import obvatia.util.ExceptionHandler;
import obvatia.util.ServerPropertiesImpl;

import jakarta.annotation.PreDestroy;

import java.beans.Introspector;
import java.util.List;
import java.util.MissingResourceException;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.jasypt.exceptions.EncryptionOperationNotPossibleException;
import org.springframework.beans.factory.NoUniqueBeanDefinitionException;
import org.springframework.boot.Banner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextException;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.EnableAspectJAutoProxy;

/**
 * Class to start ABSSolute RMI Server This class is directly linked with SpringBOOT
 */
@SuppressWarnings({"unchecked"})
@SpringBootApplication
@EnableAspectJAutoProxy(exposeProxy = true)
@ComponentScan({"obvatia.dal", "obvatia.bl", "obvatia.loadbalancer", "obvatia.util", "obvatia.ws.vertex", "obvatia.ws.util", "obvatia.spring",
        "obvatia.rest", "obvatia.callback", "obvatia.diagnostics", "obvatia.server"})
public class Main {

    private static final String DECRYPTION_FAILURE = "Failed to decrypt sensitive credentials from application.properties file! Application failed to start!";
    // Shared by every static lookup; it stays null until app.run in main returns or
    // setApplicationContext is called, which is why both getBean overloads and shutdownApplication
    // handle null.
    private static ApplicationContext applicationContext;
    private static final Logger logger = LogManager.getLogger();

    @PreDestroy
    public void shutdownApplication() {
        // This goes through the static lookup, so if the context field was never assigned,
        // serverMgr is null and only the stop messages are logged.
        ServerMgr serverMgr = getBean(ServerMgr.class);
        if (serverMgr != null)
            serverMgr.disconnectSessions();
        logger.info("Application was stopped!");
        ExceptionHandler.addToLog("Application was stopped!");
    }

    public static void initialize() {
        // Called only to create the ServerPropertiesImpl singleton early in main, before the
        // system properties and encryption checks that follow it.
        ServerPropertiesImpl.getInstance();
    }

    /**
     * Main method to start server and configure it one time.
     * System Properties and parameters are validated. Follow description of error to figure out, what has been wrong. 
     * 
     * @param args arguments provided for the application
     */
    public static void main(String[] args) {
        long startTime = System.currentTimeMillis();
        LoggerContext loggerContext = null;
        try {
            // Arguments are applied before any folder lookup or logger setup in this block.
            ServerConfig.setValuesFromArguments(args);
            // Both properties are set before initLogger reads log4j2.xml, so they are already
            // present when that configuration is parsed.
            System.setProperty("log4j2.LogDir", ABSFolders.getInstance().getLog4j2LogFolder());
            System.setProperty("log4j2.AppLogFilename", "ServerRollingFile.log");
            // The result is checked only after the decryption steps, and a null context then ends
            // startup with exit status 0.
            loggerContext = LoggerConfiguration.initLogger(ABSFolders.getInstance().getLog4j2ConfigFolder() + "log4j2.xml");
            logger.info("ABSSolute application server starting...");
            initialize();
            // Makes the JDK's object sorts, such as Arrays.sort and Collections.sort, use the
            // legacy merge sort instead of TimSort.
            System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
            System.setProperty("java.rmi.server.useLocalHostname", "true"); //OS will return local host name
            System.setProperty("oracle.jdbc.DateZeroTime", "true"); //zero midnights into dates/timestamps in selects
            ServerConfig.determineServerErrorLogPath();
            ServerConfig.displaySplashScreen();
            // The key is validated before decrypt runs, and both finish before Spring is started.
            EncryptionMigrationHelper.validateEncryptionKey();
            EncryptionMigrationHelper.decrypt();
            if (loggerContext == null) {
                ExceptionHandlerServer.addToLog("log4j2.xml file is missing from Config folder! Exiting...");
                System.exit(0);
            }
        } catch (Exception ex) {
            // Any Exception in this stage is logged and exits with status 0, so Spring is never
            // started after a failure here.
            ExceptionHandlerServer.handleWithLogOnly(ex, "Error initializing server");
            System.exit(0);
        }

        logger.info("SpringBoot is loading...");
        SpringApplication app = new SpringApplication(Main.class);
        app.setBannerMode(Banner.Mode.OFF);
        // Headless mode is turned off, so AWT is allowed to use a display.
        app.setHeadless(false);
        try {
            java.util.logging.Logger.getLogger("org.apache").setLevel(Level.WARNING); // Disables INFO level logging of application context
            // Set before app.run, since Spring Boot reads it when the application starts.
            System.setProperty("org.springframework.boot.logging.LoggingSystem", "none"); // Keeps Spring Boot from replacing the logging configuration
            // Only ApplicationContextException is caught here; any other runtime failure from run
            // propagates out of main.
            applicationContext = app.run(args); // starts application context
        } catch (ApplicationContextException ex) {
            logStartupFailure(ex);
            System.exit(0);
        }
        logger.info("SpringBoot loaded!");
        // Runs only after applicationContext is assigned, since configureAndStartServer fetches
        // ServerMgr through getBean.
        configureAndStartServer();
        // toSeconds truncates, so a startup of 2,999 ms is reported as 2 seconds.
        logger.info("ABSSolute server started in " + TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - startTime) + " seconds");
    }

    // Logs the message, then searches the exception list that ExceptionHandlerServer builds from
    // ex. If any entry is a Jasypt EncryptionOperationNotPossibleException, only the fixed
    // decryption message is logged as fatal. Otherwise the message is logged with the full stack
    // trace.
    private static void logStartupFailure(RuntimeException ex) {
        ExceptionHandlerServer.addToLog(ex.getMessage());
        List<Throwable> stackExceptions = ExceptionHandlerServer.retrieveExceptionsList(ex);
        if (stackExceptions.stream().anyMatch(throwable -> throwable instanceof EncryptionOperationNotPossibleException))
            logger.fatal(DECRYPTION_FAILURE);
        else
            logger.fatal(ex.getMessage(), ex);
    }

    /**
     * Invoked during first start, to perform initialization and configuration
     */
    public static void configureAndStartServer() {
        // Each catch branch logs what it can and exits with status 0. Exception is caught before
        // the Error branches, which run from the most specific type down to Throwable.
        try {
            getBean(ServerMgr.class).mainFunction();
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "Error initializing server");
            System.exit(0);
        } catch (ExceptionInInitializerError eie) {
            // Only a MissingResourceException cause gets a log line, with the resources.jar hint;
            // any other cause exits without a message.
            if (eie.getCause() instanceof MissingResourceException)
                ExceptionHandlerServer.addToLogOnly("Error initializing server:" + eie.getCause().getMessage() + "\nCheck if resources.jar is included in classpath.", 3);
            // Exit application
            System.exit(0);
        } catch (NoClassDefFoundError ncdf) {
            // The generic message is logged first, then up to two jar-specific hints.
            ExceptionHandlerServer.addToLogOnly("Error initializing server:" + ncdf + " " + ncdf.getMessage(), 3);
            // The message is checked for null before substring matching. For example, a missing
            // class "obvatia/mail/..." adds the ABSMailAPI.jar hint.
            if (ncdf.getMessage() != null && ncdf.getMessage().indexOf("obvatia/reportserver") >= 0)
                ExceptionHandlerServer.addToLogOnly("Error initializing server: reportserver.jar not found!", 3);
            if (ncdf.getMessage() != null && ncdf.getMessage().indexOf("obvatia/mail") >= 0)
                ExceptionHandlerServer.addToLogOnly("Error initializing server: ABSMailAPI.jar not found!", 3);
            // Exit application
            System.exit(0);
        } catch (Throwable thr) {
            ExceptionHandlerServer.addToLogOnly("Error initializing server:" + thr + " " + thr.getMessage(), 3);
            // Exit application
            System.exit(0);
        }
    }

    // Returns null while no context is set. When several beans match the type, it retries by bean
    // name, which is the simple class name decapitalised: ServerMgr becomes serverMgr, while
    // URLMgr stays URLMgr because its first two letters are upper case. A failure in that retry is
    // logged and rethrown.
    public static <T> T getBean(Class<T> clazz) {
        if (applicationContext == null)
            return null;
        try {
            return applicationContext.getBean(clazz);
        } catch (NoUniqueBeanDefinitionException nubde) {
            try {
                return applicationContext.getBean(Introspector.decapitalize(clazz.getSimpleName()), clazz);
            } catch (Exception e) {
                logger.error("", e);
                throw e;
            }
        }
    }

    // Same lookup, passing constructor or factory arguments. The result of the name-based fallback
    // is cast to T unchecked, and its failures are not logged.
    public static <T> T getBean(Class<T> clazz, Object... arg) {
        if (applicationContext == null)
            return null;
        try {
            return applicationContext.getBean(clazz, arg);
        } catch (NoUniqueBeanDefinitionException e) {
            return (T) applicationContext.getBean(Introspector.decapitalize(clazz.getSimpleName()), arg);
        }
    }

    public static ApplicationContext getApplicationContext() {
        return applicationContext;
    }

    // Replaces the shared context used by every getBean call.
    public static void setApplicationContext(ApplicationContext applicationContext) {
        Main.applicationContext = applicationContext;
    }
}
