/*
 * Holds one set of flag options as a persistent object: five boolean switches (ask accept,
 * confirm, remove, selectable, show) and a Dialogs reference, each with a getter and setter and no
 * logic.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.Dialogs;

public class FlagOptions extends PersistentObject {

	private boolean askAccept;
	private boolean confirm;
	/**
	 * Stays null until it is set, since no constructor fills it; Flag keeps a list of these
	 * objects in allFlagOptions.
	 */
	private Dialogs dialogs;
	private boolean remove;
	private boolean selectable;
	private boolean show;

	public FlagOptions() {
		super();
	}

	public FlagOptions(final long id) {
		super(id);
	}

	public boolean isAskAccept() {
		return askAccept;
	}

	public void setAskAccept(final boolean askAccept) {
		this.askAccept = askAccept;
	}

	public boolean isConfirm() {
		return confirm;
	}

	public void setConfirm(final boolean confirm) {
		this.confirm = confirm;
	}

	public Dialogs getDialogs() {
		return dialogs;
	}

	public void setDialogs(final Dialogs dialogs) {
		this.dialogs = dialogs;
	}

	public boolean isRemove() {
		return remove;
	}

	public void setRemove(final boolean remove) {
		this.remove = remove;
	}

	public boolean isSelectable() {
		return selectable;
	}

	public void setSelectable(final boolean selectable) {
		this.selectable = selectable;
	}

	public boolean isShow() {
		return show;
	}

	public void setShow(final boolean show) {
		this.show = show;
	}
}
