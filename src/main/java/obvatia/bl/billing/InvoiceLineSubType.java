package obvatia.bl.billing;

import obvatia.bl.PersistentObject;

/**
 * A subtype of an invoice line type (rent of a garment, repair, loss ...).
 */
public class InvoiceLineSubType extends PersistentObject {

	private String code;
	private String description;
	private InvoiceLineType invoiceLineType;

	public InvoiceLineSubType() {
	}

	public InvoiceLineSubType(long id) {
		super(id);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public InvoiceLineType getInvoiceLineType() {
		return invoiceLineType;
	}

	public void setInvoiceLineType(InvoiceLineType invoiceLineType) {
		this.invoiceLineType = invoiceLineType;
	}

}
