/*
 * Maps MenuGroup objects to MENUGROUP rows, each group carrying the MENU_ID of the menu it belongs
 * to. The constructor's SQL strings fix the positions that create, store and loadInfo bind and
 * read. The user group assignment methods run through PDMenu.update, so they use the same
 * transaction connection and the same audit columns as the menu assignments.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.MenuGroup;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;

import obvatia.util.SelectionCriteria;
import java.util.List;
import org.springframework.stereotype.Repository;

/** Persistence for MENUGROUP rows and their assignment to user groups (MENUGROUPPERUSERGROUP). */
@Repository
public class PDMenuGroup extends PersistenceDelegate<MenuGroup> {

	public PDMenuGroup() {
		// Parameter order here must match the indexes in create; in STORE the group id is the last
		// parameter, number 6.
		CREATE = "insert into MENUGROUP (MENUGROUP_ID, MENU_ID, DESCRIPTION, SEQUENCE, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?)";
		STORE = "update MENUGROUP set MENU_ID = ?, DESCRIPTION = ?, SEQUENCE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where MENUGROUP_ID = ?";
		LOAD = "select MENUGROUP_ID, MENU_ID, DESCRIPTION, SEQUENCE, SYSTEMUSER_ID, TIMESTAMP from MENUGROUP where MENUGROUP_ID = ?";
		REMOVE = "delete from MENUGROUP where MENUGROUP_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, MenuGroup po, long sysUserID) throws Exception {
		// The id is drawn from the MENUGROUP counter before the insert and set on po only after
		// the insert succeeds.
		long id = getTableNextID(Transaction.getConnection(), "MENUGROUP");
		stmt.setLong(1, id);
		stmt.setLong(2, po.getMenuID());
		stmt.setString(3, po.getDescription());
		stmt.setInt(4, po.getSequence());
		stmt.setLong(5, sysUserID);
		stmt.setTimestamp(6, Timestamp.valueOf(LocalDateTime.now()));
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, MenuGroup po, long sysUserID) throws Exception {
		// MENU_ID is part of the update, so store can also move a group to another menu.
		stmt.setLong(1, po.getMenuID());
		stmt.setString(2, po.getDescription());
		stmt.setInt(3, po.getSequence());
		stmt.setLong(4, sysUserID);
		stmt.setTimestamp(5, Timestamp.valueOf(LocalDateTime.now()));
		stmt.setLong(6, po.getID());
		// No updated row means the group id does not exist, reported with vendor code 1403 as
		// loadInfo does for a missing row.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, MenuGroup po) throws Exception {
		stmt.setLong(1, po.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			// Column 1 is the id already held by po, so reading starts at column 2.
			po.setMenuID(rs.getLong(2));
			po.setDescription(rs.getString(3));
			po.setSequence(rs.getInt(4));
			po.setSystemUserID(rs.getLong(5));
			po.setTimestamp(rs.getTimestamp(6));
		} finally {
			DbUtils.close(rs);
		}
	}

	public void createMenuGroupsPerUserGroup(long userGroupID, MenuGroup menuGroup) throws ServerArchipelException {
		// Only the group's id is stored; the editing user comes from getSysUserID.
		PDMenu.update("insert into MENUGROUPPERUSERGROUP (USERGROUP_ID, MENUGROUP_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?)",
				userGroupID, menuGroup.getID(), getSysUserID(), Timestamp.valueOf(LocalDateTime.now()));
	}

	public void storeMenuGroupsPerUserGroup(long userGroupID, MenuGroup menuGroup) throws ServerArchipelException {
		// Only the audit columns change; the user group and group ids form the key.
		PDMenu.update("update MENUGROUPPERUSERGROUP set SYSTEMUSER_ID = ?, TIMESTAMP = ? where USERGROUP_ID = ? and MENUGROUP_ID = ?",
				getSysUserID(), Timestamp.valueOf(LocalDateTime.now()), userGroupID, menuGroup.getID());
	}

	public void removeMenuGroupsPerUserGroup(long userGroupID, long menuGroupID) throws ServerArchipelException {
		// Removes just this assignment row; the group itself and the rights on its items are not
		// touched here.
		PDMenu.update("delete from MENUGROUPPERUSERGROUP where USERGROUP_ID = ? and MENUGROUP_ID = ?", userGroupID, menuGroupID);
	}

	/** All rows matching the criteria, by id. */
	@Override
	public List<MenuGroup> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		return loadWhere("MENUGROUP", "MENUGROUP_ID", sc, MenuGroup::new);
	}
}
