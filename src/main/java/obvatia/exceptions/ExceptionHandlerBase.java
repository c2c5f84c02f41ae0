/*
 * Keeps the process-wide state that the exception handlers share: the working mode and the log4j2
 * logger that every message goes through. All of it is static. The mode and the logger are
 * volatile, so a change made by one thread is seen by the others, and the lazily built error log
 * queue is guarded by the class lock. Subclasses write through log, which maps the numeric levels
 * to log4j2 levels.
 */
package obvatia.exceptions;

import obvatia.util.MessageQueueThread;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Common part of the exception handlers: the working mode (server, GUI, debug) and the error log
 * that the messages are written to (log4j2, configured by Config/log4j2.xml).
 */
public class ExceptionHandlerBase {

    /** Runs as a server without a window: errors are only logged. */
    public static final int SERVER_MODE = 0;
    /** Runs with the server window: errors may be shown in dialogs. */
    public static final int GUI_MODE = 1;
    /** Runs from a development environment: version checks and scripts are skipped. */
    public static final int DEBUG_MODE = 2;

    public static final int LEVEL_INFO = 1;
    public static final int LEVEL_WARNING = 2;
    public static final int LEVEL_ERROR = 3;

    /**
     * Starts as SERVER_MODE, so no dialog appears until setWorkingMode switches to GUI_MODE.
     */
    private static volatile int workingMode = SERVER_MODE;
    private static volatile Logger errorLogger = LogManager.getLogger("ServerErrorLog");
    private static volatile MessageQueueThread errorLog;

    protected ExceptionHandlerBase() {
    }

    public static int getWorkingMode() {
        return workingMode;
    }

    public static void setWorkingMode(int mode) {
        workingMode = mode;
    }

    public static boolean isDebugWorkingMode() {
        return workingMode == DEBUG_MODE;
    }

    public static boolean isGUIWorkingMode() {
        return workingMode == GUI_MODE;
    }

    /** The queue of lines of the error log, for writers that add raw lines. */
    public static synchronized MessageQueueThread getErrorLog() {
        // Created on first use under the current logger's name. setErrorLog clears it, so the next
        // call builds a new queue under the new name.
        if (errorLog == null) {
            errorLog = new MessageQueueThread(errorLogger.getName());
        }
        return errorLog;
    }

    protected static synchronized void setErrorLog(String logName) {
        errorLogger = LogManager.getLogger(logName);
        errorLog = null;
    }

    /** Level 1 info, 2 warning, 3 error. */
    protected static Level toLevel(int level) {
        // For example, 3 or 5 map to ERROR, 2 maps to WARN, and 1, 0 or any negative value map to
        // INFO.
        return level >= LEVEL_ERROR ? Level.ERROR : level == LEVEL_WARNING ? Level.WARN : Level.INFO;
    }

    protected static void log(int level, String msg, Throwable ex) {
        // A null message becomes an empty string; ex may be null for plain messages.
        errorLogger.log(toLevel(level), msg == null ? "" : msg, ex);
    }

    /** The exception and all its causes, outermost first. */
    public static List<Throwable> retrieveExceptionsList(Throwable ex) {
        List<Throwable> list = new ArrayList<>();
        // The contains check stops the walk when a cause chain loops back on itself, which would
        // otherwise never end. A null ex gives an empty list.
        for (Throwable t = ex; t != null && !list.contains(t); t = t.getCause()) {
            list.add(t);
        }
        return list;
    }

    /** Text of the exception for the user: its message, else its class name. */
    protected static String getText(Throwable ex) {
        if (ex == null) {
            return "";
        }
        // An exception whose message is null or empty yields its fully qualified class name
        // instead, for example java.lang.NullPointerException.
        return ex.getMessage() != null && !ex.getMessage().isEmpty() ? ex.getMessage() : ex.getClass().getName();
    }
}
