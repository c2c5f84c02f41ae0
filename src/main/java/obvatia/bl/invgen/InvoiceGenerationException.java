/*
 * A ServerArchipelException subtype that carries only a message, so code catching
 * ServerArchipelException also catches it.
 */
package obvatia.bl.invgen;

import obvatia.exceptions.ServerArchipelException;

/** Raised when an invoice cannot be generated for a customer. */
public class InvoiceGenerationException extends ServerArchipelException {

	private static final long serialVersionUID = 1L;

	public InvoiceGenerationException(String message) {
		super(message);
	}
}
