/*
 * Checked error raised when the database's environment stage and the licence disagree; it adds no
 * state beyond the base's message and cause.
 */
package obvatia.exceptions;

/** The environment stage of the database does not match the licence. */
public class InvalidEnvironmentStageException extends ServerArchipelException {

    private static final long serialVersionUID = 1L;

    public InvalidEnvironmentStageException(String message) {
        super(message);
    }

    public InvalidEnvironmentStageException(String message, Throwable cause) {
        super(message, cause);
    }
}
