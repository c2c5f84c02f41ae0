/*
 * Starts the server GUI and keeps it connected to a remote server manager. The constructor reads
 * an optional install folder, sets up the working folders, the error log and a splash screen,
 * loads application.properties, builds the FrameServer window and then starts connecting. A
 * background ThreadConnect retries until the configured Delay runs out or cancel() is called, then
 * reports through connectFinished. Server calls go through dynamic proxies whose RemoteBridgeProxy
 * handlers call back into invoke(), which forwards to the remote bridge found from NSHost and
 * NSPort. The static fields are shared by all these paths, so the constructor must run first.
 */
package obvatia.forms;

import obvatia.bl.IServerMgr;
import obvatia.bl.ServerConfig;
import obvatia.bl.VersionEnum;
import obvatia.bl.database.IDBTool;
import obvatia.callback.ICallbackManager;
import obvatia.callback.server.CallbackThreadFrameServer;
import obvatia.exceptions.ExceptionHandlerBase;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.proxy.IRemoteBridge;
import obvatia.proxy.IRemoteBridgeClientInvoker;
import obvatia.proxy.ProxyAppServerCommon;
import obvatia.proxy.ProxyServerUI;
import obvatia.proxy.RemoteBridgeProxy;
import obvatia.proxy.RemoteInvocation;
import obvatia.proxy.RemoteInvocationResult;
import obvatia.util.ABSCalendar;
import obvatia.util.ABSFolders;
import obvatia.util.ABSProperties;
import obvatia.util.ABSResourceBundle;
import obvatia.util.JasyptConfig;
import obvatia.util.ServerPropertiesImpl;
import obvatia.util.StartScreen;

import java.awt.Cursor;
import java.lang.reflect.Proxy;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;

import javax.naming.NamingException;
import javax.swing.JOptionPane;

import org.jasypt.encryption.StringEncryptor;

public class MainUI implements IRemoteBridgeClientInvoker {
	/**
	 * Seconds to wait between retry attempts; it also divides the Delay to size maxAttempts.
	 */
	private static final int secsToWait = 10;

    /**
     * Built lazily by getServerManager; while it is null, each connect attempt rebuilds the bridge
     * and the proxy.
     */
    private static IServerMgr serverManager = null;
    private static IRemoteBridge remoteBridge;
    private static ProxyServerUI serverUI;
    /**
     * Set first in the constructor and passed to every RemoteBridgeProxy as its invoker, so
     * proxies made before that would carry null.
     */
    private static MainUI thisObj;
    private static FrameServer frameServer = null;
    private static ABSProperties props = null;
    private ABSResourceBundle res;
    private ABSFolders _folders = new ABSFolders();
    /**
     * Written by cancel() and connect() and polled by ThreadConnect during its waits between
     * attempts.
     */
    private boolean _cancelled = true;
    /**
     * Total retry window in seconds, from the Delay property; zero means a single attempt.
     */
    private int _delaySeconds;


    /**
     * Errors before the window exists show a dialog and end the JVM, while a failed first connect
     * is only logged because ThreadConnect reports its own outcome.
     */
    public MainUI(String[] args) {

        thisObj = this;
        String installFolder = null;
        StartScreen splashScreen = null;

        try {
            // Enforce initialization of properties
            ServerPropertiesImpl.getInstance();

            if (args != null) {
                for (int i = 0; i < args.length; i++) {
                    // The four flag spellings match case-insensitively and the next argument is
                    // taken as the folder, so "-I /opt/srv" sets installFolder to "/opt/srv"; a
                    // flag with no value after it shows usage and exits, and other arguments are
                    // ignored.
                    if ("-Install".equalsIgnoreCase(args[i]) || "/Install".equalsIgnoreCase(args[i])
                            || "-I".equalsIgnoreCase(args[i]) || "/I".equalsIgnoreCase(args[i])) {

                        if (args.length > i + 1) {
                            ++i;
                            installFolder = args[i];
                        } else {
                            showHelpUsage();
                        }
                    }
                }
            }

            // The folders must be set before the log file name and the property file path, since
            // both are derived from them.
            initWorkingFolders(installFolder);
            ExceptionHandlerServer.setLogFileName(_folders.getLogFolder(), "ServerGUIErrorLog");

            ServerConfig.initUI();
            splashScreen = new StartScreen();
            splashScreen.setVisible(true);
            splashScreen.setCursor(new Cursor(Cursor.WAIT_CURSOR));
            // Error dialogs use the splash screen as parent until initializeFrameServer swaps in
            // the main window.
            ExceptionHandlerServer.setMainFrameServer(splashScreen);

            props = new ABSProperties();
            props.load(getPropertyFileName());
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithDialog(ex, "Cannot start Server GUI");
            System.exit(0);
        }

        initializeFrameServer(splashScreen, this);
		
        try {
            connect();
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }

    }


