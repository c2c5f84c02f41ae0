/*
 * Runs one server diagnostics session. start switches on the configured diagnostics: begin thread
 * and heap dumps, scans extra logging, transaction debug logging, system settings export, method
 * execution time logging and database debugging. It also launches a DiagnosticsThread that holds
 * this object as its Stoppable. stop switches these off, takes the end dumps and packs everything
 * into one zip. The started flag guards both methods, so repeated calls do nothing, and start must
 * run first because it sets the dump file names, the session id and the exported settings list
 * that stop and zipDiagnosticFiles read again.
 */
package obvatia.diagnostics;

import obvatia.bl.AbsExecutionTimeLoggerPointcut;
import obvatia.bl.ApplicationPropertiesMonitoringThread;
import obvatia.dal.transactiondebug.TransactionDebugLogger;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.ABSFileUtils;
import obvatia.util.ABSFolders;
import obvatia.util.ExceptionHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ServerDiagnostics implements Stoppable {

    /**
     * True between a start that got past its guard and the next stop; stop checks it, so a second
     * stop, or a stop without a start, returns at once.
     */
    private boolean started;
    /**
     * Session id, empty until start; it is built into the dump file names, the transaction log
     * name and the zip name.
     */
    private String id = "";
    private DiagnosticsThread serverDiagnosticsThread;
    private String fileNameThreadDumpBegin;
    private String fileNameThreadDumpEnd;
    private String fileNameHeapDumpBegin;
    private String fileNameHeapDumpEnd;
    /**
     * Paths returned by the system settings export; stays null when the export is off or throws,
     * which the isEmpty checks in zipDiagnosticFiles allow for.
     */
    private List<String> filesPlantsSystemSettings;
    /**
     * These four flags are copied from the configuration at start so that stop undoes exactly what
     * start switched on.
     */
    private boolean serverHeapStart;
    private boolean serverThreadStart;
    private boolean transactionLogStart;
    private boolean scansLoggingStart;
    private ApplicationServerDiagnosticsConfiguration applicationServerDiagnosticsConfiguration;
    @Autowired
    private AbsExecutionTimeLoggerPointcut absExecutionTimeLoggerPointcut;

    private DatabaseSettingsCache databaseSettingsCache;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;


    /**
     * Does nothing if a session is already running; maximumDuration is handed unchanged to the
     * DiagnosticsThread together with this object.
     */
    public void start(String id, String userName, long maximumDuration, ApplicationServerDiagnosticsConfiguration applicationServerDiagnosticsConfiguration) {
        if (this.started) {
            return;
        }

        this.applicationServerDiagnosticsConfiguration = applicationServerDiagnosticsConfiguration;

        this.serverHeapStart = applicationServerDiagnosticsConfiguration.isServerHeapStart();
        this.serverThreadStart = applicationServerDiagnosticsConfiguration.isServerThreadStart();
        this.transactionLogStart = applicationServerDiagnosticsConfiguration.isTransactionLogStart();
        this.scansLoggingStart = applicationServerDiagnosticsConfiguration.isScansLogStart();
        this.id = id;

        if (applicationServerDiagnosticsConfiguration.isLogDatabaseDebugging()) {
            ApplicationPropertiesMonitoringThread.getInstance().handleDatabaseDebugging(true, 30);
        }

        started = true;
        String logFolder = ABSFolders.getInstance().getLogFolder();

        // For id "s1" the begin thread dump is logFolder + "threaddump-s1-begin.tdump"; the log
        // folder string is concatenated as is, with no separator added.
        fileNameThreadDumpBegin = logFolder + "threaddump-" + id + "-begin.tdump";
        fileNameThreadDumpEnd = logFolder + "threaddump-" + id + "-end.tdump";
        fileNameHeapDumpBegin = logFolder + "heapdump-" + id + "-begin.hprof";
        fileNameHeapDumpEnd = logFolder + "heapdump-" + id + "-end.hprof";

        // Unlike the dump names, the export target gets File.separatorChar appended to the log
        // folder; the list the export returns is kept for zipping and later deletion.
        String fileNameExportSystemSettings = logFolder + File.separatorChar;

        if (serverThreadStart) {
            Diagnostics.createThreadDump(fileNameThreadDumpBegin);
        }

        if (serverHeapStart) {
            Diagnostics.createHeapDump(fileNameHeapDumpBegin, false);
        }

        if (scansLoggingStart) {
            databaseSettingsCache.enableScansExtralogging(true);
        }

        if (applicationServerDiagnosticsConfiguration.isExportSystemSettings()) {
            try {
                this.filesPlantsSystemSettings = systemSettingsAndModulesMgr.exportSystemSettings(fileNameExportSystemSettings);
            } catch (Exception e) {
                // Export failures go to ExceptionHandlerServer, and a ServerArchipelException
                // thrown from there is dropped, so the session still starts.
                try {
                    ExceptionHandlerServer.handle(e);
                } catch (ServerArchipelException ex) {
                }
            }
        }

        // Failures while enabling transaction debug logging are dropped in the same way, and the
        // rest of start still runs.
        try {
            if (this.transactionLogStart) {
                TransactionDebugLogger.getInstance().enableLogging(true, userName, id, true, applicationServerDiagnosticsConfiguration.getTransactionDebugParameters());
            }
        } catch (IOException ioe) {

        } catch (ServerArchipelException see) {

        }

        // The thread is started only after all logging is switched on; stop calls requestStop on
        // it.
        this.serverDiagnosticsThread = new DiagnosticsThread(maximumDuration, this, "ServerDiagnostics");
        this.serverDiagnosticsThread.start();

        if (applicationServerDiagnosticsConfiguration.isLogMethodExecutionTime()) {
            absExecutionTimeLoggerPointcut.setShouldLogExecutionTime(true);
        }
    }


    /**
     * Undoes start in a fixed order: stops the thread, switches off scans and transaction logging,
     * takes the end dumps, then zips, so the end dumps already exist when the file list is zipped.
     */
    @Override
    public synchronized void stop() {
        if (!this.started) {
            return;
        }

        this.started = false;
        this.serverDiagnosticsThread.requestStop();

        if (this.scansLoggingStart) {
            databaseSettingsCache.enableScansExtralogging(false);
        }

        try {
            if (this.transactionLogStart) {
                TransactionDebugLogger.getInstance().enableLogging(false);
            }
        } catch (IOException ioe) {

        } catch (ServerArchipelException see) {

        }

        if (this.serverThreadStart) {
            Diagnostics.createThreadDump(fileNameThreadDumpEnd);
        }

        if (this.serverHeapStart) {
            Diagnostics.createHeapDump(fileNameHeapDumpEnd, false);
        }

        zipDiagnosticFiles();

        // Reset unconditionally, whether or not start enabled it.
        absExecutionTimeLoggerPointcut.setShouldLogExecutionTime(false);

        if (applicationServerDiagnosticsConfiguration.isLogDatabaseDebugging()) {
            ApplicationPropertiesMonitoringThread.getInstance().handleDatabaseDebugging(false, -1);
        }
    }

    /**
     * Collects the session's files into one zip in the log folder, named by
     * Diagnostics.getApplicationServerDiagnosticsFileZipName(id), then deletes the per-session
     * files; the four dump paths are added whether or not those dumps were taken.
     */
    protected void zipDiagnosticFiles() {
        String logFolder = ABSFolders.getInstance().getLogFolder();

        List<String> files = new ArrayList<String>();
        String serverErrorLog = logFolder + ExceptionHandler.getFileName("", "ServerErrorLog");
        files.add(serverErrorLog);

        // The transaction log path comes from the session id, as ExecutedTransactionsLog_<id>.log
        // in the log folder.
        String transactionDebugLog = logFolder + "ExecutedTransactionsLog_" + this.id + ".log";
        files.add(transactionDebugLog);

        files.add(this.fileNameThreadDumpBegin);
        files.add(this.fileNameThreadDumpEnd);
        files.add(this.fileNameHeapDumpBegin);
        files.add(this.fileNameHeapDumpEnd);

        if (!ABSCollectionsUtils.isEmpty(this.filesPlantsSystemSettings)) {
            files.addAll(this.filesPlantsSystemSettings);
        }

        // Stays null unless database debugging is on and the folder listing succeeds; the deletion
        // step checks for null.
        List<String> databaseHealthCheckReportFiles = null;

        if (applicationServerDiagnosticsConfiguration.isLogDatabaseDebugging()) {
            // Only regular files whose name contains DatabaseHealthCheckReport_ are taken; a
            // listing failure is logged and zipping goes on without them.
            try (Stream<Path> logFiles = Files.list(Paths.get(logFolder))) {
                databaseHealthCheckReportFiles = logFiles.map(Path::toFile).filter(File::isFile)
                        .filter(file -> file.getName().contains("DatabaseHealthCheckReport_")).map(File::getAbsolutePath).collect(Collectors.toList());

                files.addAll(databaseHealthCheckReportFiles);
            } catch (IOException e) {
                ExceptionHandlerServer.handleWithLogOnly(e, "An exception has occurred while trying to retrieve database healthcheck report files!");
            }
        }

        // Rolling server logs are read from getLogFolderNEW rather than getLogFolder; listFiles
        // returns null when the path is not a readable directory, hence the check.
        File dirLog = new File(ABSFolders.getInstance().getLogFolderNEW());
        File[] dirLogFiles = dirLog.listFiles();
        if (dirLogFiles != null) {
            for (File file : dirLogFiles) {
                if (file.getName().contains("ServerRollingFile")) {
                    files.add(file.getAbsolutePath());
                }
            }
        }

        // Deletion shares this try with zipping, so if zipFiles throws an IOException nothing is
        // deleted; the server error log and rolling files are archived but never deleted.
        try {
            ABSFileUtils.zipFiles(files, logFolder + Diagnostics.getApplicationServerDiagnosticsFileZipName(this.id));
            ABSFileUtils.deleteFileIfExists(new File(transactionDebugLog));
            ABSFileUtils.deleteFileIfExists(new File(this.fileNameThreadDumpBegin));
            ABSFileUtils.deleteFileIfExists(new File(this.fileNameThreadDumpEnd));
            ABSFileUtils.deleteFileIfExists(new File(this.fileNameHeapDumpBegin));
            ABSFileUtils.deleteFileIfExists(new File(this.fileNameHeapDumpEnd));

            if (!ABSCollectionsUtils.isEmpty(this.filesPlantsSystemSettings)) {
                for (String s : this.filesPlantsSystemSettings) {
                    ABSFileUtils.deleteFileIfExists(new File(s));
                }
            }

            if (applicationServerDiagnosticsConfiguration.isLogDatabaseDebugging() && databaseHealthCheckReportFiles != null) {
                databaseHealthCheckReportFiles.stream().map(File::new).forEach(ABSFileUtils::deleteFileIfExists);
            }

        } catch (IOException e) {
            ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());

        }

    }

    public boolean isStarted() {
        return this.started;
    }


}
