/*
 * Pairs a Customer with a garment ReasonCode as a persistent link record. Both references start
 * null, and the setters store whatever they are given, null included.
 */
package obvatia.bl.scan;

import obvatia.bl.customer.Customer;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.PersistentObject;

/** A reason code that a customer may use. */
public class CustomerReason extends PersistentObject {

	private Customer customer;
	private ReasonCode reasonCode;

	public CustomerReason() {
		super();
	}

	public CustomerReason(final long id) {
		super(id);
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(final Customer customer) {
		this.customer = customer;
	}
	public ReasonCode getReasonCode() {
		return reasonCode;
	}

	public void setReasonCode(final ReasonCode reasonCode) {
		this.reasonCode = reasonCode;
	}
}
