/*
 * Checked error for a rejected user name or password; constructors forward to
 * ServerArchipelException, and the no-argument one leaves message, detail and cause null.
 */
package obvatia.exceptions;

/** The user name or password of a system user is not valid. */
public class InvalidSysUserException extends ServerArchipelException {

    private static final long serialVersionUID = 1L;

    public InvalidSysUserException() {
        super();
    }

    public InvalidSysUserException(String message) {
        super(message);
    }

    public InvalidSysUserException(String message, Throwable cause) {
        super(message, cause);
    }
}
