/*
 * Checked error for a failed answer from the tax service; it offers every combination of message,
 * detail message and cause from ServerArchipelException and adds no state of its own.
 */
package obvatia.exceptions;

/** The Vertex tax service answered with an error. */
public class VertexCustomException extends ServerArchipelException {

    private static final long serialVersionUID = 1L;

    public VertexCustomException(String message) {
        super(message);
    }

    public VertexCustomException(String message, Throwable cause) {
        super(message, cause);
    }

    public VertexCustomException(String message, String detailMessage) {
        super(message, detailMessage);
    }

    public VertexCustomException(String message, String detailMessage, Throwable cause) {
        super(message, detailMessage, cause);
    }
}
