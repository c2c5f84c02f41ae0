/*
 * Holds one process-wide set of printing settings that callers fill through synchronized setters
 * before use, and does two kinds of work with them. connectReportServer reads the report server
 * host and RMI port and opens a plain TCP socket to check that something answers there within five
 * seconds. The export and URL methods build their exception through noEngine, which puts the
 * workstation, its cluster and the logging info into the message. The two static print methods
 * share runPrintBatch, which starts the configured batch as a child process, waits for it and
 * writes its exit code to the given log.
 */
package obvatia.newprintingengine;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;

import obvatia.bl.applicationaccess.ReportServerCluster;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.MessageQueueThread;

/**
 * STAND-IN for the printing engine. The reports (.rpt) are rendered by an external report server
 * that the application server reaches over RMI; that renderer is not part of this program and no
 * served package does its work. This stand-in keeps the engine's settings (report server, SSL,
 * workstation and its cluster, logging info), checks that the report server is reachable, and
 * runs the plant's ASCII print batch; rendering, exporting and report URLs end with a
 * ServerArchipelException that says no report engine is present, which the callers handle as a
 * failed report server.
 */
public final class PrintingEngineManager {

    /**
     * Created eagerly when the class loads, so getInstance never returns null and every caller
     * shares the same settings.
     */
    private static final PrintingEngineManager INSTANCE = new PrintingEngineManager();
    /**
     * Upper bound for the reachability check in connectReportServer; a host that neither accepts
     * nor refuses within 5000 ms fails with a SocketTimeoutException.
     */
    private static final int CONNECT_TIMEOUT_MS = 5000;

    /** Who asked for a report: the application server (name, port) or a user at a workstation. */
    public static class DbLoggingInfo {
        private final String appServerName;
        private final int appServerPort;
        private final String sysUser;
        private final String workstationCode;
        private final String businessUnitCode;

        public DbLoggingInfo(String appServerName, int appServerPort) {
            this(appServerName, appServerPort, null, null, null);
        }

        public DbLoggingInfo(String sysUser, String workstationCode, String businessUnitCode) {
            this(null, 0, sysUser, workstationCode, businessUnitCode);
        }

        /**
         * Shared by both public constructors; the side a constructor does not use is left null, or
         * 0 for the port.
         */
        private DbLoggingInfo(String appServerName, int appServerPort, String sysUser, String workstationCode, String businessUnitCode) {
            this.appServerName = appServerName;
            this.appServerPort = appServerPort;
            this.sysUser = sysUser;
            this.workstationCode = workstationCode;
            this.businessUnitCode = businessUnitCode;
        }

        @Override
        public String toString() {
            // An application-server name wins: ("app", 1099) prints "app:1099", while a user entry
            // ("u", "WS1", "BU1") prints "u@WS1/BU1"; missing user parts print as "null".
            return appServerName != null ? appServerName + ":" + appServerPort
                : sysUser + "@" + workstationCode + "/" + businessUnitCode;
        }
    }

    private boolean serverContext;
    private boolean rptSrvClusterDebug;
    private boolean reportServerSSLEnabled;
    /**
     * Read together with reportServerRMIport by connectReportServer; both must be set, with a
     * non-empty name and a port above zero, before that call.
     */
    private String reportServerName;
    private int reportServerRMIport;
    private DbLoggingInfo dbLoggingInfo;
    private IAppServerInfoProvider reportServerClusterProvider;
    private Workstation workstation;
    private ReportServerCluster workstationCluster;

    private PrintingEngineManager() {
    }

    /**
     * Always returns the same instance, so settings stored by one part of the program are seen by
     * every other part.
     */
    public static PrintingEngineManager getInstance() {
        return INSTANCE;
    }

    public synchronized void setSERVER_CONTEXT(boolean serverContext) {
        this.serverContext = serverContext;
    }

    public synchronized void setRptSrvClusterDebug(boolean rptSrvClusterDebug) {
        this.rptSrvClusterDebug = rptSrvClusterDebug;
    }

    public synchronized void setDbLoggingInfo(DbLoggingInfo dbLoggingInfo) {
        this.dbLoggingInfo = dbLoggingInfo;
    }

    public synchronized void setReportServerClusterProvider(IAppServerInfoProvider provider) {
        this.reportServerClusterProvider = provider;
    }

    public synchronized void setReportServerName(String reportServerName) {
        this.reportServerName = reportServerName;
    }

    public synchronized void setReportServerRMIport(int reportServerRMIport) {
        this.reportServerRMIport = reportServerRMIport;
    }

    public synchronized void setReportServerSSLEnabled(boolean reportServerSSLEnabled) {
        this.reportServerSSLEnabled = reportServerSSLEnabled;
    }

    public synchronized void setWorkstationCode(Workstation workstation) {
        this.workstation = workstation;
    }

    public synchronized void setWorkstationCluster(ReportServerCluster cluster) {
        this.workstationCluster = cluster;
    }

