/*
 * Checked error for a request that arrives while the server shuts down; it exposes the base's
 * message, cause and detail-message constructors and adds no state.
 */
package obvatia.exceptions;

/** The server is shutting down. */
public class ServerShutDownException extends ServerArchipelException {

    private static final long serialVersionUID = 1L;

    public ServerShutDownException() {
        super();
    }

    public ServerShutDownException(String message) {
        super(message);
    }

    public ServerShutDownException(String message, Throwable cause) {
        super(message, cause);
    }

    public ServerShutDownException(String message, String detailMessage) {
        super(message, detailMessage);
    }
}
