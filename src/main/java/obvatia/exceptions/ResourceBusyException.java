/*
 * Checked error for a row held under another session's lock; it offers the message, cause and
 * detail-message constructors, but none that takes a detail and a cause together.
 */
package obvatia.exceptions;

/** A database row is locked by another session (Oracle error 54). */
public class ResourceBusyException extends ServerArchipelException {

    private static final long serialVersionUID = 1L;

    public ResourceBusyException() {
        super();
    }

    public ResourceBusyException(String message) {
        super(message);
    }

    public ResourceBusyException(String message, Throwable cause) {
        super(message, cause);
    }

    public ResourceBusyException(String message, String detailMessage) {
        super(message, detailMessage);
    }
}
