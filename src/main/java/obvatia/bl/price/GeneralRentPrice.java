/*
 * Names the rent price of a general price list; all of its state is inherited.
 */
package obvatia.bl.price;


/**
 * A rent price of a general price list.
 */
public class GeneralRentPrice extends GenericRentPrice {


	public GeneralRentPrice() {
	}

	public GeneralRentPrice(long id) {
		super(id);
	}

}
