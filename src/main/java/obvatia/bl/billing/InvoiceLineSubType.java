/*
 * Data holder for a subtype under an invoice line type: its code, description, parent type, a
 * numeric subtype value and the turnover group it books to.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;

/**
 * A subtype of an invoice line type (rent of a garment, repair, loss ...).
 */
public class InvoiceLineSubType extends PersistentObject {

	private String code;
	private String description;
	private InvoiceLineType invoiceLineType;
	/**
	 * The numeric subtype is separate from the object's own ID; InvoiceLine keeps its own long in
	 * invoiceLineSubType, which this class does not tie to either.
	 */
	private long subtype;
	/**
	 * May differ from the parent type's turnover group; nothing here chooses between the two.
	 */
	private TurnoverGroup turnoverGroup;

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

	public long getSubtype() {
		return subtype;
	}

	public void setSubtype(long subtype) {
		this.subtype = subtype;
	}

	public TurnoverGroup getTurnoverGroup() {
		return turnoverGroup;
	}

	public void setTurnoverGroup(TurnoverGroup turnoverGroup) {
		this.turnoverGroup = turnoverGroup;
	}
}
