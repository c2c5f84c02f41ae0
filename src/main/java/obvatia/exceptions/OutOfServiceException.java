/*
 * An exception of the ServerArchipelException kind that carries a message and, through the second
 * constructor, the cause behind it.
 */
package obvatia.exceptions;

/** The service is out of service. */
public class OutOfServiceException extends ServerArchipelException {

    private static final long serialVersionUID = 1L;

    public OutOfServiceException(String message) {
        super(message);
    }

    public OutOfServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
