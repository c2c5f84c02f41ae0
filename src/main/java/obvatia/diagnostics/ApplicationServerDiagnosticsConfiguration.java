/*
 * Holds the choices of one server diagnostics session as serializable values. They say which dumps
 * to take (heap, threads), which logs to start (transactions, scans, database debugging, method
 * execution time) and whether to export the system settings. They also carry the
 * TransactionDebugParameters for transaction logging. The class only carries these values and
 * starts nothing itself.
 */
package obvatia.diagnostics;

import obvatia.dal.transactiondebug.TransactionDebugParameters;

import java.io.Serializable;

/** What a diagnostics session of the server records: dumps, logs, the system settings. */
public class ApplicationServerDiagnosticsConfiguration implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Every boolean flag starts false, so a new configuration asks for nothing until its setters
     * are called.
     */
    private boolean serverHeapStart;
    private boolean serverThreadStart;
    private boolean transactionLogStart;
    private boolean scansLogStart;
    private boolean logDatabaseDebugging;
    private boolean exportSystemSettings;
    private boolean logMethodExecutionTime;
    /**
     * Starts as a fresh TransactionDebugParameters, so the getter is non-null unless the setter
     * has been given null.
     */
    private TransactionDebugParameters transactionDebugParameters = new TransactionDebugParameters();

    public boolean isServerHeapStart() {
        return serverHeapStart;
    }

    public void setServerHeapStart(boolean serverHeapStart) {
        this.serverHeapStart = serverHeapStart;
    }

    public boolean isServerThreadStart() {
        return serverThreadStart;
    }

    public void setServerThreadStart(boolean serverThreadStart) {
        this.serverThreadStart = serverThreadStart;
    }

    public boolean isTransactionLogStart() {
        return transactionLogStart;
    }

    public void setTransactionLogStart(boolean transactionLogStart) {
        this.transactionLogStart = transactionLogStart;
    }

    public boolean isScansLogStart() {
        return scansLogStart;
    }

    public void setScansLogStart(boolean scansLogStart) {
        this.scansLogStart = scansLogStart;
    }

    public boolean isLogDatabaseDebugging() {
        return logDatabaseDebugging;
    }

    public void setLogDatabaseDebugging(boolean logDatabaseDebugging) {
        this.logDatabaseDebugging = logDatabaseDebugging;
    }

    public boolean isExportSystemSettings() {
        return exportSystemSettings;
    }

    public void setExportSystemSettings(boolean exportSystemSettings) {
        this.exportSystemSettings = exportSystemSettings;
    }

    public boolean isLogMethodExecutionTime() {
        return logMethodExecutionTime;
    }

    public void setLogMethodExecutionTime(boolean logMethodExecutionTime) {
        this.logMethodExecutionTime = logMethodExecutionTime;
    }

    public TransactionDebugParameters getTransactionDebugParameters() {
        return transactionDebugParameters;
    }

    public void setTransactionDebugParameters(TransactionDebugParameters transactionDebugParameters) {
        this.transactionDebugParameters = transactionDebugParameters;
    }
}
