/*
 * A ServerArchipelException subtype for refused access, thrown with or without a message.
 */
package obvatia.exceptions;

/** The access is not allowed. */
public class ABSSecurityException extends ServerArchipelException {

    private static final long serialVersionUID = 1L;

    public ABSSecurityException() {
        super();
    }

    public ABSSecurityException(String message) {
        super(message);
    }
}
