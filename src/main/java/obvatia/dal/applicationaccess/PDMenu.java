/*
 * Reads and writes the client menu tree and its assignment to user groups. The SQL strings set in
 * the constructor fix the parameter and column positions that create, store and loadInfo bind and
 * read. The tree readers share TREE_SELECT, TREE_FROM and TREE_ORDER and hand the flat joined rows
 * to loadTree. loadTree folds those rows into Menu, MenuGroup and MenuItem objects, and
 * loadDescriptions then attaches the per language texts. The static ids and update helpers each
 * run one statement on the transaction's connection, and PDMenuGroup and PDMenuItem use them too.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.DescriptionObject;
import obvatia.bl.applicationaccess.Dialogs;
import obvatia.bl.applicationaccess.Menu;
import obvatia.bl.applicationaccess.MenuGroup;
import obvatia.bl.applicationaccess.MenuItem;
import obvatia.bl.customer.Language;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Repository;

/**
 * Persistence for the client menus: MENU, MENUGROUP and MENUITEM (the tree Menu - MenuGroup -
 * MenuItem; a menu item opens one dialog of DIALOGS), the per language texts of MENUDESCRIPTION, and
 * the assignment of the tree to user groups (MENUPERUSERGROUP, MENUGROUPPERUSERGROUP and
 * MENUITEMPERUSERGROUP, the last with the READONLY access right).
 * <p>
 * The menus are the same for all plants: the plant parameters are accepted but only inactive
 * dialogs (DIALOGS.ACTIVE = 'N') are left out of the trees.
 */
@Repository
public class PDMenu extends PersistenceDelegate<Menu> {

	/**
	 * loadTree reads these columns by position 1 to 11, so inserting a column here shifts every
	 * index there; getMenuTreeForUserGroup appends A.READONLY as column 12.
	 */
	private static final String TREE_SELECT = "select M.MENU_ID, M.DESCRIPTION, M.SEQUENCE, G.MENUGROUP_ID, G.DESCRIPTION, G.SEQUENCE, "
			+ "I.MENUITEM_ID, I.DESCRIPTION, I.SEQUENCE, D.DIALOG_ID, D.CODE";

	/**
	 * Outer joins keep a menu that has no groups and a group that has no items: each yields one
	 * row whose later columns are null, and loadTree turns such a row into an empty menu or group.
	 */
	private static final String TREE_FROM = " from MENU M left outer join MENUGROUP G on G.MENU_ID = M.MENU_ID "
			+ "left outer join MENUITEM I on I.MENUGROUP_ID = G.MENUGROUP_ID "
			+ "left outer join DIALOGS D on D.DIALOG_ID = I.DIALOG_ID ";

	/**
	 * Sequence sorts first and the id breaks ties, so equal sequences still come back in a stable
	 * order; loadTree keeps this order for menus and appends groups and items in it.
	 */
	private static final String TREE_ORDER = " order by M.SEQUENCE, M.MENU_ID, G.SEQUENCE, G.MENUGROUP_ID, I.SEQUENCE, I.MENUITEM_ID";

	/**
	 * The placeholder order in these strings must match the setXxx indexes in create, store and
	 * loadInfo; for STORE the id is the last parameter, number 5.
	 */
	public PDMenu() {
		CREATE = "insert into MENU (MENU_ID, DESCRIPTION, SEQUENCE, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?)";
		STORE = "update MENU set DESCRIPTION = ?, SEQUENCE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where MENU_ID = ?";
		LOAD = "select MENU_ID, DESCRIPTION, SEQUENCE, SYSTEMUSER_ID, TIMESTAMP from MENU where MENU_ID = ?";
		REMOVE = "delete from MENU where MENU_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, Menu po, long sysUserID) throws Exception {
		// The new id is drawn before the insert and written back to po only after executeUpdate
		// succeeds, so a failed insert leaves po without an id.
		long id = getTableNextID(Transaction.getConnection(), "MENU");
		stmt.setLong(1, id);
		stmt.setString(2, po.getDescription());
		stmt.setInt(3, po.getSequence());
		stmt.setLong(4, sysUserID);
		stmt.setTimestamp(5, Timestamp.valueOf(LocalDateTime.now()));
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, Menu po, long sysUserID) throws Exception {
		stmt.setString(1, po.getDescription());
		stmt.setInt(2, po.getSequence());
		stmt.setLong(3, sysUserID);
		stmt.setTimestamp(4, Timestamp.valueOf(LocalDateTime.now()));
		stmt.setLong(5, po.getID());
		// No updated row means no MENU row has this id; it is raised as an SQLException with
		// vendor code 1403, the same signal loadInfo gives for a missing row.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, Menu po) throws Exception {
		stmt.setLong(1, po.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			// Column 1 is the id already held by po, so reading starts at column 2.
			po.setDescription(rs.getString(2));
			po.setSequence(rs.getInt(3));
			po.setSystemUserID(rs.getLong(4));
			po.setTimestamp(rs.getTimestamp(5));
		} finally {
			DbUtils.close(rs);
		}
		// The descriptions come from a second query that runs only after this result set is
		// closed.
		loadDescriptions(List.of(po));
	}

