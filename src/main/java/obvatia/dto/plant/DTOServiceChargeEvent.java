/*
 * Pairs an event's description with a BUServiceChargeEvent for one business unit, while the ID
 * comes from PersistentObject. Anything reading getBuServiceChargeEvent must handle null.
 */
package obvatia.dto.plant;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.BUServiceChargeEvent;

/**
 * A service charge event with the setting of one business unit for it (null when the business unit has none).
 */
public class DTOServiceChargeEvent extends PersistentObject {

	private String eventDescription;
	/**
	 * Holds the object reference itself, so changes made through it are seen by every other holder
	 * of the same instance.
	 */
	private BUServiceChargeEvent buServiceChargeEvent;

	public DTOServiceChargeEvent() {
	}

	public DTOServiceChargeEvent(long id) {
		super(id);
	}

	public String getEventDescription() {
		return eventDescription;
	}

	public void setEventDescription(String eventDescription) {
		this.eventDescription = eventDescription;
	}

	public BUServiceChargeEvent getBuServiceChargeEvent() {
		return buServiceChargeEvent;
	}

	public void setBuServiceChargeEvent(BUServiceChargeEvent buServiceChargeEvent) {
		this.buServiceChargeEvent = buServiceChargeEvent;
	}
}