    /**
     * Any failure while building the window shows a dialog and exits, including a missing
     * DBPassword, which makes getDecryptedValue throw.
     */
    private static void initializeFrameServer(StartScreen splashScreen, MainUI mainUI) {
        try {
            frameServer = new FrameServer(mainUI, null);
            serverUI = new ProxyServerUI(frameServer);
            frameServer.setUserNamePassword(props.getProperty("DBUser"),
                    getDecryptedValue(props.getProperty("DBPassword")));
            
            frameServer.setVisible(true);
            ExceptionHandlerServer.setMainFrameServer(frameServer);
            ExceptionHandlerBase.setWorkingMode(ExceptionHandlerBase.GUI_MODE);
            splashScreen.setVisible(false);
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithDialog(ex, "Cannot start Server GUI");
            System.exit(0);
        }

    }
    
    /**
     * Removes the ENC( wrapper before decrypting, so "ENC(abc)" is decrypted as "abc"; replace
     * drops every occurrence of each marker, not just the outer pair.
     */
    private static String getDecryptedValue(String encryptedValue) {
        StringEncryptor encryptor = JasyptConfig.createEncryptor();
        return encryptor.decrypt(encryptedValue.replace("ENC(", "")
                                        .replace(")", ""));

    }
  
    

    /**
     * Called once at the end of ThreadConnect.run with the final result. The title is filled only
     * when the server reports state 2, and errors while reading it are logged and leave the title
     * as it was.
     */
    public void connectFinished(boolean connected) {

        if (connected) {
            serverUI.showState(6);
            try {
                if (serverManager != null) {
                    int stateNS = serverManager.getServerState();

                    if (stateNS == 2) {
                        int portNumber = 1099;
                        try {
                            // A non-numeric NSPort is logged and the title falls back to 1099.
                            portNumber = Integer.parseInt(props.getProperty("NSPort", "1099"));
                        } catch (NumberFormatException ex) {
                            ExceptionHandlerServer.handleWithLogOnly(ex, "");
                        }

                        serverUI.setTitle(props.getProperty("NSHost", "localhost"), portNumber,
                                serverManager.getDBSid(), serverManager.getDBUser(), retrieveRestPortNumberFromProperties());
                    }
                }

            } catch (Exception ex) {
                ExceptionHandlerServer.handleWithLogOnly(ex, "");
            }
        } else {
            serverUI.addMessage("Server does not respond. Check for errors.");
            serverUI.showState(5);
        }
    }

    /**
     * A missing server.port makes parseInt(null) throw NumberFormatException, so the 50117 default
     * covers both an absent and a malformed value.
     */
    private int retrieveRestPortNumberFromProperties() {
        int restPortNumber = 50117;
        try {
            restPortNumber = Integer.parseInt(props.getProperty("server.port"));
        } catch (NumberFormatException ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }
        return restPortNumber;
    }


