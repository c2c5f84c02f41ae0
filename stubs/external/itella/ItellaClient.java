// Stand-in for the Itella e-invoicing service: outside code that no registry serves. It answers
// unavailable: no invoice is accepted.
package external.itella;

public class ItellaClient {

	/** Sends the invoice; false: the service is unavailable. */
	public boolean sendInvoice(long invoiceNumber, String debtorNumber) {
		return false;
	}
}
