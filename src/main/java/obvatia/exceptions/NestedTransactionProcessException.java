package obvatia.exceptions;

/** A process that opens its own transaction was called inside another one. */
public class NestedTransactionProcessException extends ServerArchipelException {

    private static final long serialVersionUID = 1L;

    public NestedTransactionProcessException() {
        super();
    }

    public NestedTransactionProcessException(String message) {
        super(message);
    }

    public NestedTransactionProcessException(Throwable cause) {
        super(cause);
    }

    public NestedTransactionProcessException(String message, Throwable cause) {
        super(message, cause);
    }
}
