/*
 * Checked error for a pick list that another process is already optimizing; with no arguments the
 * message and cause stay null.
 */
package obvatia.exceptions;

/** The pick list is being optimized by another process. */
public class UniqueOptimizedPickListException extends ServerArchipelException {

    private static final long serialVersionUID = 1L;

    public UniqueOptimizedPickListException() {
        super();
    }

    public UniqueOptimizedPickListException(String message) {
        super(message);
    }

    public UniqueOptimizedPickListException(String message, Throwable cause) {
        super(message, cause);
    }
}
