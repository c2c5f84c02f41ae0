/*
 * Turns caught exceptions into logged ServerArchipelExceptions of a fitting subtype, and sends
 * plain messages to the log and to an optional server window. Every throwing handle overload ends
 * in handle(ex, msg), which logs first and then picks the thrown subtype from the exception's
 * class and SQL error code. handleWithLogOnly and handleWithDialog log without throwing. The
 * window given to setMainFrameServer serves two roles: as an IServerUI it receives the addToLog
 * messages, and as a Swing Component it is the parent of error dialogs.
 */
package obvatia.exceptions;

import obvatia.proxy.IServerUI;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.rmi.RemoteException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JOptionPane;


/**
 * Exception handler of the application server.
 * <ul>
 * <li>handle: logs the exception and throws it on as a ServerArchipelException,</li>
 * <li>handleWithLogOnly: logs it and returns,</li>
 * <li>addToLog: writes a message to the log and the server window, addToLogOnly: to the log only.</li>
 * </ul>
 */
public class ExceptionHandlerServer extends ExceptionHandlerBase {

    /**
     * Kept as a plain Object because it is tested both as IServerUI and as Component. When either
     * test fails, that use is skipped.
     */
    private static volatile Object mainFrameServer;
    /**
     * Starts false; only stopWritingMessagesToDatabase changes it here.
     */
    private static volatile boolean writingMessagesToDatabase;

    protected ExceptionHandlerServer() {
    }

    /** The window that shows the messages and is the parent of error dialogs. */
    public static void setMainFrameServer(Object frame) {
        mainFrameServer = frame;
    }

    public static void setLogFileName(String folder, String fileName) {
        // The file name becomes the log4j2 logger name, and the current error log queue is
        // dropped, so later messages go to that logger.
        setErrorLog(fileName);
    }

    /**
     * Logs the exception and throws it on: a ServerArchipelException as it is, any other exception
     * wrapped in one.
     */
    public static void handle(Throwable ex) throws ServerArchipelException {
        // Passes no message, so a ServerArchipelException is rethrown as the same instance.
        handle(ex, (String) null);
    }

    /** Logs the exception with the message and throws it on as a ServerArchipelException. */
    public static void handle(Throwable ex, String msg) throws ServerArchipelException {
        // Logs before any throw, so each call writes exactly one entry. Passing an exception
        // thrown from here to handle again logs it a second time.
        log(LEVEL_ERROR, msg != null && !msg.isEmpty() ? msg + ": " + getText(ex) : getText(ex), ex);
        // Rethrows unchanged only when there is no message to add, which keeps the original's
        // message and detail.
        if (ex instanceof ServerArchipelException && (msg == null || msg.isEmpty())) {
            throw (ServerArchipelException) ex;
        }
        if (ex instanceof ServerArchipelException) {
            // With a message, the exception is wrapped: the new message is msg, the detail is
            // copied from the original, and the original becomes the cause.
            throw new ServerArchipelException(msg, ((ServerArchipelException) ex).getDetailMessage(), ex);
        }
        // For example, an SQLException with error code 7 and message "bad" gets the detail "SQL
        // error 7: bad". Any other exception gets its getText as the detail.
        String detail = ex instanceof SQLException ? "SQL error " + ((SQLException) ex).getErrorCode() + ": " + ex.getMessage() : getText(ex);
        // These SQL checks come after the two ServerArchipelException branches, so only raw
        // SQLExceptions reach them.
        if (ex instanceof SQLException && ((SQLException) ex).getErrorCode() == 1403) {
            // no row: callers of a logged load catch it as such
            throw new NoDataFoundException(msg != null && !msg.isEmpty() ? msg : getText(ex), detail, ex);
        }
        if (ex instanceof SQLException && (((SQLException) ex).getErrorCode() == 1 || ((SQLException) ex).getErrorCode() == 23505)) {
            // a unique constraint broken (Oracle's error 1, H2's duplicate key): callers of a plain create catch it as such
            throw new UniqueConstrainedException(msg != null && !msg.isEmpty() ? msg : getText(ex), detail, ex);
        }
        if (ex instanceof SQLException && (((SQLException) ex).getErrorCode() == 54 || ((SQLException) ex).getErrorCode() == 50200)) {
            // a row locked by another session (Oracle's resource busy, H2's lock timeout): callers that lock with NOWAIT catch it
            throw new ResourceBusyException(msg != null && !msg.isEmpty() ? msg : getText(ex), detail);
        }
        // Everything else ends here, including SQLExceptions with other codes. Without a message,
        // the exception's own text is used as the message.
        throw new ServerArchipelException(msg != null && !msg.isEmpty() ? msg : getText(ex), detail, ex);
    }

    /** With logOnly the exception is only logged, else it is handled as by handle(ex). */
    public static void handle(Throwable ex, boolean logOnly) throws ServerArchipelException {
        if (logOnly) {
            handleWithLogOnly(ex, null);
        } else {
            handle(ex);
        }
    }

