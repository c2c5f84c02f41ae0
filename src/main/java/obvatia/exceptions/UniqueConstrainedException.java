/*
 * Checked error for a unique-key violation; its four constructors cover message, cause, detail and
 * detail with cause, so the technical database text can go in the detail, which getOriginalMessage
 * prefers when there is no cause.
 */
package obvatia.exceptions;

/** An insert or update broke a unique constraint (Oracle error 1). */
public class UniqueConstrainedException extends ServerArchipelException {

    private static final long serialVersionUID = 1L;

    public UniqueConstrainedException(String message) {
        super(message);
    }

    public UniqueConstrainedException(String message, Throwable cause) {
        super(message, cause);
    }

    public UniqueConstrainedException(String message, String detailMessage) {
        super(message, detailMessage);
    }

    public UniqueConstrainedException(String message, String detailMessage, Throwable cause) {
        super(message, detailMessage, cause);
    }
}
