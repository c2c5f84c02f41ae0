/*
 * Persists the links between a user group and access rights lists in the USERGROUPACCESSRIGHTSLIST
 * table through JDBC, on the connection returned by Transaction.getConnection(). The constructor
 * hands insert, update and delete SQL to the PDPOChild base and sets REMOVE_ALL. create and store
 * both run through createOrStore on a statement they are given, while loadAll, load and removeAll
 * prepare their own. Every query, update and delete filters on USERGROUP_ID, so the user group
 * acts as the parent of its rows.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.AccessRightsList;
import obvatia.bl.applicationaccess.UserGroup;
import obvatia.bl.applicationaccess.UserGroupAccessRightsList;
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
public class PDUserGroupAccessRightsList extends PDPOChild<UserGroupAccessRightsList> {

	public PDUserGroupAccessRightsList() {
		super(getSQLInsert(), getSQLUpdate(), getSQLDelete());
		// REMOVE_ALL is an inherited field; here it deletes every row of the user group whose id
		// removeAll binds, not a single access rights list.
		REMOVE_ALL = " delete from USERGROUPACCESSRIGHTSLIST where usergroup_id = ? ";
	}

	@Override
	public ArrayList<UserGroupAccessRightsList> loadAll(long parentID)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmtLoadAll = null;
		ResultSet rs = null;
		UserGroupAccessRightsList garl;
		ArrayList<UserGroupAccessRightsList> al = null;
		try {
			// The column order of getSQLSelectAll matters: index 1 is the user group id, 2 the
			// access rights list id, 3 the system user id and 4 the timestamp.
			stmtLoadAll = con.prepareStatement(getSQLSelectAll());
			stmtLoadAll.setLong(1, parentID);

			rs = stmtLoadAll.executeQuery();
			int index = 1;
			al = new ArrayList<UserGroupAccessRightsList>();
			while (rs.next()) {
				rs.getLong(1);
				// index is reset for each row so reading starts again at column 1. The list id
				// from column 2 becomes an AccessRightsList, which is passed to genericLoad before
				// it is attached.
				index = 1;
				garl = new UserGroupAccessRightsList();
				garl.setUserGroup(new UserGroup(rs.getLong(index++)));
				AccessRightsList arl = new AccessRightsList(rs.getLong(index++));
				genericLoad(arl);
				garl.setArl(arl);
				garl.setSystemUserID(rs.getLong(index++));
				garl.setTimestamp(rs.getTimestamp(index++));
				al.add(garl);
			}

		} catch (Exception e) {
			// Any exception goes to ExceptionHandlerServer.handle. If that returns, the method
			// returns null when the failure came before the list was created, or else the rows
			// read so far.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmtLoadAll);
		}

		return al;
	}

	@Override
	public void removeAll(long id) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			// Deletes all access rights list links of the user group in one statement; matching
			// zero rows is not treated as an error.
			stmt = con.prepareStatement(REMOVE_ALL);
			stmt.setLong(1, id);
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}

	}

	@Override
	public void load(UserGroupAccessRightsList po)
			throws ServerArchipelException {
		int index = 1;
		UserGroupAccessRightsList garl = po;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// The row is looked up with garl.getID() as USERGROUP_ID, so the object's own id must
			// be the user group id.
			stmt = con.prepareStatement(getSQLSelectOneRecord());
			stmt.setLong(1, garl.getID());
			index++;

			rs = stmt.executeQuery();
			if (rs.next()) {
				// Only column 3 (SYSTEMUSER_ID) and column 4 (TIMESTAMP) are copied; the user
				// group and list already on po are left as they are.
				index = 3; //SystemUserID
				garl.setSystemUserID(rs.getLong(index++));
				garl.setTimestamp(rs.getTimestamp(index++));
			} else {
				// A missing row raises an SQLException with vendor code 1403, which the catch
				// below passes to ExceptionHandlerServer.handle like any other failure.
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

	private long createOrStore(PreparedStatement stmt, PersistentObject po,
			long sysUserID, boolean createOperation) throws SQLException {

		long id = 0L;
		int rows;

		UserGroupAccessRightsList garl = (UserGroupAccessRightsList) po;

		int index = 1;
		// Placeholders differ by mode. Insert binds 1 user group, 2 list, 3 system user and 4
		// timestamp. Update binds 1 system user, 2 timestamp and 3 the user group for the WHERE
		// clause.
		if (createOperation) {
			stmt.setLong(index++, garl.getUserGroup().getID()); // USERGROUP_ID
			stmt.setLong(index++, garl.getArl().getID()); //ArlID
		}

		stmt.setLong(index++, sysUserID);
		// The stored timestamp is the current local time, not any value held on po.
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));

		// parameter for Where clause
		if (!createOperation) {
			stmt.setLong(index++, garl.getUserGroup().getID());
		}

		rows = stmt.executeUpdate();

		// Only an update that matched no row fails. Its WHERE clause uses just USERGROUP_ID, so
		// one call updates every row of that group.
		if (!createOperation && rows == 0) { // createOperation false -> store operation
			throw new SQLException("", "",
					1403);
		}

		// No generated key is read, so create returns 0.
		return id;
	}

	@Override
	public long create(PreparedStatement stmt, long parentID,
			UserGroupAccessRightsList po, long sysUserID) throws SQLException {
		return createOrStore(stmt, po, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, long parentID,
			UserGroupAccessRightsList po, long sysUserID) throws SQLException {
		createOrStore(stmt, po, sysUserID, false);
	}

	@Override
	public long getParentID(PersistentObject po) {
		// Returns -1 for any object; the user group is not taken from po here.
		return -1;
	}

	private static String getSQLSelectAll() {
		return " select USERGROUP_ID, ACCESSRIGHTSLIST_ID, SYSTEMUSER_ID, TIMESTAMP "
				+ " from USERGROUPACCESSRIGHTSLIST "
				+ " where USERGROUP_ID = ?";
	}

	private static String getSQLSelectOneRecord() {
		return " select USERGROUP_ID, ACCESSRIGHTSLIST_ID, SYSTEMUSER_ID, TIMESTAMP "
				+ " from USERGROUPACCESSRIGHTSLIST "
				+ " where USERGROUP_ID = ? ";
	}

	private static String getSQLInsert() {
		return " insert into USERGROUPACCESSRIGHTSLIST "
				+ " (USERGROUP_ID, ACCESSRIGHTSLIST_ID, SYSTEMUSER_ID, TIMESTAMP ) "
				+ " values ( " + getParams(4) + " )";
	}

	private static String getSQLUpdate() {
		return " update USERGROUPACCESSRIGHTSLIST "
				+ " set  SYSTEMUSER_ID = ?, TIMESTAMP = ? " + " where USERGROUP_ID = ? ";
	}

	private static String getSQLDelete() {
		return " delete from USERGROUPACCESSRIGHTSLIST where USERGROUP_ID = ? ";
	}
}
