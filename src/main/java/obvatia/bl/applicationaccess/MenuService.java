/*
 * Saves edits to a user group's menu access by walking a tree: menus, then each menu's groups,
 * then each group's items. Each node carries a one-character pending flag. For 'D', 'I' and 'U',
 * the matching remove, create or store method is called through runThroughProxy(this) and runs
 * under REQUIRES_NEW with a commit. The flag is then set to 'X' after a delete and to 'U'
 * otherwise. A node with any other flag is not written, but its children are still processed, and
 * the same lists come back with their flags changed in place.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.MethodObject;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.applicationaccess.PDMenu;
import obvatia.dal.applicationaccess.PDMenuGroup;
import obvatia.dal.applicationaccess.PDMenuItem;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class MenuService implements MethodObject {

	private PDMenu pdMenu;

	private PDMenuGroup pdMenuGroup;

	private PDMenuItem pdMenuItem;

	/**
	 * Applies the pending change of each menu ('D' delete, 'I' insert, 'U'
	 * update) for the user group, then does the same for its menu groups.
	 */
	public List<Menu> updateMenusPerUserGroup(long userGroupID, List<Menu> menus) throws ServerArchipelException {
		// A null list is returned as is.
		if (menus == null) {
			return menus;
		}

		// Only ServerArchipelException is caught; it goes to ExceptionHandlerServer.handle, and
		// the walk stops at the failing menu. Calls already made for earlier nodes ran in their
		// own REQUIRES_NEW transactions.
		try {
			for (Iterator<Menu> itm = menus.iterator(); itm.hasNext();) {
				Menu menu = itm.next();
				// The menu switch has no default branch, so any other flag writes nothing for the
				// menu itself.
				switch (menu.getDbUserFlag()) {
				case 'D':
					runThroughProxy(this).removeMenusPerUserGroup(userGroupID, menu.getID());
					// The menu's groups are still walked below after it is marked 'X'.
					menu.setDbUserFlag('X');
					break;
				case 'I':
					runThroughProxy(this).createMenusPerUserGroup(userGroupID, menu);
					// After an insert the flag becomes 'U', so saving the same list again calls
					// store instead of create.
					menu.setDbUserFlag('U');
					break;
				case 'U':
					runThroughProxy(this).storeMenusPerUserGroup(userGroupID, menu);
					menu.setDbUserFlag('U');
					break;
				}

				// updateMenuGroupsPerUserGroup returns the list it was given, so this keeps the
				// same groups with their flags updated.
				menu.setMenuGroups(updateMenuGroupsPerUserGroup(userGroupID, menu.getMenuGroups()));
			}
		} catch (ServerArchipelException e) {
			ExceptionHandlerServer.handle(e);
		}
		return menus;
	}

	/**
	 * These three writers delegate straight to PDMenu, each in its own committed transaction.
	 */
	@AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public void createMenusPerUserGroup(long userGroupID, Menu menu) throws ServerArchipelException {
		pdMenu.createMenusPerUserGroup(userGroupID, menu);
	}

	@AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public void storeMenusPerUserGroup(long userGroupID, Menu menu) throws ServerArchipelException {
		pdMenu.storeMenusPerUserGroup(userGroupID, menu);
	}

	@AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public void removeMenusPerUserGroup(long userGroupID, long menuID) throws ServerArchipelException {
		pdMenu.removeMenusPerUserGroup(userGroupID, menuID);
	}

	/**
	 * Applies the pending change of each menu group for the user group, then
	 * does the same for its menu items.
	 */
	public ArrayList<MenuGroup> updateMenuGroupsPerUserGroup(long userGroupID, ArrayList<MenuGroup> menuGroups)
			throws ServerArchipelException {
		if (menuGroups == null) {
			return menuGroups;
		}
		// Exceptions from groups and items are not caught here; they rise to the catch in
		// updateMenusPerUserGroup.
		for (MenuGroup menuGroup : menuGroups) {
			switch (menuGroup.getDbUserFlag()) {
			case 'D':
				runThroughProxy(this).removeMenuGroupsPerUserGroup(userGroupID, menuGroup.getID());
				menuGroup.setDbUserFlag('X');
				break;
			case 'I':
				runThroughProxy(this).createMenuGroupsPerUserGroup(userGroupID, menuGroup);
				menuGroup.setDbUserFlag('U');
				break;
			case 'U':
				runThroughProxy(this).storeMenuGroupsPerUserGroup(userGroupID, menuGroup);
				menuGroup.setDbUserFlag('U');
				break;
			default:
				break;
			}

			// Items are processed for every group, including a group just marked 'X'.
			menuGroup.setMenuItems(updateAccessRightsPerUserGroup(userGroupID, menuGroup.getMenuItems()));
		}
		return menuGroups;
	}

	/**
	 * These three are thin wrappers over PDMenuGroup, each in its own committed transaction.
	 */
	@AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public void createMenuGroupsPerUserGroup(long userGroupID, MenuGroup menuGroup) throws ServerArchipelException {
		pdMenuGroup.createMenuGroupsPerUserGroup(userGroupID, menuGroup);
	}

	@AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public void storeMenuGroupsPerUserGroup(long userGroupID, MenuGroup menuGroup) throws ServerArchipelException {
		pdMenuGroup.storeMenuGroupsPerUserGroup(userGroupID, menuGroup);
	}

	@AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public void removeMenuGroupsPerUserGroup(long userGroupID, long menuGroupID) throws ServerArchipelException {
		pdMenuGroup.removeMenuGroupsPerUserGroup(userGroupID, menuGroupID);
	}

	/**
	 * Applies the pending change of each menu item's access right for the user
	 * group.
	 */
	public List<MenuItem> updateAccessRightsPerUserGroup(long userGroupID, List<MenuItem> menuItems)
			throws ServerArchipelException {
		if (menuItems == null) {
			return menuItems;
		}

		for (Iterator<MenuItem> itm = menuItems.iterator(); itm.hasNext();) {
			MenuItem menuItem = itm.next();
			switch (menuItem.getDbUserFlag()) {
			case 'D':
				// The access right is removed by the item's ID for this user group.
				runThroughProxy(this).removeAccessRightsPerUserGroup(userGroupID, menuItem.getID());
				menuItem.setDbUserFlag('X');
				break;
			case 'I':
				runThroughProxy(this).createAccessRightsPerUserGroup(userGroupID, menuItem);
				menuItem.setDbUserFlag('U');
				break;
			case 'U':
				runThroughProxy(this).storeAccessRightsPerUserGroup(userGroupID, menuItem);
				menuItem.setDbUserFlag('U');
				break;
			default:
				break;
			}
		}

		return menuItems;
	}

	/**
	 * These three are thin wrappers over PDMenuItem access rights, each in its own committed
	 * transaction.
	 */
	@AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public void createAccessRightsPerUserGroup(long userGroupID, MenuItem menuItem) throws ServerArchipelException {
		pdMenuItem.createAccessRightsPerUserGroup(userGroupID, menuItem);
	}

	@AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public void storeAccessRightsPerUserGroup(long userGroupID, MenuItem menuItem) throws ServerArchipelException {
		pdMenuItem.storeAccessRightsPerUserGroup(userGroupID, menuItem);
	}

	@AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public void removeAccessRightsPerUserGroup(long userGroupID, long menuItemID) throws ServerArchipelException {
		pdMenuItem.removeAccessRightsPerUserGroup(userGroupID, menuItemID);
	}

}
