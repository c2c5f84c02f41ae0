/*
 * Names the wash price of a general price list; all of its state is inherited from
 * GenericWashPrice.
 */
package obvatia.bl.price;


/**
 * A wash price of a general price list.
 */
public class GeneralWashPrice extends GenericWashPrice {


	public GeneralWashPrice() {
	}

	public GeneralWashPrice(long id) {
		super(id);
	}

	public GeneralWashPrice(long id, boolean complete) {
		super(id);
	}
}
