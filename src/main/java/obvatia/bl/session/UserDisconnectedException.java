/*
 * Unchecked, so it passes through methods without a throws clause; it carries a message and no
 * cause.
 */
package obvatia.bl.session;

/** The session of the user was disconnected (logged out by the server) while it was used. */
public class UserDisconnectedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public UserDisconnectedException(String message) {
        super(message);
    }
}
