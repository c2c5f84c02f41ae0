/*
 * Ties a Flag to an event stored as a string, alongside an int flagType and three booleans for
 * whether the flag may be deleted, selected or transferred. The static getEvent turns an int event
 * type into that string form, so lookups by event type compare decimal text.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.Flag;

public class AutomaticFlag extends PersistentObject {

	private boolean deletable;
	private String event;
	private Flag flag;
	private int flagType;
	private boolean selectable;
	private boolean transferable;

	public AutomaticFlag() {
		super();
	}

	public AutomaticFlag(final long id) {
		super(id);
	}

	public boolean isDeletable() {
		return deletable;
	}

	public void setDeletable(final boolean deletable) {
		this.deletable = deletable;
	}

	public String getEvent() {
		return event;
	}

	public void setEvent(final String event) {
		this.event = event;
	}

	public Flag getFlag() {
		return flag;
	}

	public void setFlag(final Flag flag) {
		this.flag = flag;
	}

	public int getFlagType() {
		return flagType;
	}

	public void setFlagType(final int flagType) {
		this.flagType = flagType;
	}

	public boolean isSelectable() {
		return selectable;
	}

	public void setSelectable(final boolean selectable) {
		this.selectable = selectable;
	}

	public boolean isTransferable() {
		return transferable;
	}

	public void setTransferable(final boolean transferable) {
		this.transferable = transferable;
	}

	/** The EVENT code under which the automatic flag of this event type is stored. */
	public static String getEvent(final int eventType) {
		// String.valueOf gives the plain decimal form with no padding: 12 becomes "12" and -3
		// becomes "-3".
		return String.valueOf(eventType);
	}
}
