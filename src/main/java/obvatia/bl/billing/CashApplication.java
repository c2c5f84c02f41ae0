/*
 * Links a credit transaction to the debit it pays off, with the amount applied and when and by
 * whom it was applied. The bean's setters store values unchanged.
 */
package obvatia.bl.billing;

import java.sql.Date;
import java.sql.Timestamp;
import obvatia.bl.PersistentObject;

/**
 * An amount of a credit (payment) applied to a debit (invoice).
 */
public class CashApplication extends PersistentObject {

	/**
	 * Two ARTransaction references: the payment side and the invoice side of the same application.
	 */
	private ARTransaction creditARTransaction;
	private ARTransaction debitARTransaction;
	private double amount;
	/**
	 * java.sql.Date keeps only the day, while applyTimestamp keeps the moment including the time.
	 */
	private Date applyDate;
	/**
	 * A plain user ID, not an object reference.
	 */
	private long applySystemUserID;
	private Timestamp applyTimestamp;
	private byte origin;
	/**
	 * False for a new instance until the setter changes it.
	 */
	private boolean unapplied_YN;
	/**
	 * Also a java.sql.Date holding only the day; null until set.
	 */
	private Date toDateInAdvance;

	public CashApplication() {
	}

	public CashApplication(long id) {
		super(id);
	}

	public ARTransaction getCreditARTransaction() {
		return creditARTransaction;
	}

	public void setCreditARTransaction(ARTransaction creditARTransaction) {
		this.creditARTransaction = creditARTransaction;
	}

	public ARTransaction getDebitARTransaction() {
		return debitARTransaction;
	}

	public void setDebitARTransaction(ARTransaction debitARTransaction) {
		this.debitARTransaction = debitARTransaction;
	}

	public double getAmount() {
		return amount;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}

	public Date getApplyDate() {
		return applyDate;
	}

	public void setApplyDate(Date applyDate) {
		this.applyDate = applyDate;
	}

	public long getApplySystemUserID() {
		return applySystemUserID;
	}

	public void setApplySystemUserID(long applySystemUserID) {
		this.applySystemUserID = applySystemUserID;
	}

	public Timestamp getApplyTimestamp() {
		return applyTimestamp;
	}

	public void setApplyTimestamp(Timestamp applyTimestamp) {
		this.applyTimestamp = applyTimestamp;
	}

	public byte getOrigin() {
		return origin;
	}

	public void setOrigin(byte origin) {
		this.origin = origin;
	}

	public boolean isUnapplied_YN() {
		return unapplied_YN;
	}

	public void setUnapplied_YN(boolean unapplied_YN) {
		this.unapplied_YN = unapplied_YN;
	}

	public Date getToDateInAdvance() {
		return toDateInAdvance;
	}

	public void setToDateInAdvance(Date toDateInAdvance) {
		this.toDateInAdvance = toDateInAdvance;
	}

}
