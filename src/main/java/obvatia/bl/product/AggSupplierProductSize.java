package obvatia.bl.product;

import obvatia.bl.PersistentObject;

public class AggSupplierProductSize extends PersistentObject {

	public AggSupplierProductSize() {
	}

	public AggSupplierProductSize(long id) {
		super(id);
	}


}
