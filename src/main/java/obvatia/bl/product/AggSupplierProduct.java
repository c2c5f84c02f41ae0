package obvatia.bl.product;

import obvatia.bl.PersistentObject;

public class AggSupplierProduct extends PersistentObject {

	public AggSupplierProduct() {
	}

	public AggSupplierProduct(long id) {
		super(id);
	}


}
