/*
 * Reads and writes the catalogue of access rights (a code and a description each). For one user
 * group it also tells which of these rights the group holds. Insert and update share bind, so the
 * value columns are bound in the same order for both and only the key's position differs. Reads
 * share read, which leaves the ID to the caller. getAllForUserGroup does not load the link rows;
 * it asks USERGROUPACCESSRIGHTSLIST through a correlated count.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.AccessRightsList;
import obvatia.bl.applicationaccess.UserAccessRightsList;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/** Persistence for ACCESSRIGHTSLIST rows: the general access rights that user groups (USERGROUPACCESSRIGHTSLIST) are given. */
@Repository
public class PDAccessRightsList extends PersistenceDelegate<AccessRightsList> {

	/**
	 * The column order read relies on: 1 ID, 2 CODE, 3 DESCRIPTION, 4 SYSTEMUSER_ID, 5 TIMESTAMP.
	 * Every query that uses it must alias the table as T.
	 */
	protected static final String COLUMNS = "T.ACCESSRIGHTSLIST_ID, T.CODE, T.DESCRIPTION, T.SYSTEMUSER_ID, T.TIMESTAMP";

	public PDAccessRightsList() {
		CREATE = "insert into ACCESSRIGHTSLIST (ACCESSRIGHTSLIST_ID, CODE, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(5) + ")";
		STORE = "update ACCESSRIGHTSLIST set CODE = ?, DESCRIPTION = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where ACCESSRIGHTSLIST_ID = ?";
		LOAD = "select " + COLUMNS + " from ACCESSRIGHTSLIST T where T.ACCESSRIGHTSLIST_ID = ?";
		REMOVE = "delete from ACCESSRIGHTSLIST where ACCESSRIGHTSLIST_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, AccessRightsList po, long sysUserID) throws Exception {
		// The new key comes from getTableNextID before the insert and is bound at index 1; bind
		// then fills indices 2 to 5.
		long id = getTableNextID(Transaction.getConnection(), "ACCESSRIGHTSLIST");
		stmt.setLong(1, id);
		bind(stmt, 2, po, sysUserID);
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, AccessRightsList po, long sysUserID) throws Exception {
		// Starting at 1, bind fills indices 1 to 4 and returns 5, which is the position of the
		// WHERE key in STORE.
		int index = bind(stmt, 1, po, sysUserID);
		stmt.setLong(index, po.getID());
		// Zero updated rows means no row has that ID. It is raised as an SQLException with vendor
		// code 1403.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * Binds code, description, user and current time from index onwards and returns the next free
	 * index. For example, a start of 2 fills 2 to 5 and returns 6.
	 */
	private static int bind(PreparedStatement stmt, int index, AccessRightsList po, long sysUserID) throws SQLException {
		stmt.setString(index++, po.getCode());
		stmt.setString(index++, po.getDescription());
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		return index;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, AccessRightsList po) throws Exception {
		stmt.setLong(1, po.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			read(rs, po);
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * Column 1 is never read here: loadInfo's object already holds the ID it queried by, and
	 * getCollection passes the ID to the constructor.
	 */
	private static void read(ResultSet rs, AccessRightsList po) throws SQLException {
		po.setCode(rs.getString(2));
		po.setDescription(rs.getString(3));
		po.setSystemUserID(rs.getLong(4));
		po.setTimestamp(rs.getTimestamp(5));
	}

	@Override
	public List<AccessRightsList> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = getSQLWhere(sc);
		List<AccessRightsList> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement("select " + COLUMNS + " from ACCESSRIGHTSLIST T"
					+ (where == null ? "" : " where " + where) + " order by T.CODE");
			// Criteria values are bound only when a WHERE clause was produced, because otherwise
			// the statement has no markers to fill.
			if (where != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				AccessRightsList po = new AccessRightsList(rs.getLong(1));
				read(rs, po);
				list.add(po);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	/** Every general access right, by code, allowed when the user group has it. */
	public ArrayList<UserAccessRightsList> getAllForUserGroup(long userGroupId) throws ServerArchipelException {
		ArrayList<UserAccessRightsList> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Every right is listed once, whether or not the group holds it. The only marker sits
			// inside the subquery, which counts this group's link rows for each right.
			stmt = Transaction.getConnection().prepareStatement("select T.ACCESSRIGHTSLIST_ID, T.CODE,"
					+ " (select count(*) from USERGROUPACCESSRIGHTSLIST G where G.ACCESSRIGHTSLIST_ID = T.ACCESSRIGHTSLIST_ID and G.USERGROUP_ID = ?)"
					+ " from ACCESSRIGHTSLIST T order by T.CODE");
			stmt.setLong(1, userGroupId);
			rs = stmt.executeQuery();
			while (rs.next()) {
				UserAccessRightsList right = new UserAccessRightsList(rs.getLong(1));
				right.setAccessRight(rs.getString(2));
				// Any count above zero marks the right as allowed (for example, 1 for a single
				// link row); 0 marks it as denied.
				right.setAllowed(rs.getInt(3) > 0);
				list.add(right);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}
}
