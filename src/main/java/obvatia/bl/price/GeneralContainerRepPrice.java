/*
 * Names the container repair price of a general price list, adding no fields or behaviour to its
 * base.
 */
package obvatia.bl.price;


/**
 * A container repair price of a general price list.
 */
public class GeneralContainerRepPrice extends GenericContainerRepairPrice {


	public GeneralContainerRepPrice() {
	}

	public GeneralContainerRepPrice(long id) {
		super(id);
	}

}
