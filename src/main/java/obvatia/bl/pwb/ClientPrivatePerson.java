/*
 * Adds one delivery point reference to the fields inherited from Client. It is null on a new
 * object until set, and nothing checks it against the client's customer.
 */
package obvatia.bl.pwb;

import obvatia.bl.customer.DeliveryPoint;

/**
 * A private person served at a delivery point of the customer.
 */
public class ClientPrivatePerson extends Client {

	private DeliveryPoint deliveryPoint;

	public ClientPrivatePerson() {
	}

	public ClientPrivatePerson(long id) {
		super(id);
	}

	public DeliveryPoint getDeliveryPoint() {
		return deliveryPoint;
	}

	public void setDeliveryPoint(DeliveryPoint deliveryPoint) {
		this.deliveryPoint = deliveryPoint;
	}
}
