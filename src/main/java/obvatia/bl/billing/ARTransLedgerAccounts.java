/*
 * Pairs an ARTransaction with a LedgerAccount and the amount posted to that account, so one
 * transaction can be spread over several accounts through several rows.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;

/**
 * The amount of an AR transaction booked on one ledger account.
 */
public class ARTransLedgerAccounts extends PersistentObject {

	private ARTransaction arTransaction;
	private LedgerAccount ledgerAccount;
	/**
	 * Stored as given; nothing here checks that the rows of one transaction add up to its amount.
	 */
	private double amount;

	public ARTransLedgerAccounts() {
	}

	public ARTransLedgerAccounts(long id) {
		super(id);
	}

	public ARTransaction getArTransaction() {
		return arTransaction;
	}

	public void setArTransaction(ARTransaction arTransaction) {
		this.arTransaction = arTransaction;
	}

	public LedgerAccount getLedgerAccount() {
		return ledgerAccount;
	}

	public void setLedgerAccount(LedgerAccount ledgerAccount) {
		this.ledgerAccount = ledgerAccount;
	}

	public double getAmount() {
		return amount;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}

}
