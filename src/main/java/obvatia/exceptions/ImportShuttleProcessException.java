/*
 * Checked error raised when a shuttle import fails; both constructors pass straight to
 * ServerArchipelException, so the detail message stays null.
 */
package obvatia.exceptions;

/** A shuttle import failed. */
public class ImportShuttleProcessException extends ServerArchipelException {

    private static final long serialVersionUID = 1L;

    public ImportShuttleProcessException(String message) {
        super(message);
    }

    public ImportShuttleProcessException(String message, Throwable cause) {
        super(message, cause);
    }
}
