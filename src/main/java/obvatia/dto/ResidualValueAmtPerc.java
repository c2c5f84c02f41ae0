/*
 * Pairs an amount with a percentage, both starting at 0 and set separately; nothing here keeps one
 * in line with the other.
 */
package obvatia.dto;

/** A residual value as an amount and as a percentage of the item's value. */
public class ResidualValueAmtPerc {

	private double amount;
	private double percentage;

	public double getAmount() {
		return amount;
	}

	public void setAmount(final double amount) {
		this.amount = amount;
	}

	public double getPercentage() {
		return percentage;
	}

	public void setPercentage(final double percentage) {
		this.percentage = percentage;
	}
}
