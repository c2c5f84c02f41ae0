package obvatia.bl.product;

import obvatia.bl.PersistentObject;

public class PlantProduct extends PersistentObject {

	public PlantProduct() {
	}

	public PlantProduct(long id) {
		super(id);
	}


}
