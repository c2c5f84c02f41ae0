/*
 * Forwards every call to ExceptionHandlerServer, so the class holds no state and cannot be
 * instantiated. Both forms of handle and handleWithLogOnly reach the same log-only call, while
 * handleWithDialog takes the dialog path.
 */
package obvatia.util;

import obvatia.exceptions.ExceptionHandlerServer;

/**
 * Exception handler for code that must not throw on: every method logs (and, with a window,
 * shows) the problem and returns.
 */
public final class ExceptionHandler {

    private ExceptionHandler() {
    }

    public static void handle(Throwable ex) {
        // A null message is passed when the caller gives none.
        ExceptionHandlerServer.handleWithLogOnly(ex, null);
    }

    public static void handle(Throwable ex, String msg) {
        ExceptionHandlerServer.handleWithLogOnly(ex, msg);
    }

    public static void handleWithLogOnly(Throwable ex, String msg) {
        ExceptionHandlerServer.handleWithLogOnly(ex, msg);
    }

    public static void handleWithDialog(Throwable ex, String msg) {
        ExceptionHandlerServer.handleWithDialog(ex, msg);
    }

    public static void addToLog(String msg) {
        ExceptionHandlerServer.addToLog(msg);
    }

    /** Name of a log file in the log folder: prefix, name and ".log" (see Config/log4j2.xml). */
    public static String getFileName(String prefix, String name) {
        // A null prefix becomes empty: ("err_", "server") gives "err_server.log", and (null,
        // "server") gives "server.log".
        return (prefix == null ? "" : prefix) + name + ".log";
    }
}
