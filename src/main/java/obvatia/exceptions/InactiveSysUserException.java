/*
 * Checked error for a login by an inactive system user; each constructor delegates to the base
 * class and leaves the detail message null.
 */
package obvatia.exceptions;

/** The system user is inactive. */
public class InactiveSysUserException extends ServerArchipelException {

    private static final long serialVersionUID = 1L;

    public InactiveSysUserException() {
        super();
    }

    public InactiveSysUserException(String message) {
        super(message);
    }

    public InactiveSysUserException(String message, Throwable cause) {
        super(message, cause);
    }
}
