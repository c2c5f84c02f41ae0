/*
 * An exception of the ServerArchipelException kind that carries a message and, optionally, an
 * underlying cause.
 */
package obvatia.exceptions;

/** The packing note line is assembled already. */
public class PackingNoteLineAssembledException extends ServerArchipelException {

    private static final long serialVersionUID = 1L;

    public PackingNoteLineAssembledException(String message) {
        super(message);
    }

    /**
     * Passes the cause to the parent constructor, so the original failure stays attached.
     */
    public PackingNoteLineAssembledException(String message, Throwable cause) {
        super(message, cause);
    }
}
