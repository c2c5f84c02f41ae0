/*
 * Holds three references set through separate setters; nothing here checks that all three are
 * present or that a unit has only one record per event.
 */
package obvatia.bl.plant;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.SpecialCharge;

/**
 * The special charge that a business unit makes when a service charge event happens.
 */
public class BUServiceChargeEvent extends PersistentObject {

	private BusinessUnit businessUnit;
	private ServiceChargeEvent serviceChargeEvent;
	/**
	 * The charge type comes from the billing package; it is null until set and stored as given,
	 * without a copy or validation.
	 */
	private SpecialCharge specialCharge;

	public BUServiceChargeEvent() {
	}

	public BUServiceChargeEvent(long id) {
		super(id);
	}

	public BusinessUnit getBusinessUnit() {
		return businessUnit;
	}

	public void setBusinessUnit(BusinessUnit businessUnit) {
		this.businessUnit = businessUnit;
	}

	public ServiceChargeEvent getServiceChargeEvent() {
		return serviceChargeEvent;
	}

	public void setServiceChargeEvent(ServiceChargeEvent serviceChargeEvent) {
		this.serviceChargeEvent = serviceChargeEvent;
	}

	public SpecialCharge getSpecialCharge() {
		return specialCharge;
	}

	public void setSpecialCharge(SpecialCharge specialCharge) {
		this.specialCharge = specialCharge;
	}
}
