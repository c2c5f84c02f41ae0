/*
 * Checked error for a badly formatted value; the cause-only constructor takes its message from the
 * cause, or null when the cause is null.
 */
package obvatia.exceptions;

/** A value has the wrong format. */
public class WrongFormatException extends ServerArchipelException {

    private static final long serialVersionUID = 1L;

    public WrongFormatException(String message) {
        super(message);
    }

    public WrongFormatException(Throwable cause) {
        super(cause);
    }

    public WrongFormatException(String message, Throwable cause) {
        super(message, cause);
    }
}
