/*
 * Persistent row joining a business unit and an activity to a second business unit, stored as
 * internalProcessingBU.
 */
package obvatia.bl.plant;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.Activity;

/**
 * The internal business unit that processes an activity for a business unit.
 */
public class InternalBUActivities extends PersistentObject {

	private BusinessUnit businessUnit;
	private Activity activity;
	/**
	 * Same type as businessUnit, so the compiler cannot catch swapped setter calls, and nothing
	 * here stops both fields pointing at one unit.
	 */
	private BusinessUnit internalProcessingBU;

	public InternalBUActivities() {
	}

	public InternalBUActivities(long id) {
		super(id);
	}

	public BusinessUnit getBusinessUnit() {
		return businessUnit;
	}

	public void setBusinessUnit(BusinessUnit businessUnit) {
		this.businessUnit = businessUnit;
	}

	public Activity getActivity() {
		return activity;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public BusinessUnit getInternalProcessingBU() {
		return internalProcessingBU;
	}

	public void setInternalProcessingBU(BusinessUnit internalProcessingBU) {
		this.internalProcessingBU = internalProcessingBU;
	}
}
