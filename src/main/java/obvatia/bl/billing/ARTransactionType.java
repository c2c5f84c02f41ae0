/*
 * Describes one kind of receivables transaction with a code, a description, a debit or credit
 * marker and a type number, plus a flag for the default type. Plain getters and setters.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;

/**
 * The type of an accounts receivable transaction (invoice, payment, credit note ...).
 */
public class ARTransactionType extends PersistentObject {

	private String code;
	private String description;
	private String debitCredit;
	private int typeNumber;
	/**
	 * Nothing here stops several types from having this flag set; keeping a single default is up
	 * to whoever saves the types.
	 */
	private boolean defaultType;

	public ARTransactionType() {
	}

	public ARTransactionType(long id) {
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

	public String getDebitCredit() {
		return debitCredit;
	}

	public void setDebitCredit(String debitCredit) {
		this.debitCredit = debitCredit;
	}

	public int getTypeNumber() {
		return typeNumber;
	}

	public void setTypeNumber(int typeNumber) {
		this.typeNumber = typeNumber;
	}

	public boolean isDefaultType() {
		return defaultType;
	}

	public void setDefaultType(boolean defaultType) {
		this.defaultType = defaultType;
	}

}
