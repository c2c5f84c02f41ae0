/*
 * Counts the containers of one ContainerType picked up from one Customer on one RouteControl, as a
 * persistent object with plain accessors.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Customer;

/** The containers of a type picked up at a customer on a route control (table PICKEDUPCONTAINERS). */
public class PickedUpContainers extends PersistentObject {

	/**
	 * Fixes the serialization version used if instances are serialized. None of the other
	 * persistent classes in this package declares one.
	 */
	private static final long serialVersionUID = 1L;

	private RouteControl routeControl;
	private Customer customer;
	private ContainerType containerType;
	/**
	 * Accepts any int, negative included, and is 0 until set.
	 */
	private int quantity;

	public PickedUpContainers() {
	}

	public PickedUpContainers(long id) {
		super(id);
	}

	public RouteControl getRouteControl() {
		return routeControl;
	}

	public void setRouteControl(RouteControl routeControl) {
		this.routeControl = routeControl;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public ContainerType getContainerType() {
		return containerType;
	}

	public void setContainerType(ContainerType containerType) {
		this.containerType = containerType;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}
}
