/*
 * A contact person of a client, numbered per client, with a contact type, an email address and how
 * invoices are sent to them.
 */
package obvatia.bl.pwb;

import obvatia.bl.PersistentObject;

public class ClientContactPerson extends PersistentObject {

	public ClientContactPerson() {
	}

	public ClientContactPerson(long id) {
		super(id);
	}

	/**
	 * Declared after the constructors; the order has no effect, and all fields start at their
	 * defaults.
	 */
	private int sendInvoiceBy;
	private Client client;
	/**
	 * An int number of the contact person; nothing here makes it unique within the client.
	 */
	private int cpNumber;
	private String name;
	private int contactType;
	private String email;

	public int getSendInvoiceBy() {
		return sendInvoiceBy;
	}

	public void setSendInvoiceBy(int sendInvoiceBy) {
		this.sendInvoiceBy = sendInvoiceBy;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public Client getClient() {
		return client;
	}

	public void setClient(Client client) {
		this.client = client;
	}

	public int getCpNumber() {
		return cpNumber;
	}

	public void setCpNumber(int cpNumber) {
		this.cpNumber = cpNumber;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getContactType() {
		return contactType;
	}

	public void setContactType(int contactType) {
		this.contactType = contactType;
	}
}
