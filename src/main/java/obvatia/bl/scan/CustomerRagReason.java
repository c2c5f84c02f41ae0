/*
 * Pairs a Customer with a RagReason as a persistent link record. Both references start null and
 * are set only through the setters, with no check that either is present.
 */
package obvatia.bl.scan;

import obvatia.bl.customer.Customer;
import obvatia.bl.PersistentObject;

/** A rag reason that a customer may use. */
public class CustomerRagReason extends PersistentObject {

	private Customer customer;
	private RagReason ragReason;

	public CustomerRagReason() {
		super();
	}

	public CustomerRagReason(final long id) {
		super(id);
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(final Customer customer) {
		this.customer = customer;
	}
	public RagReason getRagReason() {
		return ragReason;
	}

	public void setRagReason(final RagReason ragReason) {
		this.ragReason = ragReason;
	}
}
