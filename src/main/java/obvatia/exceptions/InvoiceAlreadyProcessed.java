/*
 * Checked error for an invoice that was processed before; although the name lacks the Exception
 * suffix, it is a ServerArchipelException with a message and optional cause.
 */
package obvatia.exceptions;

/** The invoice was processed already. */
public class InvoiceAlreadyProcessed extends ServerArchipelException {

    private static final long serialVersionUID = 1L;

    public InvoiceAlreadyProcessed(String message) {
        super(message);
    }

    public InvoiceAlreadyProcessed(String message, Throwable cause) {
        super(message, cause);
    }
}
