/*
 * Keeps one process-wide writer for the transaction debug log. enableLogging with true opens a
 * file in the log folder named after the id and writes a start line. enableLogging(false) writes a
 * stop line and closes the file. While a writer is open, log appends timestamped statements tagged
 * with the transaction. The writer field is the only switch: isEnabled and log read it without
 * locking, and the two enableLogging methods change it under the instance monitor.
 */
package obvatia.dal.transactiondebug;

import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSFolders;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.time.LocalDateTime;

/**
 * The log of the executed transactions of a diagnostics session
 * (Config/log/ExecutedTransactionsLog_ID.log): while it is on, the connections of new
 * transactions are ABSConnections that write their SQL, commits and rollbacks here.
 */
public final class TransactionDebugLogger {

    private static final TransactionDebugLogger instance = new TransactionDebugLogger();

    /**
     * volatile so that the unsynchronized isEnabled and log see a writer that the synchronized
     * methods set or clear.
     */
    private volatile PrintWriter writer;
    private String userName;

    private TransactionDebugLogger() {
    }

    public static TransactionDebugLogger getInstance() {
        return instance;
    }

    public boolean isEnabled() {
        return writer != null;
    }

    /** Starts the log of the diagnostics session id (appended to when append). */
    public synchronized void enableLogging(boolean enable, String userName, String id, boolean append, TransactionDebugParameters parameters)
            throws IOException, ServerArchipelException {
        if (!enable) {
            enableLogging(false);
            return;
        }
        // A second start while the log is open is refused, so the open file is never replaced and
        // left unclosed.
        if (writer != null) {
            throw new ServerArchipelException("The transaction log is already on.");
        }
        // A system user in parameters wins over the caller's name; for example, sysUser "X" with
        // userName "Y" logs "X".
        this.userName = parameters != null && parameters.getSysUser() != null ? parameters.getSysUser() : userName;
        // autoflush true makes every println reach the file at once.
        writer = new PrintWriter(new FileWriter(ABSFolders.getInstance().getLogFolder() + "ExecutedTransactionsLog_" + id + ".log", append), true);
        writer.println(LocalDateTime.now() + " transaction log started for " + this.userName);
    }

    /** Stops the log. */
    public synchronized void enableLogging(boolean enable) throws IOException, ServerArchipelException {
        if (!enable && writer != null) {
            writer.println(LocalDateTime.now() + " transaction log stopped");
            writer.close();
            writer = null;
        }
    }

    /** Writes a statement of the transaction. */
    public void log(Object transaction, String statement) {
        // The local copy keeps the null check and the write on the same object, so a concurrent
        // stop cannot cause a NullPointerException here.
        PrintWriter w = writer;
        if (w != null) {
            w.println(LocalDateTime.now() + " [" + transaction + "] " + statement);
        }
    }
}
