package obvatia.bl.billing;

import obvatia.bl.PersistentObject;

/**
 * The definition (layout) that an invoice appendix is printed with.
 */
public class InvoiceAppendixDefinition extends PersistentObject {

	private String code;
	private String description;

	public InvoiceAppendixDefinition() {
	}

	public InvoiceAppendixDefinition(long id) {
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

}
