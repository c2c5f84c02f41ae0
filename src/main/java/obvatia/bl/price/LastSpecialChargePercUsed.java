/*
 * A last-used price record that adds, to what AbstractLastPriceUsed holds, the id of the special
 * charge whose percentage was used, kept as a plain id.
 */
package obvatia.bl.price;


/**
 * The last special charge percentage used for a customer.
 */
public class LastSpecialChargePercUsed extends AbstractLastPriceUsed {

	private long specialChargeId;

	public LastSpecialChargePercUsed() {
	}

	public LastSpecialChargePercUsed(long id) {
		super(id);
	}

	public long getSpecialChargeId() {
		return specialChargeId;
	}

	public void setSpecialChargeId(long specialChargeId) {
		this.specialChargeId = specialChargeId;
	}

}
