/*
 * Adds a fixed reason code to the message, so callers can branch on getReason instead of parsing
 * the text. The code is not checked against the listed values.
 */
package obvatia.exceptions;

/** The password could not be changed; the reason is a number (1 must be changed at this login, 2 expired, 3 wrong user or password, 4 new passwords differ, 5 same password, 6 rule broken). */
public class ChangePasswordException extends ServerArchipelException {

    private static final long serialVersionUID = 1L;

    private final int reason;

    public ChangePasswordException(int reason, String message) {
        super(message);
        this.reason = reason;
    }

    public int getReason() {
        return reason;
    }
}
