/*
 * Only constructors: a blank one, and one handing the ID to PersistentObject.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;

/** A remark printed on the delivery notes of a plant for a period (table DELIVERYNOTEREMARK). */
public class DeliveryNoteRemark extends PersistentObject {

	private static final long serialVersionUID = 1L;

	public DeliveryNoteRemark() {
	}

	public DeliveryNoteRemark(long id) {
		super(id);
	}
}
