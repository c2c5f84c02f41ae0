/*
 * Maps a ledger account number to its account type, with a tax group and an export code; it only
 * stores these four values and adds no checks.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;

/**
 * A ledger account number of a ledger account type.
 */
public class LedgerAccount extends PersistentObject {

	/**
	 * Held as text, so leading zeros and non-digit characters are kept exactly as set.
	 */
	private String accountNumber;
	private LedgerAccountType ledgerAccountType;
	/**
	 * May be null; nothing here requires a tax group before the account is used.
	 */
	private TaxGroup taxGroup;
	private String exportCode;

	public LedgerAccount() {
	}

	public LedgerAccount(long id) {
		super(id);
	}

	public String getAccountNumber() {
		return accountNumber;
	}

	public void setAccountNumber(String accountNumber) {
		this.accountNumber = accountNumber;
	}

	public LedgerAccountType getLedgerAccountType() {
		return ledgerAccountType;
	}

	public void setLedgerAccountType(LedgerAccountType ledgerAccountType) {
		this.ledgerAccountType = ledgerAccountType;
	}

	public TaxGroup getTaxGroup() {
		return taxGroup;
	}

	public void setTaxGroup(TaxGroup taxGroup) {
		this.taxGroup = taxGroup;
	}

	public String getExportCode() {
		return exportCode;
	}

	public void setExportCode(String exportCode) {
		this.exportCode = exportCode;
	}
}
