package obvatia.bl.pwb;

import obvatia.bl.PersistentObject;

public class ClientContactPerson extends PersistentObject {

	public ClientContactPerson() {
	}

	public ClientContactPerson(long id) {
		super(id);
	}

	private int sendInvoiceBy;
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
}
