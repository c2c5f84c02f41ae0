/*
 * Stores an invoice-correction reason with a code, a description and an integer sequence, over
 * PersistentObject, whose ID constructor ties an instance to a stored row.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;

/**
 * A reason for correcting an invoice, listed in its sequence.
 */
public class InvoiceCorrectionType extends PersistentObject {

	private String code;
	private String description;
	/**
	 * Orders the correction types among each other, as the class comment says; nothing here
	 * enforces uniqueness.
	 */
	private int sequence;

	public InvoiceCorrectionType() {
	}

	public InvoiceCorrectionType(long id) {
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

	public int getSequence() {
		return sequence;
	}

	public void setSequence(int sequence) {
		this.sequence = sequence;
	}

}
