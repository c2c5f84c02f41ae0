/*
 * Holds a bank's code, name, account number, IBAN and BIC, and a flag marking the laundry's
 * default bank; plain getters and setters.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;

/**
 * A bank that takes payments; one is the laundry's default bank.
 */
public class BankInstitution extends PersistentObject {

	private String code;
	private String name;
	private String accountNumber;
	/**
	 * Stored as free strings; no IBAN or BIC format check happens here.
	 */
	private String iban;
	private String bic;
	/**
	 * Nothing here keeps the flag on a single bank; that has to be enforced by whoever saves the
	 * banks.
	 */
	private boolean defaultLaundryBank;

	public BankInstitution() {
	}

	public BankInstitution(long id) {
		super(id);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAccountNumber() {
		return accountNumber;
	}

	public void setAccountNumber(String accountNumber) {
		this.accountNumber = accountNumber;
	}

	public String getIban() {
		return iban;
	}

	public void setIban(String iban) {
		this.iban = iban;
	}

	public String getBic() {
		return bic;
	}

	public void setBic(String bic) {
		this.bic = bic;
	}

	public boolean isDefaultLaundryBank() {
		return defaultLaundryBank;
	}

	public void setDefaultLaundryBank(boolean defaultLaundryBank) {
		this.defaultLaundryBank = defaultLaundryBank;
	}

}
