/*
 * Names the rent discount of a general discount list, adding nothing to GenericDiscount.
 */
package obvatia.bl.price;


/**
 * A rent discount of a general discount list.
 */
public class GeneralRentDiscount extends GenericDiscount {


	public GeneralRentDiscount() {
	}

	public GeneralRentDiscount(long id) {
		super(id);
	}

}
