/*
 * Base checked exception of the server; every constructor leads into the three-argument one, and
 * only the two constructors that take a detail message set that field.
 */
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
        // The message comes from the cause, so wrapping an IOException with message "disk full"
        // gives "disk full"; a null cause gives a null message.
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

    /** The message of the error this one started from: the root cause's, else the detail, else the message. */
    public String getOriginalMessage() {
        Throwable root = this;
        // Walks down to the deepest cause; the self-check stops at a cause that refers to itself.
        while (root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        // Only a cause's message is used here; with no cause, or a deepest cause whose message is
        // null, the detail is returned, then the message.
        if (root != this && root.getMessage() != null) {
            return root.getMessage();
        }
        return detailMessage != null ? detailMessage : getMessage();
    }

    @Override
    public String toString() {
        // With message "Save failed" and detail "ORDER" this gives
        // "obvatia.exceptions.ServerArchipelException: Save failed (ORDER)"; a null or empty
        // detail gives the plain Throwable form.
        return detailMessage == null || detailMessage.isEmpty() ? super.toString() : super.toString() + " (" + detailMessage + ")";
    }
}
