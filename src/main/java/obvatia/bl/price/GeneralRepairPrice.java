package obvatia.bl.price;


/**
 * A repair price of a general price list.
 */
public class GeneralRepairPrice extends GenericPrice {


	public GeneralRepairPrice() {
	}

	public GeneralRepairPrice(long id) {
		super(id);
	}

}
