/*
 * Adds nothing to LaundryBagType but its own serialVersionUID and a public no-argument
 * constructor.
 */
package obvatia.dto.laundrybag;

import obvatia.bl.bag.LaundryBagType;

/** A laundry bag type as read for a product: its code, description and whether it is active. */
public class LaundryBagTypeDTO extends LaundryBagType {

	private static final long serialVersionUID = 1L;

	public LaundryBagTypeDTO() {
	}
}
