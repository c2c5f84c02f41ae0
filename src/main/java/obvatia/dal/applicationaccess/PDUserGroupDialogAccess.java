/*
 * Persists the per-dialog permissions of a user group in USERGROUPDIALOGACCESS: a profile value,
 * three button values, the system user id and a timestamp, keyed by user group id and dialog id.
 * loadAll reads all rows of a group joined with dialogs to fill each dialog's code, and loadInfo
 * refreshes one object by its two keys. create and store share createOrStore, which binds
 * parameters on a statement it is handed, using the SQL passed to the PDPOChild constructor.
 * getParentID reports the user group id as the parent.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.Dialogs;
import obvatia.bl.applicationaccess.UserGroup;
import obvatia.bl.applicationaccess.UserGroupDialogAccess;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDUserGroupDialogAccess extends PDPOChild<UserGroupDialogAccess> {

	/**
	 * Built once when the class is loaded from getSQLSelectOneRecord, and used by loadInfo.
	 */
	private static final String LOAD = getSQLSelectOneRecord();

	public PDUserGroupDialogAccess() {
		super(getSQLInsert(), getSQLUpdate(), getSQLDelete());
	}

	@Override
	public ArrayList<UserGroupDialogAccess> loadAll(long userGroupID)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmtLoadAll = null;
		ResultSet rs = null;

		ArrayList<UserGroupDialogAccess> al = null;
		try {
			// The inner join drops any access row whose DIALOG_ID has no match in dialogs, so such
			// rows never reach the list.
			String sqlStatement =
					" select u.USERGROUP_ID, u.DIALOG_ID, u.PROFILE, u.BUTTONADD, u.BUTTONMODIFY, u.BUTTONDELETE, u.SYSTEMUSER_ID, u.TIMESTAMP \n"
							+ "        , d.code\n"
							+ " from USERGROUPDIALOGACCESS u, dialogs d \n"
							+ " where u.dialog_id = d.dialog_id \n"
							+ "      AND USERGROUP_ID = ? ";
			stmtLoadAll = con.prepareStatement(sqlStatement);
			stmtLoadAll.setLong(1, userGroupID);

			UserGroupDialogAccess usergroupdialogaccess = null;

			rs = stmtLoadAll.executeQuery();
			al = new ArrayList<UserGroupDialogAccess>();
			while (rs.next()) {
				usergroupdialogaccess = new UserGroupDialogAccess();
				usergroupdialogaccess.setDbFlag('X');
				// Columns are read in select order: 1 user group, 2 dialog, 3 profile, 4 to 6 the
				// add, modify and delete buttons, 7 system user, 8 timestamp, and 9 the dialog
				// code from d.
				int index = 1;
				usergroupdialogaccess
				.setUserGroup(new UserGroup(rs.getLong(index++)));
				usergroupdialogaccess.setDialog(new Dialogs(rs.getLong(index++)));
				usergroupdialogaccess.setProfile(rs.getInt(index++));
				usergroupdialogaccess.setButtonAdd(rs.getInt(index++));
				usergroupdialogaccess.setButtonModify(rs.getInt(index++));
				usergroupdialogaccess.setButtonDelete(rs.getInt(index++));
				usergroupdialogaccess.setSystemUserID(rs.getLong(index++));
				usergroupdialogaccess.setTimestamp(rs.getTimestamp(index++));
				// The code is set on the Dialogs object built a few lines above for this same row.
				usergroupdialogaccess.getDialog().setCode(rs.getString(index++));
				al.add(usergroupdialogaccess);
			}
		} catch (SQLException e) {
			// Only SQLException is caught. If the handler returns, the method returns null, or a
			// partial list if the failure came in the middle of the loop.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmtLoadAll);
		}
		return al;
	}

	@Override
	public void loadInfo(UserGroupDialogAccess po)
			throws ServerArchipelException {
		int index = 1;
		UserGroupDialogAccess usergroupdialogaccess = po;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = con.prepareStatement(LOAD);
			// After the two keys are bound, index is 3, which lines up with PROFILE, the third
			// selected column. Reading therefore continues from there: 3 profile through 8
			// timestamp.
			stmt.setLong(index++, usergroupdialogaccess.getUserGroup().getID());
			stmt.setLong(index++, usergroupdialogaccess.getDialog().getID());

			rs = stmt.executeQuery();
			if (rs.next()) {
				usergroupdialogaccess.setProfile(rs.getInt(index++));
				usergroupdialogaccess.setButtonAdd(rs.getInt(index++));
				usergroupdialogaccess.setButtonModify(rs.getInt(index++));
				usergroupdialogaccess.setButtonDelete(rs.getInt(index++));
				usergroupdialogaccess.setSystemUserID(rs.getLong(index++));
				usergroupdialogaccess.setTimestamp(rs.getTimestamp(index++));
			} else {
				// A missing row raises an SQLException with vendor code 1403, which is caught just
				// below and passed to the handler.
				throw new SQLException("",
						"", 1403);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}

	/**
	 * Binds and runs either the insert or the update. Insert binds 1 parentID as USERGROUP_ID, 2
	 * dialog id, 3 to 6 profile and buttons, 7 system user and 8 timestamp, eight in all to match
	 * getParams(8). Update binds 1 to 4 profile and buttons, 5 system user, 6 timestamp, then 7
	 * and 8 the keys taken from po.
	 */
	private long createOrStore(PreparedStatement stmt, long parentID,
			PersistentObject po, long sysUserID, boolean createOperation)
					throws SQLException {
		long id = 0L;
		int rows;

		UserGroupDialogAccess usergroupdialogaccess = (UserGroupDialogAccess) po;
		int index = 1;
		if (createOperation) {
			// On insert the user group comes from parentID, not from po's own user group.
			stmt.setLong(index++, parentID); // USERGROUP_ID
			stmt.setLong(index++, usergroupdialogaccess.getDialog().getID());
		}

		stmt.setInt(index++, usergroupdialogaccess.getProfile());
		stmt.setInt(index++, usergroupdialogaccess.getButtonAdd());
		stmt.setInt(index++, usergroupdialogaccess.getButtonModify());
		stmt.setInt(index++, usergroupdialogaccess.getButtonDelete());

		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++,
				Timestamp.valueOf(LocalDateTime.now()));

		// parameters for Where clause
		if (!createOperation) {
			// On update both keys come from po and parentID is ignored, so po must hold its user
			// group and its dialog.
			stmt.setLong(index++, usergroupdialogaccess.getUserGroup().getID());
			stmt.setLong(index++, usergroupdialogaccess.getDialog().getID());
		}
		rows = stmt.executeUpdate();
		// An update that matched nothing fails with vendor code 1403; the row count of an insert
		// is not checked.
		if (!createOperation && rows == 0) { // createOperation false -> store operation
			throw new SQLException("", "",
					1403);
		}

		// No generated key is read, so create always gets 0.
		return id;
	}

	@Override
	public long create(PreparedStatement stmt, long parentID,
			UserGroupDialogAccess po, long sysUserID) throws SQLException {
		return createOrStore(stmt, parentID, po, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, long parentID,
			UserGroupDialogAccess po, long sysUserID) throws SQLException {
		createOrStore(stmt, parentID, po, sysUserID, false);
	}

	@Override
	public long getParentID(PersistentObject po) {
		UserGroupDialogAccess usergroupdialogaccess = (UserGroupDialogAccess) po;
		// The parent is the user group, matching the parentID that create binds as USERGROUP_ID.
		return usergroupdialogaccess.getUserGroup().getID();
	}

	private static String getSQLSelectOneRecord() {

		return " select USERGROUP_ID, DIALOG_ID, PROFILE, BUTTONADD, BUTTONMODIFY, BUTTONDELETE, SYSTEMUSER_ID, TIMESTAMP "
				+ " from USERGROUPDIALOGACCESS "
				+ " where USERGROUP_ID = ? and DIALOG_ID = ? ";
	}

	private static String getSQLInsert() {
		return " insert into USERGROUPDIALOGACCESS "
				+ " (USERGROUP_ID, DIALOG_ID, PROFILE, BUTTONADD, BUTTONMODIFY, BUTTONDELETE, SYSTEMUSER_ID, TIMESTAMP ) "
				+ " values ( " + getParams(8) + " )";
	}

	private static String getSQLUpdate() {
		return " update USERGROUPDIALOGACCESS "
				+ " set  PROFILE = ?, BUTTONADD = ?, BUTTONMODIFY = ?, BUTTONDELETE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
				+ " where USERGROUP_ID = ? and DIALOG_ID = ? ";
	}

	private static String getSQLDelete() {
		return " delete from USERGROUPDIALOGACCESS where USERGROUP_ID = ? and DIALOG_ID = ? ";
	}
}