    /**
     * Properties are reloaded on every call so file edits apply on reconnect; if the load or the
     * Delay parse fails, _cancelled stays true, state 5 is shown and no thread starts.
     */
    public void connect() {
        try {
            props.clear();
            props.load(getPropertyFileName());
            _delaySeconds = Integer.parseInt(props.getProperty("Delay", "0"));
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
            _cancelled = true;
            serverUI.showState(5);
            return;
        }

        // Cleared before the thread starts so that an earlier cancel does not stop the new
        // attempts.
        _cancelled = false;
        serverUI.showState(4);

        MainUI.ThreadConnect thr = new ThreadConnect();
        thr.start();
    }


    public void cancel() {
        _cancelled = true;
    }


    class ThreadConnect extends Thread {
        int maxAttempts = 1;
        boolean connected = false;

        public ThreadConnect() {
            if (_delaySeconds == 0) {
                maxAttempts = 1;
            } else {
                // Delay 25 gives 25/10+1 = 3 attempts; Delay 5 gives 0+1 = 1 attempt, the same as
                // Delay 0.
                maxAttempts = (_delaySeconds / secsToWait) + 1;
            }
        }

        public void run() {
            Calendar cal = ABSCalendar.getInstance();
            cal.add(Calendar.SECOND, _delaySeconds);
            // The deadline is now plus Delay; it is checked only from the second attempt on, so
            // the first attempt always runs.
            Date timeEnd = cal.getTime();
            int attempt = 0;

            while (!connected && (attempt < maxAttempts)) {
                connected = false;
                Date timeNow = new Date();

                if ((timeNow.after(timeEnd)) && (attempt > 0)) break;

                attempt++;

                try {
                    // getServerManager builds the bridge only while serverManager is null, so
                    // after a failed showServerState the next attempt reuses the existing proxy.
                    getServerManager();
                    frameServer.showServerState();
                    connected = true;
                } catch (Exception ex) {
                    ExceptionHandlerServer.handleWithLogOnly(ex, "");
                }

                // Wait secsToWait seconds before retrying, checking for cancellation every half second
                if (!(connected) && (attempt < maxAttempts)) {
                    try {
                        serverUI.addMessage("Server does not(yet) respond, Automatic Retry");

                        int seconds = secsToWait;

                        // 2 * 10 = 20 half-second sleeps make the 10-second wait; checking before
                        // and after each sleep lets a cancel end the thread within about half a
                        // second, without calling connectFinished.
                        for (int s = 0; s < 2 * seconds; s++) {
                            if (_cancelled) {
                                serverUI.addMessage("Retry cancelled");
                                serverUI.showState(5);
                                return;
                            } else {
                                sleep(500);
                            }

                            if (_cancelled) {
                                serverUI.addMessage("Retry cancelled");
                                serverUI.showState(5);
                                return;
                            }
                        }
                    } catch (InterruptedException ie) {
                        // Restores the interrupt flag; the loop then moves on to its next attempt.
                        Thread.currentThread().interrupt();
                    } catch (Exception ex) {
                        ExceptionHandlerServer.handleWithLogOnly(ex, "");
                    }
                }
            }

            connectFinished(connected);
        }
    }


    /**
     * Default folder settings are always applied first, and an install folder, when given,
     * overrides them.
     */
    private void initWorkingFolders(String installFolder) throws java.lang.Exception {
        _folders.initFolderSettings();

        if (installFolder != null) {
            _folders.initFolderSettings(installFolder);
        }
    }


    /**
     * The file name is appended with no separator, so the config folder string has to end with
     * one.
     */
    private String getPropertyFileName() {
        // return properties file

        return _folders.getConfigFolder() + "application.properties";
    }


