/*
 * Names the wash discount of a general discount list; all of its state is inherited.
 */
package obvatia.bl.price;


/**
 * A wash discount of a general discount list.
 */
public class GeneralWashDiscount extends GenericDiscount {


	public GeneralWashDiscount() {
	}

	public GeneralWashDiscount(long id) {
		super(id);
	}

}
