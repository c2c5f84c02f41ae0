/*
 * Keeps a sales wearer's name and customer as plain state over the identity inherited from
 * PersistentObject, with no check on either value.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;

/** A name under which garments are sold to a customer, made from one of its wearers. */
public class SalesWearer extends PersistentObject {

	/**
	 * Both fields stay null until set, since neither constructor fills them.
	 */
	private Customer customer;
	private String name;

	public SalesWearer() {
		super();
	}

	public SalesWearer(final long id) {
		super(id);
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(final Customer customer) {
		this.customer = customer;
	}

	public String getName() {
		return name;
	}

	public void setName(final String name) {
		this.name = name;
	}
}
