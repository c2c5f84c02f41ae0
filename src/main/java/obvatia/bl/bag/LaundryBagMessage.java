/*
 * Links one Message to one LaundryBagDelivery, so a delivery can carry messages through these link
 * rows; both references are null until set.
 */
package obvatia.bl.bag;

import obvatia.bl.PersistentObject;
import obvatia.bl.message.Message;

public class LaundryBagMessage extends PersistentObject {

	private Message message;
	/**
	 * Back reference to the owning delivery.
	 */
	private LaundryBagDelivery laundryBagDelivery;

	public LaundryBagMessage() {
	}

	public LaundryBagMessage(long id) {
		super(id);
	}

	public Message getMessage() {
		return message;
	}

	public void setMessage(Message message) {
		this.message = message;
	}

	public LaundryBagDelivery getLaundryBagDelivery() {
		return laundryBagDelivery;
	}

	public void setLaundryBagDelivery(LaundryBagDelivery laundryBagDelivery) {
		this.laundryBagDelivery = laundryBagDelivery;
	}
}
