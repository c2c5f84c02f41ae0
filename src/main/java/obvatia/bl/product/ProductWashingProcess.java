package obvatia.bl.product;

import obvatia.bl.PersistentObject;

public class ProductWashingProcess extends PersistentObject {

	public ProductWashingProcess() {
	}

	public ProductWashingProcess(long id) {
		super(id);
	}


}
