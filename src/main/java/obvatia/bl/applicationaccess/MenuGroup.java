/*
 * Middle level of the menu tree: it points to its menu by ID and holds its items in order of
 * sequence. It has the same never-null list rules and change flag as Menu.
 */
package obvatia.bl.applicationaccess;

import java.util.ArrayList;
import java.util.List;

import obvatia.bl.PersistentObjectDesc;

/**
 * A group of menu items inside a menu. dbUserFlag carries the pending change of the group's
 * assignment to a user group ('I' insert, 'U' update, 'D' delete, 'X' deleted, ' ' unchanged).
 */
public class MenuGroup extends PersistentObjectDesc {

	private static final long serialVersionUID = 1L;

	/**
	 * The parent Menu by its ID rather than by reference, so a group can be loaded without its
	 * menu.
	 */
	private long menuID;
	private int sequence;
	/**
	 * A List, while Menu uses ArrayList; in both classes the list starts empty.
	 */
	private List<MenuItem> menuItems = new ArrayList<>();
	private char dbUserFlag = ' ';

	public MenuGroup() {
	}

	public MenuGroup(long id) {
		super(id);
	}

	public long getMenuID() { return menuID; }
	public void setMenuID(long menuID) { this.menuID = menuID; }
	public int getSequence() { return sequence; }
	public void setSequence(int sequence) { this.sequence = sequence; }
	public List<MenuItem> getMenuItems() { return menuItems; }
	/**
	 * The given list itself is kept rather than copied; null becomes a new empty list, so
	 * getMenuItems never returns null.
	 */
	public void setMenuItems(List<MenuItem> menuItems) { this.menuItems = menuItems == null ? new ArrayList<>() : menuItems; }
	/**
	 * Appends without checking for duplicates or sequence order.
	 */
	public void addMenuItem(MenuItem menuItem) { menuItems.add(menuItem); }
	public char getDbUserFlag() { return dbUserFlag; }
	public void setDbUserFlag(char dbUserFlag) { this.dbUserFlag = dbUserFlag; }
}