    /**
     * Logs the exception under the title with the message (in a dialog too, with showDialog); with
     * logOnly it returns, else it is thrown on as by handle(ex, msg).
     */
    public static void handle(Throwable ex, String title, String msg, boolean showDialog, boolean logOnly) throws ServerArchipelException {
        // For example, title "Save" with msg "failed" gives "Save: failed". An empty title gives
        // msg alone, and an empty msg gives title alone.
        String text = title == null || title.isEmpty() ? msg : (msg == null || msg.isEmpty() ? title : title + ": " + msg);
        // showDialog only counts when logOnly is set; the throwing path never shows a dialog.
        if (!logOnly) {
            handle(ex, text);
        } else if (showDialog) {
            handleWithDialog(ex, text);
        } else {
            handleWithLogOnly(ex, text);
        }
    }

    /** Logs the exception with the message and returns. */
    public static void handleWithLogOnly(Throwable ex, String msg) {
        log(LEVEL_ERROR, msg != null && !msg.isEmpty() ? msg + ": " + getText(ex) : getText(ex), ex);
    }

    /** Logs the exception and, in the server window, shows the message in a dialog. */
    public static void handleWithDialog(Throwable ex, String msg) {
        handleWithLogOnly(ex, msg);
        Object frame = mainFrameServer;
        // A dialog needs both a display and GUI mode; in server or debug mode, or when headless,
        // the exception is only logged. showMessageDialog is modal, so the calling thread waits
        // until the user closes it.
        if (!GraphicsEnvironment.isHeadless() && getWorkingMode() == GUI_MODE) {
            // A frame that is not a Component gives a null parent.
            JOptionPane.showMessageDialog(frame instanceof Component ? (Component) frame : null,
                    msg != null ? msg : getText(ex), "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    /** Writes the message and the stack trace of the exception to the log. */
    public static void writeExceptionToLog(Throwable ex, String msg) {
        handleWithLogOnly(ex, msg);
    }

    public static void addToLog(String msg) {
        // Defaults: to both the log and the window, at info level, with the time.
        addToLog(msg, false, LEVEL_INFO, true);
    }

    /** Level 1 info, 2 warning, 3 error. */
    public static void addToLog(String msg, int level) {
        addToLog(msg, false, level, true);
    }

    /** With onlyUI the message goes to the server window only; else to the log too. */
    public static void addToLog(String msg, boolean onlyUI) {
        addToLog(msg, onlyUI, LEVEL_INFO, true);
    }

    public static void addToLog(String msg, boolean onlyUI, int level, boolean withTime) {
        // Logs unless onlyUI is asked and a window is there to take the message. An onlyUI message
        // is therefore not lost when no IServerUI is set.
        if (!onlyUI || !(mainFrameServer instanceof IServerUI)) {
            log(level, msg, null);
        }
        if (mainFrameServer instanceof IServerUI) {
            // When withTime is set, the window line gets an HH:mm:ss prefix, for example "14:05:09
            // Started". The log entry written above has no such prefix.
            try {
                ((IServerUI) mainFrameServer).addMessage(withTime ? new SimpleDateFormat("HH:mm:ss").format(new Date()) + " " + msg : msg);
            } catch (RemoteException ex) {
                // An unreachable window is logged as a warning and otherwise ignored, so the
                // caller never sees the RemoteException.
                log(LEVEL_WARNING, "Server window not reached: " + ex.getMessage(), null);
            }
        }
    }

    /**
     * Skips the window whether or not one is set.
     */
    public static void addToLogOnly(String msg) {
        log(LEVEL_INFO, msg, null);
    }

    public static void addToLogOnly(String msg, int level) {
        log(level, msg, null);
    }

    /** Logs the used and the free memory of the server. */
    public static void displayTimeAndMemory(boolean onlyUI, String prefix) {
        Runtime rt = Runtime.getRuntime();
        // Used memory is total minus free, each in whole MB by integer division: 512 MB total with
        // 200 MB free gives 312 MB used. Through addToLog, the window line also gets the HH:mm:ss
        // prefix in front of prefix and the full date.
        addToLog(prefix + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " memory used "
                + (rt.totalMemory() - rt.freeMemory()) / (1024 * 1024) + " MB, free " + rt.freeMemory() / (1024 * 1024) + " MB, max "
                + rt.maxMemory() / (1024 * 1024) + " MB", onlyUI);
    }

    public static boolean isWritingMessagesToDatabase() {
        return writingMessagesToDatabase;
    }

    public static void stopWritingMessagesToDatabase() {
        writingMessagesToDatabase = false;
    }

    /** A message of the given level from the user; it is written to the log. */
    public static void writeMessageToDatabase(int level, String userName, String msg, String detail, Throwable ex) {
        // Only logs, in the form "user: msg detail". A null user or a null detail is left out,
        // while a null msg prints as null.
        log(level, (userName != null ? userName + ": " : "") + msg + (detail != null ? " " + detail : ""), ex);
    }

    /** Ends the log of the executed transactions; log4j2 closes its files itself when it stops. */
    public static void closeExecutedTransactionsLog() {
        addToLogOnly("Executed transactions log closed.");
    }
}
