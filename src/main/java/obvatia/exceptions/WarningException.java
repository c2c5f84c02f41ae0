/*
 * Checked error that stops an action with a warning; only the constructor that takes an int
 * records a reason code, so every other constructor leaves getReason at 0.
 */
package obvatia.exceptions;

/** A warning for the user: the action was stopped, nothing is wrong with the server. */
public class WarningException extends ServerArchipelException {

    private static final long serialVersionUID = 1L;

    public WarningException(String message) {
        super(message);
    }

    public WarningException(String message, Throwable cause) {
        super(message, cause);
    }

    public WarningException(String message, String detailMessage) {
        super(message, detailMessage);
    }

    public WarningException(String message, String detailMessage, Throwable cause) {
        super(message, detailMessage, cause);
    }

    /** The code of the reason that the action was stopped (0: none given). */
    private int reason;

    /**
     * Sets both the detail message and the reason; no constructor takes a reason together with a
     * cause.
     */
    public WarningException(String message, String detailMessage, int reason) {
        super(message, detailMessage);
        this.reason = reason;
    }

    public int getReason() {
        return reason;
    }
}
