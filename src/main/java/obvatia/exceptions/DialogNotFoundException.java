/*
 * A ServerArchipelException subtype that carries only a message.
 */
package obvatia.exceptions;

/** A dialog is not defined in the dialogs file. */
public class DialogNotFoundException extends ServerArchipelException {

    private static final long serialVersionUID = 1L;

    public DialogNotFoundException(String message) {
        super(message);
    }
}
