/*
 * Described persistent type adding one factoryDescription string, kept separate from whatever
 * descriptions the parent class holds and null until set.
 */
package obvatia.bl.plant;

import obvatia.bl.PersistentObjectDesc;

/**
 * An event for which a service charge is made; descriptions per language.
 */
public class ServiceChargeEvent extends PersistentObjectDesc {

	private String factoryDescription;

	public ServiceChargeEvent() {
	}

	public ServiceChargeEvent(long id) {
		super(id);
	}

	public String getFactoryDescription() {
		return factoryDescription;
	}

	public void setFactoryDescription(String factoryDescription) {
		this.factoryDescription = factoryDescription;
	}
}
