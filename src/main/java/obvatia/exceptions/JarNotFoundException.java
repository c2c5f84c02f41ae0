/*
 * Checked error for a required jar that is missing; its message and optional cause go unchanged to
 * ServerArchipelException, and no detail message is set.
 */
package obvatia.exceptions;

/** A jar file that the server needs was not found. */
public class JarNotFoundException extends ServerArchipelException {

    private static final long serialVersionUID = 1L;

    public JarNotFoundException(String message) {
        super(message);
    }

    public JarNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}
