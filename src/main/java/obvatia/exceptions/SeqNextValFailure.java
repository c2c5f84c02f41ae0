/*
 * Checked error raised when reading a sequence's next value fails; its three constructors forward
 * to ServerArchipelException and never set a detail message.
 */
package obvatia.exceptions;

/** The next value of a database sequence could not be read. */
public class SeqNextValFailure extends ServerArchipelException {

    private static final long serialVersionUID = 1L;

    public SeqNextValFailure() {
        super();
    }

    public SeqNextValFailure(String message) {
        super(message);
    }

    public SeqNextValFailure(String message, Throwable cause) {
        super(message, cause);
    }
}
