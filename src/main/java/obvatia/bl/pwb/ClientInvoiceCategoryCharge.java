/*
 * Links one special charge to a client invoice category and holds its own invoice-to code, an
 * overruled flag, a start date and a pair of old and new amounts, all as mutable fields with no
 * logic. Nothing here chooses between the two amounts by date, so a reader of this object has to
 * compare startDate itself.
 */
package obvatia.bl.pwb;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.SpecialCharge;

import java.sql.Date;

/**
 * A special charge of a client invoice category.
 */
public class ClientInvoiceCategoryCharge extends PersistentObject implements IPOChild {

	/**
	 * Starts as 'X' for every new instance, as in the other child rows of this package that
	 * declare the flag with that start value.
	 */
	private char dbFlag = 'X';
	private ClientInvoiceCategory clientInvoiceCategory;
	private SpecialCharge specialCharge;
	private int invoiceTo;
	private boolean overruled;
	/**
	 * Null on a new object, so code that compares it with a date must handle that case first.
	 */
	private Date startDate;
	private double oldAmount;
	private double newAmount;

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

	public int getInvoiceTo() {
		return invoiceTo;
	}

	public void setInvoiceTo(int invoiceTo) {
		this.invoiceTo = invoiceTo;
	}

	public boolean isOverruled() {
		return overruled;
	}

	public void setOverruled(boolean overruled) {
		this.overruled = overruled;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public double getOldAmount() {
		return oldAmount;
	}

	public void setOldAmount(double oldAmount) {
		this.oldAmount = oldAmount;
	}

	public double getNewAmount() {
		return newAmount;
	}

	public void setNewAmount(double newAmount) {
		this.newAmount = newAmount;
	}
}
