package obvatia.bl.pwb;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.SpecialCharge;

/**
 * A special charge of a client invoice category.
 */
public class ClientInvoiceCategoryCharge extends PersistentObject implements IPOChild {

	private char dbFlag = 'X';
	private ClientInvoiceCategory clientInvoiceCategory;
	private SpecialCharge specialCharge;

	public ClientInvoiceCategoryCharge() {
	}

	public ClientInvoiceCategoryCharge(long id) {
		super(id);
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public ClientInvoiceCategory getClientInvoiceCategory() {
		return clientInvoiceCategory;
	}

	public void setClientInvoiceCategory(ClientInvoiceCategory clientInvoiceCategory) {
		this.clientInvoiceCategory = clientInvoiceCategory;
	}

	public SpecialCharge getSpecialCharge() {
		return specialCharge;
	}

	public void setSpecialCharge(SpecialCharge specialCharge) {
		this.specialCharge = specialCharge;
	}
}