    /**
     * The bundle is loaded here because this runs from the constructor before res is set; the
     * dialog is followed by a JVM exit.
     */
    private void showHelpUsage() {
        String usage;

        if (res == null) {
            res = ABSResourceBundle.getBundle("FrameServer_Res");
        }

        usage = res.getString("msgHelp0") + ": java " + VersionEnum.SERVER_IMPL.getClassToInstantiate() + " <" +
                res.getString("msgHelp1") + ">" + "\n-i or -Install." + res.getString("msgHelp2") +
                " -I /k:/sever/lib -install " + res.getString("msgHelp3") + "\n" + "-h or -Help -" +
                res.getString("msgHelp4");

        JOptionPane.showMessageDialog(null, usage);
        System.exit(0);
    }


    /**
     * Static synchronized, so two threads calling at once cannot both build a bridge and callback
     * thread.
     */
    public synchronized static IServerMgr getServerManager() throws NamingException {

        if (serverManager == null) {
            initializeServerManager();
        }

        return serverManager;
    }


    /**
     * Also pushes the manager to the window, so frameServer must already exist.
     */
    public synchronized static void setServerManager(IServerMgr aServerManager) {
        serverManager = aServerManager;
        frameServer.setServerManager(serverManager);
    }


    /**
     * The bridge is stored before the proxy is made because proxy calls go through invoke(), which
     * uses remoteBridge. A non-numeric NSPort throws here instead of falling back. The callback
     * thread is named with the current time in milliseconds, started and handed to the window.
     */
    private static void initializeServerManager() throws NamingException {
        remoteBridge = ProxyAppServerCommon.retreiveRemoteBridgeServerMgr(true,
                props.getProperty("NSHost"),
                Integer.parseInt(props.getProperty("NSPort", "1099")));
        serverManager = getServerMgrProxy();
        frameServer.setServerManager(serverManager);

        String callBackObjectServerIdentifier = "" + System.currentTimeMillis();
        CallbackThreadFrameServer cb = new CallbackThreadFrameServer(callBackObjectServerIdentifier, frameServer);
        cb.start();
        frameServer.setCallbackThreadFrameServer(cb);
    }


    public String getLookupServer(Properties props) {
        String strLookup;

        String
                host = (props.getProperty("NSHost") == null) ? "localhost" : props.getProperty("NSHost");

        strLookup = "rmi://" + host + ":" + props.getProperty("NSPort", "1099") + "/ServerManager";

        props = null;

        return strLookup;
    }


    /**
     * Reads its own copy of the file and returns null if loading fails, since the error is only
     * logged.
     */
    public String getServerName() throws Exception {
        ABSProperties properties = null;
        String host = null;

        try {
            properties = new ABSProperties();
            properties.load(getPropertyFileName());
            host = (properties.getProperty("NSHost") == null) ? "localhost" : properties.getProperty("NSHost");
            host = host + ":" + properties.getProperty("NSPort", "1099");
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }

        return host;
    }


    public static void main(String[] args) {
        // Set before any UI code runs so that Arrays.sort uses the legacy merge sort for the whole
        // process.
        System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
        new MainUI(args);
    }


    /**
     * Every RemoteBridgeProxy routes through here; any Throwable, including a null remoteBridge
     * before connecting, is handled and turned into a null result instead of being thrown.
     */
    public RemoteInvocationResult invoke(RemoteInvocation invocation) throws Exception {
        try {
            return remoteBridge.invoke(invocation);
        } catch (Throwable ex) {
            ExceptionHandlerServer.handle(ex);
            return null;
        }
    }
    
    
    /**
     * Each call makes a new proxy; all of them share thisObj as the invoker.
     */
    public static IServerMgr getServerMgrProxy() {
        return (IServerMgr) Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(),
                new Class[]{IServerMgr.class},
                new RemoteBridgeProxy(IServerMgr.class, thisObj));
    }


    public static ICallbackManager getCallbackManagerProxy() {
        return (ICallbackManager) Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(),
                new Class[]{ICallbackManager.class},
                new RemoteBridgeProxy(ICallbackManager.class, thisObj));
    }


    public static IDBTool getDBToolProxy() {
        return (IDBTool) Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(),
                new Class[]{IDBTool.class},
                new RemoteBridgeProxy(IDBTool.class, thisObj));
    }

}
