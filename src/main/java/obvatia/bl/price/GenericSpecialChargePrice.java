/*
 * Base for special charge prices, adding the special charge, a percentage, and minimum and maximum
 * amounts to GenericPrice. GeneralSpecialChargePrice and CustomerSpecialChargePrice extend it.
 */
package obvatia.bl.price;

import obvatia.bl.billing.SpecialCharge;

/**
 * A special charge price: a fixed amount, or a percentage within a minimum and maximum amount.
 */
public class GenericSpecialChargePrice extends GenericPrice {

	private SpecialCharge specialCharge;
	private double percentage;
	/**
	 * Both limits are stored as given and default to 0.0. Nothing checks that the minimum is below
	 * the maximum, and this class does no clamping.
	 */
	private double minimumAmount;
	private double maximumAmount;

	public GenericSpecialChargePrice() {
	}

	public GenericSpecialChargePrice(long id) {
		super(id);
	}

	public SpecialCharge getSpecialCharge() {
		return specialCharge;
	}

	public void setSpecialCharge(SpecialCharge specialCharge) {
		this.specialCharge = specialCharge;
	}

	public double getPercentage() {
		return percentage;
	}

	public void setPercentage(double percentage) {
		this.percentage = percentage;
	}

	public double getMinimumAmount() {
		return minimumAmount;
	}

	public void setMinimumAmount(double minimumAmount) {
		this.minimumAmount = minimumAmount;
	}

	public double getMaximumAmount() {
		return maximumAmount;
	}

	public void setMaximumAmount(double maximumAmount) {
		this.maximumAmount = maximumAmount;
	}

}
