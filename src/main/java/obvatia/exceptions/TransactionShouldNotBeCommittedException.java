/*
 * Checked error that tells the catcher to roll the transaction back rather than commit it; it adds
 * no state, so only its type carries that meaning.
 */
package obvatia.exceptions;

/** The work of the transaction must be rolled back instead of committed. */
public class TransactionShouldNotBeCommittedException extends ServerArchipelException {

    private static final long serialVersionUID = 1L;

    public TransactionShouldNotBeCommittedException() {
        super();
    }

    public TransactionShouldNotBeCommittedException(String message) {
        super(message);
    }

    public TransactionShouldNotBeCommittedException(String message, Throwable cause) {
        super(message, cause);
    }
}
