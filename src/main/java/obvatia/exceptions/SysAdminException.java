/*
 * Checked error for an action reserved to the system administrator; it forwards the message and
 * optional cause to its base.
 */
package obvatia.exceptions;

/** The action needs the system administrator. */
public class SysAdminException extends ServerArchipelException {

    private static final long serialVersionUID = 1L;

    public SysAdminException(String message) {
        super(message);
    }

    public SysAdminException(String message, Throwable cause) {
        super(message, cause);
    }
}
