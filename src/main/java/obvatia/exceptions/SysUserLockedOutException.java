/*
 * Checked error for a user locked out after failed logins; besides message and cause it can carry
 * a detail message, which toString appends in parentheses.
 */
package obvatia.exceptions;

/** The system user is locked out after too many failed logins. */
public class SysUserLockedOutException extends ServerArchipelException {

    private static final long serialVersionUID = 1L;

    public SysUserLockedOutException() {
        super();
    }

    public SysUserLockedOutException(String message) {
        super(message);
    }

    public SysUserLockedOutException(String message, Throwable cause) {
        super(message, cause);
    }

    public SysUserLockedOutException(String message, String detailMessage) {
        super(message, detailMessage);
    }
}
