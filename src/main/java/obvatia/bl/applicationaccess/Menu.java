/*
 * One node at the top of the Menu, MenuGroup, MenuItem tree, holding a sequence, its groups and
 * the flag for a pending change. The groups list always exists, so callers can add to it or walk
 * it without a null check.
 */
package obvatia.bl.applicationaccess;

import java.util.ArrayList;

import obvatia.bl.PersistentObjectDesc;

/**
 * A top level menu of the client (tree: Menu - MenuGroup - MenuItem), described per language.
 * dbUserFlag carries the pending change of the menu's assignment to a user group ('I' insert,
 * 'U' update, 'D' delete, 'X' deleted, ' ' unchanged).
 */
public class Menu extends PersistentObjectDesc {

	private static final long serialVersionUID = 1L;

	private int sequence;
	/**
	 * Starts empty and, through the setter, never becomes null.
	 */
	private ArrayList<MenuGroup> menuGroups = new ArrayList<>();
	/**
	 * A single space means the menu is unchanged.
	 */
	private char dbUserFlag = ' ';

	public Menu() {
	}

	public Menu(long id) {
		super(id);
	}

	public int getSequence() { return sequence; }
	public void setSequence(int sequence) { this.sequence = sequence; }
	public ArrayList<MenuGroup> getMenuGroups() { return menuGroups; }
	/**
	 * Keeps the caller's list itself rather than a copy, so later changes to that list show up
	 * here; null is turned into a new empty list.
	 */
	public void setMenuGroups(ArrayList<MenuGroup> menuGroups) { this.menuGroups = menuGroups == null ? new ArrayList<>() : menuGroups; }
	/**
	 * Adds to the same list that getMenuGroups returns, with no check for duplicates.
	 */
	public void addMenuGroup(MenuGroup menuGroup) { menuGroups.add(menuGroup); }
	public char getDbUserFlag() { return dbUserFlag; }
	public void setDbUserFlag(char dbUserFlag) { this.dbUserFlag = dbUserFlag; }
}
