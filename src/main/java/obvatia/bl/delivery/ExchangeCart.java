/*
 * Links one container to a customer and a distribution point, with an active flag, as a plain
 * persisted record. The clean-count query in this package selects carts by CONTAINER_ID and
 * CUSTOMER_ID and counts a cart as active when its ACTIVE column is null.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;

/** An exchange cart: a container standing at a customer that is exchanged on delivery (table EXCHANGECART). */
public class ExchangeCart extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private Container container;
	private Customer customer;
	private DistributionPoint distributionPoint;
	/**
	 * A new object starts as false, while a stored row whose ACTIVE is null still counts as active
	 * in that query.
	 */
	private boolean active;

	public ExchangeCart() {
	}

	public ExchangeCart(long id) {
		super(id);
	}

	public Container getContainer() {
		return container;
	}

	public void setContainer(Container container) {
		this.container = container;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public DistributionPoint getDistributionPoint() {
		return distributionPoint;
	}

	public void setDistributionPoint(DistributionPoint distributionPoint) {
		this.distributionPoint = distributionPoint;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}
}
