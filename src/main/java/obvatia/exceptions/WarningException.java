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
}
