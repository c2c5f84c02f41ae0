/*
 * Checked error for a failed database connection; besides the user message it keeps an optional
 * log text that is set after construction.
 */
package obvatia.exceptions;

/** No connection to the database could be opened. */
public class NoDatabaseConnectionException extends ServerArchipelException {

    private static final long serialVersionUID = 1L;

    public NoDatabaseConnectionException() {
        super();
    }

    public NoDatabaseConnectionException(String message) {
        super(message);
    }

    public NoDatabaseConnectionException(String message, String detailMessage) {
        super(message, detailMessage);
    }

    /**
     * Null until setOriginalMessage runs; getOriginalMessage overrides the base version, so the
     * cause chain and the detail message are never consulted here.
     */
    private String originalMessage;

    /** The message with the user and connect string, for the log. */
    public String getOriginalMessage() {
        // While the text is unset this falls back to getMessage, so without a setter call it
        // returns the constructor's message.
        return originalMessage != null ? originalMessage : getMessage();
    }

    public void setOriginalMessage(String originalMessage) {
        this.originalMessage = originalMessage;
    }
}
