/*
 * Unlike its siblings it extends RuntimeException rather than ServerArchipelException, so it needs
 * no throws clause, passes through catch blocks for ServerArchipelException and has no detail
 * message or getOriginalMessage.
 */
package obvatia.exceptions;

/** The workstation of a web service call is not known or not allowed (unchecked). */
public class InvalidWebServiceWorkstationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public InvalidWebServiceWorkstationException() {
        super();
    }

    public InvalidWebServiceWorkstationException(String message) {
        super(message);
    }

    public InvalidWebServiceWorkstationException(Throwable cause) {
        super(cause);
    }

    public InvalidWebServiceWorkstationException(String message, Throwable cause) {
        super(message, cause);
    }
}
