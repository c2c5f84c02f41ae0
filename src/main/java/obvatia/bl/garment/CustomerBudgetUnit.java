package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

public class CustomerBudgetUnit extends PersistentObject {



	public CustomerBudgetUnit() {
		super();
	}

	public CustomerBudgetUnit(final long id) {
		super(id);
	}

}
