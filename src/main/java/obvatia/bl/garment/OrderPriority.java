package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

public class OrderPriority extends PersistentObject {



	public OrderPriority() {
		super();
	}

	public OrderPriority(final long id) {
		super(id);
	}

}
