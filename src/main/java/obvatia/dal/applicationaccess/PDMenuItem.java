/*
 * Maps MenuItem objects to MENUITEM rows, where DIALOG_ID may be null for an item that opens no
 * dialog. create and store share bind, which fills the columns common to both statements and
 * returns the next free index. The access right methods store READONLY as 'Y' or 'N' through
 * PDMenu.update. getMenuItemIDsPerDialogCode groups ids by the code of the dialog they open.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.Dialogs;
import obvatia.bl.applicationaccess.MenuItem;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Repository;

/**
 * Persistence for MENUITEM rows and the access rights of user groups on them
 * (MENUITEMPERUSERGROUP, READONLY 'Y' or 'N').
 */
@Repository
public class PDMenuItem extends PersistenceDelegate<MenuItem> {

	public PDMenuItem() {
		// CREATE after its id and STORE before its key list the same six columns in the same
		// order, which is what lets bind serve both.
		CREATE = "insert into MENUITEM (MENUITEM_ID, MENUGROUP_ID, DIALOG_ID, DESCRIPTION, SEQUENCE, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?)";
		STORE = "update MENUITEM set MENUGROUP_ID = ?, DIALOG_ID = ?, DESCRIPTION = ?, SEQUENCE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where MENUITEM_ID = ?";
		LOAD = "select MENUITEM_ID, MENUGROUP_ID, DIALOG_ID, DESCRIPTION, SEQUENCE, SYSTEMUSER_ID, TIMESTAMP from MENUITEM where MENUITEM_ID = ?";
		REMOVE = "delete from MENUITEM where MENUITEM_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, MenuItem po, long sysUserID) throws Exception {
		// The id is drawn before the insert and set on po only after the insert succeeds.
		long id = getTableNextID(Transaction.getConnection(), "MENUITEM");
		stmt.setLong(1, id);
		// Position 1 holds the new id, so bind starts at 2 and fills 2 to 7.
		bind(stmt, 2, po, sysUserID);
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, MenuItem po, long sysUserID) throws Exception {
		// bind fills positions 1 to 6 and returns 7, the position of the id in the where clause.
		int index = bind(stmt, 1, po, sysUserID);
		stmt.setLong(index, po.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * Each set advances index, and the returned value is the next free position; started at 2, it
	 * fills 2 to 7 and returns 8.
	 */
	private static int bind(PreparedStatement stmt, int index, MenuItem po, long sysUserID) throws SQLException {
		stmt.setLong(index++, po.getMenuGroupID());
		if (po.getDialogs() != null) {
			stmt.setLong(index++, po.getDialogs().getID());
		} else {
			// An item without a dialog writes an SQL NULL typed as NUMERIC into DIALOG_ID.
			stmt.setNull(index++, Types.NUMERIC);
		}
		stmt.setString(index++, po.getDescription());
		stmt.setInt(index++, po.getSequence());
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		return index;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, MenuItem po) throws Exception {
		stmt.setLong(1, po.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			po.setMenuGroupID(rs.getLong(2));
			long dialogID = rs.getLong(3);
			// wasNull keeps a null DIALOG_ID from becoming a Dialogs with id 0; the Dialogs
			// carries only its id and not its code.
			po.setDialogs(rs.wasNull() ? null : new Dialogs(dialogID));
			po.setDescription(rs.getString(4));
			po.setSequence(rs.getInt(5));
			po.setSystemUserID(rs.getLong(6));
			po.setTimestamp(rs.getTimestamp(7));
		} finally {
			DbUtils.close(rs);
		}
	}

	public void createAccessRightsPerUserGroup(long userGroupID, MenuItem menuItem) throws ServerArchipelException {
		// The boolean right is stored as 'Y' for read only and 'N' otherwise.
		PDMenu.update("insert into MENUITEMPERUSERGROUP (USERGROUP_ID, MENUITEM_ID, READONLY, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?)",
				userGroupID, menuItem.getID(), menuItem.isReadOnly() ? "Y" : "N", getSysUserID(), Timestamp.valueOf(LocalDateTime.now()));
	}

	public void storeAccessRightsPerUserGroup(long userGroupID, MenuItem menuItem) throws ServerArchipelException {
		// Rewrites the right and the audit columns for the existing pair.
		PDMenu.update("update MENUITEMPERUSERGROUP set READONLY = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where USERGROUP_ID = ? and MENUITEM_ID = ?",
				menuItem.isReadOnly() ? "Y" : "N", getSysUserID(), Timestamp.valueOf(LocalDateTime.now()), userGroupID, menuItem.getID());
	}

	public void removeAccessRightsPerUserGroup(long userGroupID, long menuItemID) throws ServerArchipelException {
		PDMenu.update("delete from MENUITEMPERUSERGROUP where USERGROUP_ID = ? and MENUITEM_ID = ?", userGroupID, menuItemID);
	}

	/** Whether the user group has only read access to the menu item (false if no right is stored). */
	public boolean isMenuItemReadOnly(long userGroupID, long menuItemID) throws ServerArchipelException {
		// True only when a row with READONLY 'Y' exists; no row, or 'N', gives false.
		return !PDMenu.ids("select MENUITEM_ID from MENUITEMPERUSERGROUP where USERGROUP_ID = ? and MENUITEM_ID = ? and READONLY = 'Y'",
				userGroupID, menuItemID).isEmpty();
	}

	/** The menu item ids grouped by the code of the dialog they open (items without dialog are left out). */
	public Map<String, List<Long>> getMenuItemIDsPerDialogCode(List<Long> menuItemIDs) throws ServerArchipelException {
		Map<String, List<Long>> result = new LinkedHashMap<>();
		if (menuItemIDs == null || menuItemIDs.isEmpty()) {
			return result;
		}
		// One placeholder per id, so two ids give "?, ?".
		StringBuilder in = new StringBuilder();
		for (int i = 0; i < menuItemIDs.size(); i++) {
			in.append(i == 0 ? "?" : ", ?");
		}
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// The inner join drops items without a dialog and ids that have no row. Ordering by
			// code and then id makes the map keys follow code order, with each list ascending.
			stmt = Transaction.getConnection().prepareStatement("select D.CODE, I.MENUITEM_ID from MENUITEM I join DIALOGS D on D.DIALOG_ID = I.DIALOG_ID "
					+ "where I.MENUITEM_ID in (" + in + ") order by D.CODE, I.MENUITEM_ID");
			for (int i = 0; i < menuItemIDs.size(); i++) {
				stmt.setLong(i + 1, menuItemIDs.get(i));
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				// The first row of a code creates its list. For example, items 3 and 5 on code A
				// and item 4 on code B give {A=[3, 5], B=[4]}.
				result.computeIfAbsent(rs.getString(1), k -> new ArrayList<>()).add(rs.getLong(2));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/** All rows matching the criteria, by id. */
	@Override
	public List<MenuItem> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		return loadWhere("MENUITEM", "MENUITEM_ID", sc, MenuItem::new);
	}
}
