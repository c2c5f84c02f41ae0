/*
 * Maps one user's general access rights between Java objects and table rows, and reads the
 * per-control rights of a user's group for one dialog. The user's ID comes in as the parent ID.
 * Each row is keyed by that ID together with the access right's ID, which is also the object's own
 * ID, so no new keys are generated. create, store and remove fill the insert, update and delete
 * statements that the constructor hands to the base class, each binding its values in the order of
 * its SQL text.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.UserAccessRightsList;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;

import org.springframework.stereotype.Repository;

/**
 * The access rights of system users: the general access rights (ACCESSRIGHTSLIST) given to each
 * user (SYSTEMUSERACCESSRIGHTSLIST, a child list of the user), and the access right of a user
 * group to each control of a dialog (USERACCESSRIGHTSLIST: CONTROLNAME, ACCESSRIGHT).
 */
@Repository
public class PDUserAccessRightsList extends PDPOChild<UserAccessRightsList> {

	public PDUserAccessRightsList() {
		super("insert into SYSTEMUSERACCESSRIGHTSLIST (SYSUSER_ID, ACCESSRIGHTSLIST_ID, ALLOWED, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?)",
				"update SYSTEMUSERACCESSRIGHTSLIST set ALLOWED = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SYSUSER_ID = ? and ACCESSRIGHTSLIST_ID = ?",
				"delete from SYSTEMUSERACCESSRIGHTSLIST where SYSUSER_ID = ? and ACCESSRIGHTSLIST_ID = ?");
		// Deletes every right of one user at once, bound with just the user's ID.
		REMOVE_ALL = "delete from SYSTEMUSERACCESSRIGHTSLIST where SYSUSER_ID = ?";
	}

	/** The controls of the dialog with the access right of the user's group (controls not listed: no restriction). */
	public HashMap<String, Integer> getAccessRights(long userId, String dialogCode) throws ServerArchipelException {
		HashMap<String, Integer> rights = new HashMap<>();
		// Joins the user to its group and the dialog by its code, so a user without a group or an
		// unknown code gives an empty map. If a control appears in several rows, the last one read
		// wins.
		for (Object[] row : DbUtils.queryRows("select L.CONTROLNAME, L.ACCESSRIGHT from USERACCESSRIGHTSLIST L "
				+ "join SYSTEMUSER U on U.USERGROUP_ID = L.USERGROUP_ID join DIALOGS D on D.DIALOG_ID = L.DIALOG_ID "
				+ "where U.SYSTEMUSER_ID = ? and D.CODE = ?", userId, dialogCode)) {
			// ACCESSRIGHT goes through DbUtils.asLong and is then narrowed to int.
			rights.put((String) row[0], (int) DbUtils.asLong(row[1]));
		}
		return rights;
	}

	/** The general access rights of the system user, by code. */
	@Override
	public ArrayList<UserAccessRightsList> loadAll(long sysUserID) throws ServerArchipelException {
		ArrayList<UserAccessRightsList> list = new ArrayList<>();
		for (Object[] row : DbUtils.queryRows("select A.ACCESSRIGHTSLIST_ID, T.CODE, A.ALLOWED from SYSTEMUSERACCESSRIGHTSLIST A "
				+ "join ACCESSRIGHTSLIST T on T.ACCESSRIGHTSLIST_ID = A.ACCESSRIGHTSLIST_ID where A.SYSUSER_ID = ? order by T.CODE", sysUserID)) {
			// The object's ID is the ACCESSRIGHTSLIST_ID, the same value that create, store and
			// remove bind as the second half of the row's key.
			UserAccessRightsList right = new UserAccessRightsList(DbUtils.asLong(row[0]));
			right.setAccessRight((String) row[1]);
			// Only the exact value "Y" counts as allowed; "N", null or any other value gives
			// false.
			right.setAllowed("Y".equals(row[2]));
			list.add(right);
		}
		return list;
	}

	/**
	 * Binds in the insert's column order: the user (parentID), the access right, the Y/N flag, the
	 * editing user, then now. It returns the object's existing ID, as the row has no key of its
	 * own.
	 */
	@Override
	protected long create(PreparedStatement stmt, long parentID, UserAccessRightsList po, long sysUserID) throws Exception {
		stmt.setLong(1, parentID);
		stmt.setLong(2, po.getID());
		stmt.setString(3, po.isAllowed() ? "Y" : "N");
		stmt.setLong(4, sysUserID);
		stmt.setTimestamp(5, Timestamp.valueOf(LocalDateTime.now()));
		stmt.executeUpdate();
		return po.getID();
	}

	/**
	 * The update puts its set columns first and the key pair last, so the flag, editor and time
	 * take indexes 1 to 3, and the user and access right take 4 and 5.
	 */
	@Override
	protected void store(PreparedStatement stmt, long parentID, UserAccessRightsList po, long sysUserID) throws Exception {
		stmt.setString(1, po.isAllowed() ? "Y" : "N");
		stmt.setLong(2, sysUserID);
		stmt.setTimestamp(3, Timestamp.valueOf(LocalDateTime.now()));
		stmt.setLong(4, parentID);
		stmt.setLong(5, po.getID());
		stmt.executeUpdate();
	}

	@Override
	protected void remove(PreparedStatement stmt, long parentID, UserAccessRightsList po) throws java.sql.SQLException {
		stmt.setLong(1, parentID);
		stmt.setLong(2, po.getID());
		stmt.executeUpdate();
	}

	/** A user without rights has no rows: not an error. */
	@Override
	public void removeAll(long sysUserID) throws ServerArchipelException {
		removeAll(sysUserID, false);
	}

	/**
	 * Gives -1 for every object; the methods here get the user's ID through their parentID
	 * argument instead.
	 */
	@Override
	protected long getParentID(PersistentObject po) {
		return -1;
	}
}
