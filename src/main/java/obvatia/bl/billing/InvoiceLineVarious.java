/*
 * Adds percentage, baseAmount and overAmount to InvoiceLine as plain fields; amount is not derived
 * from them here, so a percentage of 10 on a base of 200 leaves amount at whatever was set, not
 * 20.
 */
package obvatia.bl.billing;

/**
 * An invoice line of a various kind (tax, special charge, minimum amount): an amount or a percentage of a base amount.
 */
public class InvoiceLineVarious extends InvoiceLine {

	private double percentage;
	private double baseAmount;
	private double overAmount;

	public InvoiceLineVarious() {
	}

	public InvoiceLineVarious(long id) {
		super(id);
	}

	public double getPercentage() {
		return percentage;
	}

	public void setPercentage(double percentage) {
		this.percentage = percentage;
	}

	public double getBaseAmount() {
		return baseAmount;
	}

	public void setBaseAmount(double baseAmount) {
		this.baseAmount = baseAmount;
	}

	public double getOverAmount() {
		return overAmount;
	}

	public void setOverAmount(double overAmount) {
		this.overAmount = overAmount;
	}

}
