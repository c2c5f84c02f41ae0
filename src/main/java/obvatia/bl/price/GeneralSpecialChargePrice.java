/*
 * Names the special charge price of a general price list, adding nothing to its base.
 */
package obvatia.bl.price;


/**
 * A special charge price of a general price list.
 */
public class GeneralSpecialChargePrice extends GenericSpecialChargePrice {


	public GeneralSpecialChargePrice() {
	}

	public GeneralSpecialChargePrice(long id) {
		super(id);
	}

}
