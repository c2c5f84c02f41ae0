/*
 * Data holder for one tax on an invoice line: the tax type, the rate, the taxable amount and the
 * resulting tax, linked to its line by a bare ID rather than a reference.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;

/**
 * A tax of an invoice line: its type, rate and amount.
 */
public class InvoiceLineTax extends PersistentObject {

	private int taxType;
	/**
	 * percentage, taxableAmount and amount are not tied together here: a percentage of 21 on a
	 * taxable amount of 100 does not set amount to 21.
	 */
	private double percentage;
	private double amount;
	private double taxableAmount;
	private long invoiceLineID;

	public InvoiceLineTax() {
	}

	public InvoiceLineTax(long id) {
		super(id);
	}

	public int getTaxType() {
		return taxType;
	}

	public void setTaxType(int taxType) {
		this.taxType = taxType;
	}

	public double getPercentage() {
		return percentage;
	}

	public void setPercentage(double percentage) {
		this.percentage = percentage;
	}

	public double getAmount() {
		return amount;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}

	public double getTaxableAmount() {
		return taxableAmount;
	}

	public void setTaxableAmount(double taxableAmount) {
		this.taxableAmount = taxableAmount;
	}

	public long getInvoiceLineID() {
		return invoiceLineID;
	}

	public void setInvoiceLineID(long invoiceLineID) {
		this.invoiceLineID = invoiceLineID;
	}

}
