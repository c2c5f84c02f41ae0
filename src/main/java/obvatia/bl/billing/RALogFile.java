/*
 * Opens a per-process log file under a folder tree built from the log folder, the calling
 * application, the plant code, the device code and, when given, the user name. Setup happens in
 * the constructor, and any failure is only logged and leaves no log file behind. Because of that,
 * every later write, close and setter call checks for a log file first and does nothing without
 * one.
 */
package obvatia.bl.billing;

import obvatia.bl.applicationaccess.ContextScheduleProcessLog;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.Session;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSFolders;

import java.io.File;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class RALogFile {
    private ScheduledProcessLogFile logProcessing;

    public RALogFile(Plant plant, String mobileDeviceCode, String username, Session session, String calledFromApplication, String processName) {
        start(plant, mobileDeviceCode, username, session, calledFromApplication, processName);
    }

    /**
     * Creates each folder level in turn with mkdir, which makes one level only, so each parent has
     * to exist before its child is made.
     */
    private void start(Plant plant, String mobileDeviceCode, String username, Session session, String calledFromApplication, String processName) {
        try {
            // An empty calledFromApplication adds nothing here, so the plant folder sits directly
            // under the log folder.
            String path = ABSFolders.getInstance().getLogFolder() + calledFromApplication;
            File dir = new File(path);
            if (!dir.isDirectory()) {
                dir.mkdir();
            }
            path = path + File.separatorChar + plant.getCode();
            dir = new File(path);
            if (!dir.isDirectory()) {
                dir.mkdir();
            }
            path = path + File.separatorChar + mobileDeviceCode;
            dir = new File(path + File.separatorChar);
            if (!dir.isDirectory()) {
                dir.mkdir();
            }
            // Without a user name, the device folder is the final directory.
            if (username != null) {
                path = path + File.separatorChar + username;
                dir = new File(path + File.separatorChar);
                if (!dir.isDirectory()) {
                    dir.mkdir();
                }
            }
            // File.getPath drops the trailing separator used above, and one is appended again when
            // the context is built.
            path = dir.getPath();
            // The empty name is turned into null only after it has been used in the path.
            if ("".equals(calledFromApplication)) {
                calledFromApplication = null;
            }
            // The process start time goes into the context with minute precision, in the pattern
            // yyyyMMdd_HH'h'mm.
            ContextScheduleProcessLog context =
                    new ContextScheduleProcessLog(processName, DateTimeFormatter.ofPattern("yyyyMMdd'_'HH'h'mm").format(LocalDateTime.now()), "", -1, path + File.separatorChar, session, plant, calledFromApplication, true, mobileDeviceCode);
            logProcessing = new ScheduledProcessLogFile(context);
        } catch (Exception ex) {
            ExceptionHandlerServer.
                    handleWithLogOnly(ex, "Error when create log RA file");
        }
    }

    /**
     * Writes with the default priority -1.
     */
    public void write(String s) {
        write(s, -1);
    }

    public void write(String s, int priority) {
        // Null when setup failed, so writes are silently dropped.
        if (logProcessing == null) {
            return;
        }
        try {
            // A failure to write is logged and not propagated to the caller.
            logProcessing.addMessageLinePlusNewLine(s, priority);
        } catch (ServerArchipelException ex) {
            ExceptionHandlerServer.
                    handleWithLogOnly(ex, "");
        }
    }

    /**
     * Ends the log file when one was created. A failure from end propagates to the caller.
     */
    public void close() throws ServerArchipelException {
        if (logProcessing != null) {
            logProcessing.end();
        }
    }

    public void setLoggingRouteControlId(boolean isLoggingRouteControlId) {
        if (logProcessing != null) {
            logProcessing.setLoggingRouteControlId(isLoggingRouteControlId);
        }
    }

    public void setRouteControlID(long routeControlID) {
        if (logProcessing != null) {
            logProcessing.setRouteControlID(routeControlID);
        }
    }
}
