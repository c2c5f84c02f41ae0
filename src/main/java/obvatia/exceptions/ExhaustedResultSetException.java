/*
 * A ServerArchipelException subtype that takes a message and, optionally, the underlying cause, so
 * the original stack trace is kept.
 */
package obvatia.exceptions;

/** A result set was read past its last row. */
public class ExhaustedResultSetException extends ServerArchipelException {

    private static final long serialVersionUID = 1L;

    public ExhaustedResultSetException(String message) {
        super(message);
    }

    public ExhaustedResultSetException(String message, Throwable cause) {
        super(message, cause);
    }
}
