/*
 * Checked error for a second login by a user who is already logged in; its constructors forward to
 * ServerArchipelException, which leaves the detail message null.
 */
package obvatia.exceptions;

/** The system user is already logged in. */
public class SysUserAlreadyLoggedInException extends ServerArchipelException {

    private static final long serialVersionUID = 1L;

    public SysUserAlreadyLoggedInException() {
        super();
    }

    public SysUserAlreadyLoggedInException(String message) {
        super(message);
    }

    public SysUserAlreadyLoggedInException(String message, Throwable cause) {
        super(message, cause);
    }
}
