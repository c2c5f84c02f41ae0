/*
 * Pairs an invoice header with a client as a bean whose two setters store references unchanged.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.pwb.Client;

/**
 * The client (private person of a residential service) that an invoice is made out for.
 */
public class ClientInvoiceHeader extends PersistentObject {

	/**
	 * Both references are null until set, and nothing here limits a header to one client.
	 */
	private Client client;
	private InvoiceHeader invoiceHeader;

	public ClientInvoiceHeader() {
	}

	public ClientInvoiceHeader(long id) {
		super(id);
	}

	public Client getClient() {
		return client;
	}

	public void setClient(Client client) {
		this.client = client;
	}

	public InvoiceHeader getInvoiceHeader() {
		return invoiceHeader;
	}

	public void setInvoiceHeader(InvoiceHeader invoiceHeader) {
		this.invoiceHeader = invoiceHeader;
	}

}
