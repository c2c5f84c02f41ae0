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
	// TODO method getEvent(int) [('src/main/java/obvatia/bl/session/AppServerCache.java', 193), ('src/main/java/obvatia/dal/scan/PDAutomaticFlag.java', 536), ('src/main/java/obvatia/dal/scan/PDAutomaticFlag.java', 738)]
}
