/*
 * Persistent record holding only its id, with no fields of its own.
 */
package obvatia.bl.product;

import obvatia.bl.PersistentObject;

public class OutOfServiceProduct extends PersistentObject {

	public OutOfServiceProduct() {
	}

	public OutOfServiceProduct(long id) {
		super(id);
	}


}
