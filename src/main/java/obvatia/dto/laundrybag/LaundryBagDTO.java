/*
 * Pairs a laundry bag with its delivery in one serializable holder. The setters store the given
 * references as they are, so nothing is copied, and either field may be null.
 */
package obvatia.dto.laundrybag;

import obvatia.bl.bag.LaundryBag;
import obvatia.bl.bag.LaundryBagDelivery;

/** A laundry bag with its current delivery. */
public class LaundryBagDTO implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	private LaundryBag laundryBag;
	private LaundryBagDelivery laundryBagDelivery;

	public LaundryBag getLaundryBag() {
		return laundryBag;
	}

	public void setLaundryBag(LaundryBag laundryBag) {
		this.laundryBag = laundryBag;
	}

	public LaundryBagDelivery getLaundryBagDelivery() {
		return laundryBagDelivery;
	}

	public void setLaundryBagDelivery(LaundryBagDelivery laundryBagDelivery) {
		this.laundryBagDelivery = laundryBagDelivery;
	}
}
