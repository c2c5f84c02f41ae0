package obvatia.bl.pwb;

import obvatia.bl.PersistentObject;

/**
 * How the invoices of a client are sent.
 */
public class ClientBillingInfo extends PersistentObject {

	private Client client;
	private int sendInvoiceBy;

	public ClientBillingInfo() {
	}

	public ClientBillingInfo(long id) {
		super(id);
	}

	public Client getClient() {
		return client;
	}

	public void setClient(Client client) {
		this.client = client;
	}

	public int getSendInvoiceBy() {
		return sendInvoiceBy;
	}

	public void setSendInvoiceBy(int sendInvoiceBy) {
		this.sendInvoiceBy = sendInvoiceBy;
	}
}
