/*
 * Leaf of the menu tree: it points to its group by ID, refers to the dialog it opens, and carries
 * one user group's access right together with the change flag for that right.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObjectDesc;

/**
 * An entry of a menu group: opens one dialog. Per user group an access right is kept (read only or
 * full access); dbUserFlag carries the pending change of that right for the user group ('I' insert,
 * 'U' update, 'D' delete, 'X' deleted, ' ' unchanged).
 */
public class MenuItem extends PersistentObjectDesc {

	private static final long serialVersionUID = 1L;

	/**
	 * The parent MenuGroup by its ID rather than by reference, the same way MenuGroup refers to
	 * its Menu.
	 */
	private long menuGroupID;
	private int sequence;
	/**
	 * The dialog this entry opens, held as a whole Dialogs object; it is null until set.
	 */
	private Dialogs dialogs;
	/**
	 * Kept apart from accessible. Both start false, and nothing here stops readOnly being true on
	 * an item that is not accessible.
	 */
	private boolean readOnly;
	private boolean accessible;
	/**
	 * Starts at ' ', the unchanged state; the setter takes any char without checking it.
	 */
	private char dbUserFlag = ' ';

	public MenuItem() {
	}

	public MenuItem(long id) {
		super(id);
	}

	public long getMenuGroupID() { return menuGroupID; }
	public void setMenuGroupID(long menuGroupID) { this.menuGroupID = menuGroupID; }
	public int getSequence() { return sequence; }
	public void setSequence(int sequence) { this.sequence = sequence; }
	public Dialogs getDialogs() { return dialogs; }
	public void setDialogs(Dialogs dialogs) { this.dialogs = dialogs; }
	public boolean isReadOnly() { return readOnly; }
	public void setReadOnly(boolean readOnly) { this.readOnly = readOnly; }
	public boolean isAccessible() { return accessible; }
	public void setAccessible(boolean accessible) { this.accessible = accessible; }
	public char getDbUserFlag() { return dbUserFlag; }
	public void setDbUserFlag(char dbUserFlag) { this.dbUserFlag = dbUserFlag; }
}
