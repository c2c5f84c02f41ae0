/*
 * A ServerArchipelException subtype, thrown with or without a message; it adds no state of its
 * own.
 */
package obvatia.exceptions;

/** A text holds characters that are not allowed. */
public class IllegalCharactersException extends ServerArchipelException {

    private static final long serialVersionUID = 1L;

    public IllegalCharactersException() {
        super();
    }

    public IllegalCharactersException(String message) {
        super(message);
    }
}
