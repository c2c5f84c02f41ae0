/*
 * Adds no fields to PersistentObject; one constructor passes an id to the base, the other uses the
 * base's default.
 */
package obvatia.dto.ors;

import obvatia.bl.PersistentObject;

/**
 * Data of the order picking (OR pack) dialogs: or pack status control show orders.
 */
public class DTOORPackStatusControlShowOrders extends PersistentObject {


	public DTOORPackStatusControlShowOrders() {
	}

	public DTOORPackStatusControlShowOrders(long id) {
		super(id);
	}
}
