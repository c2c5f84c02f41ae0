/*
 * A last-used price record that adds, to what AbstractLastPriceUsed holds, the id of the special
 * charge whose price was used, kept as a plain id.
 */
package obvatia.bl.price;


/**
 * The last special charge price used for a customer.
 */
public class LastSpecialChargePriceUsed extends AbstractLastPriceUsed {

	private long specialChargeId;

	public LastSpecialChargePriceUsed() {
	}

	public LastSpecialChargePriceUsed(long id) {
		super(id);
	}

	public long getSpecialChargeId() {
		return specialChargeId;
	}

	public void setSpecialChargeId(long specialChargeId) {
		this.specialChargeId = specialChargeId;
	}

}
