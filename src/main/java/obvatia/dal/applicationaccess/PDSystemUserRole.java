/*
 * Persists the roles assigned to a system user in SYSTEMUSERROLE as child rows of that user; each
 * row is identified by the system user ID, the role ID and the activation date together. The
 * constructor hands the insert, update and delete SQL to PDPOChild. The create, store and remove
 * overrides bind values into statements they are given, in the order of that SQL. loadAll and
 * loadInfo prepare and close their own statements. Every key-based statement lists the three key
 * columns in the same order: SYSTEMUSER_ID, USERROLE_ID, DATEACTIVE.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.applicationaccess.SystemUserRole;
import obvatia.bl.applicationaccess.UserRole;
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
public class PDSystemUserRole extends PDPOChild<SystemUserRole> {
    
    /**
	 * SQL statement for load one role by all keys
	 */
	private static final String SQL_SELECT_ONE_RECORD =
			"select DATEINACTIVE,\n"
			+ "\t\t\t REMARK,\n"
			+ "\t\t\t UPDATEDBYSYSUSER_ID,\n"
			+ "\t\t\t TIMESTAMP\n"
			+ "\tfrom SYSTEMUSERROLE\n"
			+ " where SYSTEMUSER_ID = ? and USERROLE_ID = ? and DATEACTIVE = ?";

	/**
	 * SQL statement for loading all the user allowed roles
	 */
	private static final String SQL_SELECT_ALL =
			"select SUR.USERROLE_ID,\n"
			+ "       UR.CODE,\n"
			+ "       UR.DESCRIPTION,\n"
			+ "       UR.ROLEGROUP_ID,\n"
			+ "       SUR.DATEACTIVE,\n"
			+ "       SUR.DATEINACTIVE,\n"
			+ "       SUR.REMARK,\n"
			+ "       SUR.SYSTEMUSER_ID,\n"
			+ "       SUR.TIMESTAMP\n"
			+ "  from SYSTEMUSERROLE SUR\n"
			+ "  join USERROLE UR\n" + "    on UR.USERROLE_ID = SUR.USERROLE_ID\n"
			+ " where SUR.SYSTEMUSER_ID = ?";

	/**
	 * The SQL statement to delete a specific given role
	 */
	private static final String SQL_DELETE =
			"\tdelete from SYSTEMUSERROLE where SYSTEMUSER_ID = ? and USERROLE_ID = ? and DATEACTIVE = ?\n";

	/**
	 * The SQL used for creating new system user roles
	 */
	private static final String SQL_INSERT =
			"insert into SYSTEMUSERROLE\n" + "\t\t\t(SYSTEMUSER_ID,\n"
			+ "\t\t\t USERROLE_ID,\n" + "\t\t\t DATEACTIVE,\n"
			+ "\t\t\t DATEINACTIVE,\n" + "\t\t\t REMARK,\n"
			+ "\t\t\t UPDATEDBYSYSUSER_ID,\n" + "\t\t\t TIMESTAMP)\n"
			+ "values\n" + "\t( " + getParams(7) + " ) ";

	/**
	 * The SQL statement for updating a system user role
	 */
	private static final String SQL_UPDATE =
			"update SYSTEMUSERROLE\n" + "\t set DATEINACTIVE  = ?,\n"
			+ "\t\t\t REMARK        = ?,\n"
			+ "\t\t\t UPDATEDBYSYSUSER_ID = ?,\n"
			+ "\t\t\t TIMESTAMP     = ?\n" + " where SYSTEMUSER_ID = ? "
			+ "and USERROLE_ID = ? "
			+ "and DATEACTIVE = ?";

	public PDSystemUserRole() {
		super(SQL_INSERT, SQL_UPDATE, SQL_DELETE);
		// LOAD is an inherited field that is set here separately, because the parent constructor
		// takes only the three write statements.
		LOAD = SQL_SELECT_ONE_RECORD;
	}

	/**
	 * Gets all the allowed roles of a systemuser, taking an unique ID of the owner.
	 * 
	 * @param parentID systemuser ID
	 * @throws ServerArchipelException
	 */
	@Override
	public ArrayList<SystemUserRole> loadAll(long parentID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmtLoadAll = null;
		ResultSet rs = null;
		// The list starts empty and is returned even when the user has no roles.
		ArrayList<SystemUserRole> systemUserRoles = new ArrayList<SystemUserRole>();
		try {

			// The inner join to USERROLE leaves out any assignment whose role row does not exist.
			stmtLoadAll = con.prepareStatement(SQL_SELECT_ALL);
			stmtLoadAll.setLong(1, parentID);

			rs = stmtLoadAll.executeQuery();

			while (rs.next()) {
				int index = 1;

				SystemUserRole systemUserRole = new SystemUserRole();
				// Each role gets a new SysUserProfile that carries only the parent ID, not a
				// loaded profile.
				systemUserRole.setSystemUser(new SysUserProfile(parentID));
				systemUserRole.setUserRole(new UserRole(rs.getLong(index++)));
				systemUserRole.getUserRole().setCode(rs.getString(index++));
				systemUserRole.getUserRole().setDescription(rs.getString(index++));
				// ROLEGROUP_ID is copied only when it is not NULL, because getLong would otherwise
				// give 0.
				long roleGroupID = rs.getLong(index++);
				if (!rs.wasNull()) {
					systemUserRole.getUserRole().getRoleGroup().setID(roleGroupID);
				}
				systemUserRole.setDateActive(rs.getDate(index++));
				systemUserRole.setDateInactive(rs.getDate(index++));
				systemUserRole.setRemark(rs.getString(index++));
				systemUserRole.setSystemUserID(rs.getLong(index++));
				// The last column is read at index without incrementing, because nothing follows
				// it.
				systemUserRole.setTimestamp(rs.getTimestamp(index));
				systemUserRoles.add(systemUserRole);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmtLoadAll);
		}

		return systemUserRoles;
	}

	/**
	 * Loads the systemuser role info. SQL statement and parameter/result order are
	 * specified by the SQL_SELECT_ONE_RECORD statement
	 * 
	 * @param obj the systemuser role to load info for
	 * @throws ServerArchipelException
	 */
	@Override
	public void loadInfo(SystemUserRole obj) throws ServerArchipelException {
		int index = 1;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			stmt = con.prepareStatement(SQL_SELECT_ONE_RECORD);

			// All three key parts must be set on the object before loading; DATEACTIVE is part of
			// the key, so the date must equal the stored one.
			stmt.setLong(index++, obj.getSystemUser().getID());
			stmt.setLong(index++, obj.getUserRole().getID());
			stmt.setDate(index++, obj.getDateActive());

			rs = stmt.executeQuery();

			if (!rs.next()) {
				// A missing row is raised as an SQLException inside the try, so it reaches the
				// shared handler like any other failure.
				throw new SQLException("", "", 1403);
			}

			index = 1;
			obj.setDateInactive(rs.getDate(index++));
			obj.setRemark(rs.getString(index++));
			obj.setSystemUserID(rs.getLong(index++));
			obj.setTimestamp(rs.getTimestamp(index));
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, SystemUserRole obj, long sysUserID)
			throws Exception {
		int index = 1;

		// Binding follows the SQL_INSERT column list: the three key columns first, then the
		// inactive date, the remark, the acting user and the current time.
		stmt.setLong(index++, parentID);
		stmt.setLong(index++, obj.getUserRole().getID());
		stmt.setDate(index++, obj.getDateActive());
		stmt.setDate(index++, obj.getDateInactive());
		stmt.setString(index++, obj.getRemark());
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index, Timestamp.valueOf(LocalDateTime.now()));

		// The row count is not checked here, and the returned value is the role ID, not a
		// generated key.
		stmt.execute();

		return obj.getUserRole().getID();
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, SystemUserRole obj, long sysUserID)
			throws Exception {
		int index = 1;

		// Set new values
		stmt.setDate(index++, obj.getDateInactive());
		stmt.setString(index++, obj.getRemark());
		stmt.setLong(index++, sysUserID);
		// The current time and the acting user are written on every successful store, so the
		// stored TIMESTAMP changes each time.
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));

		// Set keys
		stmt.setLong(index++, parentID);
		// The keys follow the new values to match the WHERE clause order; DATEACTIVE is only
		// matched, never set, so store cannot move a role to another start date.
		stmt.setLong(index++, obj.getUserRole().getID());
		stmt.setDate(index, obj.getDateActive());

		int rows = stmt.executeUpdate();
		// Zero updated rows means no role matched the key, and this is reported as an
		// SQLException.
		if (rows == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	protected void remove(PreparedStatement stmt, long parentID, SystemUserRole obj)
			throws SQLException {
		int index = 1;

		// The system user ID comes from the object rather than from the parentID argument, so the
		// object must carry its system user.
		stmt.setLong(index++, obj.getSystemUser().getID());
		stmt.setLong(index++, obj.getUserRole().getID());
		stmt.setDate(index, obj.getDateActive());

		int result = stmt.executeUpdate();
		// Failing when nothing was deleted lets callers notice a role that was already removed or
		// never stored.
		if (result < 1) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	public long getParentID(PersistentObject po) {
		// The cast expects a SystemUserRole; the parent of each role is its system user.
		SystemUserRole systemUserRole = (SystemUserRole) po;
		return systemUserRole.getSystemUser().getID();
	}
}
