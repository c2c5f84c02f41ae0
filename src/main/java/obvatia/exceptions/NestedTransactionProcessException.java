/*
 * Checked error whose flag tells the handler whether it still has to be logged: the message
 * constructor sets the flag to true and the cause constructor sets it to false.
 */
package obvatia.exceptions;

/**
 * Ends the work of a NESTED transaction: its changes are rolled back to the savepoint and the
 * outer transaction goes on. Thrown with the cause when the thrower has logged it already.
 */
public class NestedTransactionProcessException extends ServerArchipelException {

    private static final long serialVersionUID = 1L;

    /**
     * Fixed at construction; the cause constructor also takes its message from the cause through
     * ServerArchipelException(Throwable), so the error keeps the text that was logged.
     */
    private final boolean addToLog;

    public NestedTransactionProcessException(String message) {
        super(message);
        this.addToLog = true;
    }

    public NestedTransactionProcessException(Throwable cause) {
        super(cause);
        this.addToLog = false;
    }

    /** Whether the transaction aspect still has to log it. */
    public boolean isAddToLog() {
        return addToLog;
    }
}
