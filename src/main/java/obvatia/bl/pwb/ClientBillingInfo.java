/*
 * Holds how a client is invoiced: the send channel, the invoice category, free labels, debtor
 * number and payment type. It links back to its Client, which also holds this object.
 */
package obvatia.bl.pwb;

import obvatia.bl.PersistentObject;

/**
 * How the invoices of a client are sent.
 */
public class ClientBillingInfo extends PersistentObject {

	private Client client;
	/**
	 * A bare int code, with the same name as the field in ClientContactPerson; its values are not
	 * defined here.
	 */
	private int sendInvoiceBy;
	private ClientInvoiceCategory invoiceCategory;
	/**
	 * An int count; nothing here keeps it from going negative.
	 */
	private int labelsFreeOfCharge;
	/**
	 * A long, so it can hold debtor numbers beyond the int range.
	 */
	private long debtorNr;
	private int paymentType;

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

	public ClientInvoiceCategory getInvoiceCategory() {
		return invoiceCategory;
	}

	public void setInvoiceCategory(ClientInvoiceCategory invoiceCategory) {
		this.invoiceCategory = invoiceCategory;
	}

	public int getLabelsFreeOfCharge() {
		return labelsFreeOfCharge;
	}

	public void setLabelsFreeOfCharge(int labelsFreeOfCharge) {
		this.labelsFreeOfCharge = labelsFreeOfCharge;
	}

	public long getDebtorNr() {
		return debtorNr;
	}

	public void setDebtorNr(long debtorNr) {
		this.debtorNr = debtorNr;
	}

	public int getPaymentType() {
		return paymentType;
	}

	public void setPaymentType(int paymentType) {
		this.paymentType = paymentType;
	}
}
