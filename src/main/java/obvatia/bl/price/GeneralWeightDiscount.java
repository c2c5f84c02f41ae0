package obvatia.bl.price;


/**
 * A weight discount of a general discount list.
 */
public class GeneralWeightDiscount extends GenericDiscount {


	public GeneralWeightDiscount() {
	}

	public GeneralWeightDiscount(long id) {
		super(id);
	}

}
