package obvatia.bl.billing;

import obvatia.bl.PersistentObject;

/**
 * A tax of an invoice line: its type, rate and amount.
 */
public class InvoiceLineTax extends PersistentObject {

	private int taxType;
	private double taxRate;
	private double taxAmount;
	private double taxableAmount;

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

	public double getTaxRate() {
		return taxRate;
	}

	public void setTaxRate(double taxRate) {
		this.taxRate = taxRate;
	}

	public double getTaxAmount() {
		return taxAmount;
	}

	public void setTaxAmount(double taxAmount) {
		this.taxAmount = taxAmount;
	}

	public double getTaxableAmount() {
		return taxableAmount;
	}

	public void setTaxableAmount(double taxableAmount) {
		this.taxableAmount = taxableAmount;
	}

}
