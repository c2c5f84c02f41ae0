/*
 * Checked error for component versions that disagree; it holds nothing beyond the message and
 * optional cause passed to ServerArchipelException.
 */
package obvatia.exceptions;

/** The versions of the server's components do not match. */
public class InvalidVersionException extends ServerArchipelException {

    private static final long serialVersionUID = 1L;

    public InvalidVersionException(String message) {
        super(message);
    }

    public InvalidVersionException(String message, Throwable cause) {
        super(message, cause);
    }
}
