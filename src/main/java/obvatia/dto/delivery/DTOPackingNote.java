/*
 * Extends PackingNote with a plain customerID field.
 */
package obvatia.dto.delivery;

import obvatia.bl.delivery.PackingNote;

/**
 * A packing note as passed between the delivery processes, with the customer ID only.
 */
public class DTOPackingNote extends PackingNote {

	/**
	 * A long kept apart from the base class's customer object; it is 0 until set.
	 */
	private long customerID;

	public DTOPackingNote() {
	}

	public DTOPackingNote(long id) {
		super(id);
	}

	public long getCustomerID() {
		return customerID;
	}

	public void setCustomerID(long customerID) {
		this.customerID = customerID;
	}
}
