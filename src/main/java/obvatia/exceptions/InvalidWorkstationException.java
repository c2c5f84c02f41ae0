/*
 * Checked counterpart of InvalidWebServiceWorkstationException for an unknown or disallowed
 * workstation; through ServerArchipelException its detail message stays null for all three
 * constructors.
 */
package obvatia.exceptions;

/** The workstation is not known or not allowed. */
public class InvalidWorkstationException extends ServerArchipelException {

    private static final long serialVersionUID = 1L;

    public InvalidWorkstationException() {
        super();
    }

    public InvalidWorkstationException(String message) {
        super(message);
    }

    public InvalidWorkstationException(String message, Throwable cause) {
        super(message, cause);
    }
}