	@Override
	public List<Menu> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		return getMenuTree(0);
	}

	/** The whole menu tree (all menus, groups and items of active dialogs). */
	public List<Menu> getMenuTree(long plantID) throws ServerArchipelException {
		// With no parameters and a null readOnlyColumn, every item comes back not accessible and
		// not read only. The ACTIVE is null branch keeps rows without an item or with an item that
		// has no dialog, so empty menus and groups stay in the tree.
		return loadTree(TREE_SELECT + TREE_FROM + "where (D.ACTIVE is null or D.ACTIVE <> 'N')" + TREE_ORDER, null, new Object[0]);
	}

	/**
	 * The tree as the user group sees it: only the menus, groups and items assigned to the group;
	 * each item carries the group's access right (readOnly).
	 */
	public ArrayList<Menu> getMenuTreeForUserGroup(long userGroupID, long plantID) throws ServerArchipelException {
		// The inner joins on the three assignment tables keep a row only when its menu, group and
		// item are all assigned to the group. A menu that is assigned but has no assigned item
		// therefore does not appear. A.READONLY is added as column 12.
		String sql = TREE_SELECT + ", A.READONLY" + TREE_FROM
				+ "join MENUPERUSERGROUP MU on MU.MENU_ID = M.MENU_ID and MU.USERGROUP_ID = ? "
				+ "join MENUGROUPPERUSERGROUP GU on GU.MENUGROUP_ID = G.MENUGROUP_ID and GU.USERGROUP_ID = ? "
				+ "join MENUITEMPERUSERGROUP A on A.MENUITEM_ID = I.MENUITEM_ID and A.USERGROUP_ID = ? "
				+ "where (D.ACTIVE is null or D.ACTIVE <> 'N')" + TREE_ORDER;
		// The same id is bound three times, once for each join placeholder, in order.
		return loadTree(sql, "READONLY", userGroupID, userGroupID, userGroupID);
	}

	/** The menus of a user of the user group (the same as the user group's tree). */
	public List<Menu> getCollectionPerSystemUser(long userGroupID, long plantID) throws ServerArchipelException {
		return getMenuTreeForUserGroup(userGroupID, plantID);
	}

	/**
	 * The whole tree (or the given menus) marked for maintenance of the user group: the menus,
	 * groups and items assigned to the group get dbUserFlag 'U' (items also their read only right),
	 * the others ' '.
	 */
	public List<Menu> getMenusPerUserGroup(long userGroupID, List<Menu> menus) throws ServerArchipelException {
		// When menus are passed in, those objects are marked in place and the same list is
		// returned.
		List<Menu> tree = menus != null ? menus : getMenuTree(0);
		Set<Long> assignedMenus = ids("select MENU_ID from MENUPERUSERGROUP where USERGROUP_ID = ?", userGroupID);
		Set<Long> assignedGroups = ids("select MENUGROUP_ID from MENUGROUPPERUSERGROUP where USERGROUP_ID = ?", userGroupID);
		// An absent key means the item is not assigned to the group; a present key is true only
		// for READONLY 'Y', and any other stored value reads as false.
		Map<Long, Boolean> rights = new HashMap<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement("select MENUITEM_ID, READONLY from MENUITEMPERUSERGROUP where USERGROUP_ID = ?");
			stmt.setLong(1, userGroupID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				rights.put(rs.getLong(1), "Y".equals(rs.getString(2)));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		for (Menu menu : tree) {
			// Every node is overwritten, so a node marked 'U' earlier goes back to ' ' once it is
			// no longer assigned. For example, item 7 with READONLY 'N' becomes 'U', accessible
			// and not read only, while an item without a row becomes ' ', not accessible and not
			// read only.
			menu.setDbUserFlag(assignedMenus.contains(menu.getID()) ? 'U' : ' ');
			for (MenuGroup group : menu.getMenuGroups()) {
				group.setDbUserFlag(assignedGroups.contains(group.getID()) ? 'U' : ' ');
				for (MenuItem item : group.getMenuItems()) {
					Boolean readOnly = rights.get(item.getID());
					item.setDbUserFlag(readOnly != null ? 'U' : ' ');
					item.setAccessible(readOnly != null);
					item.setReadOnly(readOnly != null && readOnly);
				}
			}
		}
		return tree;
	}

	public void createMenusPerUserGroup(long userGroupID, Menu menu) throws ServerArchipelException {
		// Only the menu's id is stored; the editing user comes from getSysUserID and the time from
		// the server clock.
		update("insert into MENUPERUSERGROUP (USERGROUP_ID, MENU_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?)",
				userGroupID, menu.getID(), getSysUserID(), Timestamp.valueOf(LocalDateTime.now()));
	}

	public void storeMenusPerUserGroup(long userGroupID, Menu menu) throws ServerArchipelException {
		// Only the audit columns change; the key pair stays as it is.
		update("update MENUPERUSERGROUP set SYSTEMUSER_ID = ?, TIMESTAMP = ? where USERGROUP_ID = ? and MENU_ID = ?",
				getSysUserID(), Timestamp.valueOf(LocalDateTime.now()), userGroupID, menu.getID());
	}

	public void removeMenusPerUserGroup(long userGroupID, long menuID) throws ServerArchipelException {
		update("delete from MENUPERUSERGROUP where USERGROUP_ID = ? and MENU_ID = ?", userGroupID, menuID);
	}

	/**
	 * The descriptions (in the language, else the default text) of the menus that contain the menu
	 * items.
	 */
	public List<String> getMenuDescriptionForMenuItem(List<Long> menuItemIDs, long languageID) throws ServerArchipelException {
		List<String> result = new ArrayList<>();
		if (menuItemIDs == null || menuItemIDs.isEmpty()) {
			return result;
		}
		// Builds one placeholder per id, so three ids give "?, ?, ?".
		StringBuilder in = new StringBuilder();
		for (int i = 0; i < menuItemIDs.size(); i++) {
			in.append(i == 0 ? "?" : ", ?");
		}
		// Coalesce falls back to MENU.DESCRIPTION when the menu has no text in the language.
		// Distinct collapses a menu that several of the items reach. There is no order by, so the
		// order of the strings is whatever the database returns.
		String sql = "select distinct coalesce(MD.DESCRIPTION, M.DESCRIPTION) from MENUITEM I "
				+ "join MENUGROUP G on G.MENUGROUP_ID = I.MENUGROUP_ID join MENU M on M.MENU_ID = G.MENU_ID "
				+ "left outer join MENUDESCRIPTION MD on MD.MENU_ID = M.MENU_ID and MD.LANGUAGE_ID = ? "
				+ "where I.MENUITEM_ID in (" + in + ")";
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			stmt.setLong(1, languageID);
			for (int i = 0; i < menuItemIDs.size(); i++) {
				// The language is parameter 1, so the ids go to positions 2 to n+1; with three ids
				// they take 2, 3 and 4.
				stmt.setLong(i + 2, menuItemIDs.get(i));
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				result.add(rs.getString(1));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/** Whether a menu item of the user group opens the dialog. */
	public boolean isDialogDefinedForUserGroup(long userGroupID, String dialogCode) throws ServerArchipelException {
		// Passes plant 0 and only asks whether the id list is empty.
		return !getMenuItemsIDsIfDialogDefinedForUserGroup(userGroupID, dialogCode, 0).isEmpty();
	}

	/** The ids of the user group's menu items that open the dialog (empty if none). */
	public List<Long> getMenuItemsIDsIfDialogDefinedForUserGroup(long userGroupID, String dialogCode, long plantID)
			throws ServerArchipelException {
		// The inner join on DIALOGS never matches items without a dialog, and the dialog's ACTIVE
		// flag is not checked here. ids returns the ids in query order with duplicates collapsed,
		// and the list copies that order.
		return new ArrayList<>(ids("select I.MENUITEM_ID from MENUITEM I join DIALOGS D on D.DIALOG_ID = I.DIALOG_ID "
				+ "join MENUITEMPERUSERGROUP A on A.MENUITEM_ID = I.MENUITEM_ID "
				+ "where A.USERGROUP_ID = ? and D.CODE = ? order by I.MENUITEM_ID", userGroupID, dialogCode));
	}

	/** Builds the tree from the rows of TREE_SELECT (optionally followed by the read only column). */
	private ArrayList<Menu> loadTree(String sql, String readOnlyColumn, Object... params) throws ServerArchipelException {
		// The LinkedHashMap keeps menus in the order of their first row, which is TREE_ORDER. The
		// groups map serves only lookup by group id, and a group is attached to the menu of the
		// row that first produced it.
		Map<Long, Menu> menus = new LinkedHashMap<>();
		Map<Long, MenuGroup> groups = new HashMap<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(i + 1, params[i]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				long menuID = rs.getLong(1);
				Menu menu = menus.get(menuID);
				if (menu == null) {
					menu = new Menu(menuID);
					menu.setDescription(rs.getString(2));
					menu.setSequence(rs.getInt(3));
					menus.put(menuID, menu);
				}
				long groupID = rs.getLong(4);
				// wasNull tells an SQL null apart from id 0. A menu without groups yields a single
				// row with a null group, so the menu stays in the result with no groups.
				if (rs.wasNull()) {
					continue;
				}
				MenuGroup group = groups.get(groupID);
				if (group == null) {
					group = new MenuGroup(groupID);
					group.setMenuID(menuID);
					group.setDescription(rs.getString(5));
					group.setSequence(rs.getInt(6));
					groups.put(groupID, group);
					menu.addMenuGroup(group);
				}
				long itemID = rs.getLong(7);
				if (rs.wasNull()) {
					continue;
				}
				// The joins yield at most one row per item, so every row with an item id creates a
				// new MenuItem and no lookup map is needed.
				MenuItem item = new MenuItem(itemID);
				item.setMenuGroupID(groupID);
				item.setDescription(rs.getString(8));
				item.setSequence(rs.getInt(9));
				long dialogID = rs.getLong(10);
				if (!rs.wasNull()) {
					Dialogs dialog = new Dialogs(dialogID);
					dialog.setCode(rs.getString(11));
					item.setDialogs(dialog);
				}
				item.setAccessible(readOnlyColumn != null);
				// The short circuit keeps column 12 from being read for the plain tree, which has
				// only 11 columns. READONLY 'Y' gives accessible and read only; 'N' or null gives
				// accessible and not read only.
				item.setReadOnly(readOnlyColumn != null && "Y".equals(rs.getString(12)));
				group.addMenuItem(item);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		ArrayList<Menu> result = new ArrayList<>(menus.values());
		loadDescriptions(result);
		return result;
	}

	/** Adds the per language texts of MENUDESCRIPTION to the menus. */
	private void loadDescriptions(List<Menu> menus) throws ServerArchipelException {
		// An empty list returns without a query.
		if (menus.isEmpty()) {
			return;
		}
		Map<Long, Menu> byID = new HashMap<>();
		for (Menu m : menus) {
			byID.put(m.getID(), m);
		}
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Reads every MENUDESCRIPTION row and keeps only those whose menu is in the list, so
			// the cost follows the table size rather than the number of menus.
			stmt = Transaction.getConnection().prepareStatement("select MENU_ID, LANGUAGE_ID, DESCRIPTION from MENUDESCRIPTION");
			rs = stmt.executeQuery();
			while (rs.next()) {
				Menu m = byID.get(rs.getLong(1));
				if (m != null) {
					// The Language carries only its id, and the description is flagged ' '.
					m.addDescription(new DescriptionObject(' ', new Language(rs.getLong(2)), rs.getString(3)));
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Collects the first column of each row as a long; a null value reads as 0. The LinkedHashSet
	 * keeps query order and holds a repeated id only once. It is package private and static so the
	 * other delegates here can share it.
	 */
	static Set<Long> ids(String sql, Object... params) throws ServerArchipelException {
		Set<Long> result = new java.util.LinkedHashSet<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(i + 1, params[i]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				result.add(rs.getLong(1));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * Parameters are bound with setObject in the order given. The row count is not checked, so an
	 * update or delete that matches nothing returns quietly.
	 */
	static void update(String sql, Object... params) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			Connection con = Transaction.getConnection();
			stmt = con.prepareStatement(sql);
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(i + 1, params[i]);
			}
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
}