    /** Checks that a report server is set and answers on its host and RMI port. */
    public void connectReportServer() throws ServerArchipelException {
        String host;
        int port;
        // Both fields are copied under the lock so a concurrent setter cannot mix an old host with
        // a new port, and the slow connect below runs without holding the lock.
        synchronized (this) {
            host = reportServerName;
            port = reportServerRMIport;
        }
        // Checked before any network work: a null or empty host, or a port of 0 or below, fails at
        // once, e.g. port 0 gives "... (host x, port 0)".
        if (host == null || host.isEmpty() || port <= 0) {
            throw new ServerArchipelException("No report server is set (host " + host + ", port " + port + ")");
        }
        // The socket only checks reachability: try-with-resources closes it as soon as connect
        // returns, and nothing is sent or read.
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
        } catch (IOException e) {
            throw new ServerArchipelException("Cannot connect to the report server " + host + ":" + port + ": " + e.getMessage(), e);
        }
    }

    /** Exports the report on the report server; see the class comment. */
    public void exportReportOnServer(ReportEngineNew ren, String workstationCode, boolean print) throws ServerArchipelException {
        throw noEngine(ren);
    }

    /** Exports the report in the given format and returns the file and its page count; see the class comment. */
    public List<String> exportReportOnServerAndReturnPageCount(ReportEngineNew ren, String workstationCode, String format,
            String printerName, int operation) throws ServerArchipelException {
        throw noEngine(ren);
    }

    /** Has the workstation's report server cluster render the report and sets its URL; see the class comment. */
    public String setReportURL(int operation, ReportEngineNew ren) throws ServerArchipelException {
        throw noEngine(ren);
    }

    /**
     * Builds the message from the current settings, e.g. cluster "C1" and workstation "W1" give
     * "... (cluster C1) at workstation W1 for u@W1/BU"; ren must not be null since its report name
     * is read, and a null dbLoggingInfo prints as "null".
     */
    private ServerArchipelException noEngine(ReportEngineNew ren) {
        String cluster = workstationCluster == null ? "" : " (cluster " + workstationCluster.getName() + ")";
        if (workstation != null) {
            cluster += " at workstation " + workstation.getCode();
        }
        return new ServerArchipelException("No report engine is available to render " + ren.getReportName() + cluster
            + " for " + dbLoggingInfo);
    }

    /**
     * Prints a text file through the plant's print batch for the workstation: runs the batch with
     * the workstation code, the document type, the file and the plant code as arguments.
     */
    public static void printAsciiFile(MessageQueueThread log, String printBatchPath, String workstationCode, String documentType,
            String fileName, String plantCode) {
        // The boolean result is dropped here, so only the log shows whether printing worked; the
        // fixed text "Print batch not found:" starts the log line when the batch is missing.
        runPrintBatch(log, printBatchPath, "Print batch not found:", workstationCode, documentType, fileName, plantCode);
    }

    /**
     * Prints a print job file on a printer through the plant's print batch: runs the batch with the
     * printer, the job name, the file and the plant code as arguments. True when the batch ended
     * well; a missing batch is logged with the given message.
     */
    public static boolean printAsciiFile2(MessageQueueThread log, String printBatchPath, String jobName, String fileName,
            String plantCode, String printer, String notFoundMessage) {
        // Arguments reach the batch in the order printer, job name, file, plant code, which
        // differs from the order printAsciiFile uses.
        return runPrintBatch(log, printBatchPath, notFoundMessage, printer, jobName, fileName, plantCode);
    }

    /**
     * Both callers put the file name third in args, which is why args[2] is read for the log
     * lines; a new caller must keep it in that position and pass at least three arguments.
     */
    private static boolean runPrintBatch(MessageQueueThread log, String printBatchPath, String notFoundMessage, String... args) {
        String fileName = args[2];
        // A null, empty or non-existent batch path is logged with the caller's message and returns
        // false without starting a process.
        if (printBatchPath == null || printBatchPath.isEmpty() || !new File(printBatchPath).exists()) {
            log.add(notFoundMessage + " " + printBatchPath + ", " + fileName);
            return false;
        }
        List<String> command = new java.util.ArrayList<>();
        command.add(printBatchPath);
        for (String arg : args) {
            // ProcessBuilder rejects null command elements, so a missing argument is passed as an
            // empty string and the other arguments keep their positions.
            command.add(arg == null ? "" : arg);
        }
        try {
            // Standard error is merged into standard output so that only one stream has to be
            // drained.
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            // Closing the batch's input gives it end-of-file at once, so a batch that reads its
            // input does not wait forever.
            process.getOutputStream().close();
            // The output is read and discarded until the batch closes it; without this, a batch
            // that writes a lot could block on a full pipe and waitFor would never return.
            process.getInputStream().transferTo(java.io.OutputStream.nullOutputStream());
            int exit = process.waitFor();
            log.add("Print batch " + printBatchPath + " for " + fileName + " ended with " + exit);
            // Only exit code 0 counts as success; e.g. exit 1 is logged as "ended with 1" and
            // returns false.
            return exit == 0;
        } catch (IOException e) {
            log.add("Print batch " + printBatchPath + " failed for " + fileName + ": " + e.getMessage());
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the calling thread still sees the interruption after
            // false is returned.
            Thread.currentThread().interrupt();
            log.add("Print batch " + printBatchPath + " interrupted for " + fileName);
        }
        return false;
    }
}
