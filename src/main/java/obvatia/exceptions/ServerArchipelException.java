package obvatia.exceptions;

/**
 * Checked exception of the application server. It carries a message for the user and, as a
 * second text, the technical detail for the log.
 */
public class ServerArchipelException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String detailMessage;

    public ServerArchipelException() {
        this(null, null, null);
    }

    public ServerArchipelException(String message) {
        this(message, null, null);
    }

    public ServerArchipelException(Throwable cause) {
        this(cause == null ? null : cause.getMessage(), null, cause);
    }

    public ServerArchipelException(String message, Throwable cause) {
        this(message, null, cause);
    }

    public ServerArchipelException(String message, String detailMessage) {
        this(message, detailMessage, null);
    }

    public ServerArchipelException(String message, String detailMessage, Throwable cause) {
        super(message, cause);
        this.detailMessage = detailMessage;
    }

    public String getDetailMessage() {
        return detailMessage;
    }

    @Override
    public String toString() {
        return detailMessage == null || detailMessage.isEmpty() ? super.toString() : super.toString() + " (" + detailMessage + ")";
    }
}
