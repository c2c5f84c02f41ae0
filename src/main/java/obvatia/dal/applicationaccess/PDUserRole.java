/*
 * Reads and writes user roles in the USERROLE table and looks up the users, user groups and roles
 * linked to them. The constructor puts the insert, update, delete and single-row select statements
 * into the inherited CREATE, STORE, REMOVE and LOAD fields. The create, store and loadInfo methods
 * receive a statement that is already prepared and only bind parameters or read results, so their
 * column order must match those statements. getCollection builds its filter from SelectionCriteria
 * through getDBColumnByProperty. The query methods take their connection from Transaction and pass
 * any exception to ExceptionHandlerServer.handle; if that call returns, they return whatever list
 * was filled so far.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.RoleGroup;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.applicationaccess.UserGroup;
import obvatia.bl.applicationaccess.UserRole;
import obvatia.bl.applicationaccess.UserRoleTemplate;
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
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDUserRole extends PersistenceDelegate<UserRole> {

	/**
	 * Column order here must match loadInfo, which starts reading at column 2 because the ID is
	 * already known.
	 */
	private static final String SQL_SELECT_ONE_RECORD = "select USERROLE_ID, CODE, DESCRIPTION, ACTIVE, ROLEGROUP_ID, REMARK, SYSTEMUSER_ID, TIMESTAMP, MFAREQUIRED, CREATIONSYSTEMUSER_ID, CREATIONTIMESTAMP, AUDITSYSTEMUSER_ID, AUDITTIMESTAMP\n"
			+ "\tfrom USERROLE\n"
			+ "where USERROLE_ID = ?";

	/**
	 * The scalar subqueries return null role group columns when ROLEGROUP_ID is null, so those
	 * rows are kept rather than dropped. The inner join to SYSTEMUSER drops any role whose
	 * SYSTEMUSER_ID has no matching user, and it supplies the SU alias used for the SYSUSER
	 * property. "where 0 = 0" lets getCollection always append " AND ...".
	 */
	private static final String SQL_SELECT_ALL = "select UR.USERROLE_ID,\n"
			+ "       UR.CODE,\n" + "       UR.DESCRIPTION,\n" + "       UR.ACTIVE,\n" + "       UR.ROLEGROUP_ID,\n"
			+ "       (select RG.CODE\n" + "          from ROLEGROUP RG\n" + "         where RG.ROLEGROUP_ID = UR.ROLEGROUP_ID) RG_CODE,\n"
			+ "       (select RG.DESCRIPTION\n" + "          from ROLEGROUP RG\n"
			+ "         where RG.ROLEGROUP_ID = UR.ROLEGROUP_ID) RG_DESCRIPTION,\n" + "       UR.REMARK,\n"
			+ "       UR.SYSTEMUSER_ID,\n" + "       UR.TIMESTAMP,\n" + "       UR.MFAREQUIRED,\n"
			+ "       UR.CREATIONSYSTEMUSER_ID,\n" + "       UR.CREATIONTIMESTAMP,\n" + "       UR.AUDITSYSTEMUSER_ID,\n"
			+ "       UR.AUDITTIMESTAMP\n" + "  from USERROLE UR\n" + "  \tjoin SYSTEMUSER SU on SU.SYSTEMUSER_ID = UR.SYSTEMUSER_ID\n" + " where 0 = 0\n";
	
	/**
	 * Binds eight column values in positions 1 to 8, then the ID in position 9, in the order used
	 * by createOrStore when createOperation is false.
	 */
	private final static String SQL_UPDATE = "update USERROLE\n"
			+ "\t set CODE          = ?,\n" + "\t\t\t DESCRIPTION   = ?,\n" + "\t\t\t ACTIVE        = ?,\n"
			+ "\t\t\t ROLEGROUP_ID  = ?,\n" + "\t\t\t REMARK        = ?,\n"
			+ "\t\t\t SYSTEMUSER_ID = ?,\n" + "\t\t\t TIMESTAMP     = ?,\n" + "\t\t\t MFAREQUIRED   = ?\n"
			+ " where USERROLE_ID = ?";

	private final static String SQL_DELETE = "delete from USERROLE where USERROLE_ID = ?";

	/**
	 * Lists eleven columns in the order createOrStore binds them on create; the audit columns are
	 * left out and are set only by updateInfoAuditForUserRoleID.
	 */
	private final static String SQL_INSERT = "insert into USERROLE\n"
			+ "\t(USERROLE_ID, CODE, DESCRIPTION, ACTIVE, ROLEGROUP_ID, REMARK, SYSTEMUSER_ID, TIMESTAMP, MFAREQUIRED, CREATIONSYSTEMUSER_ID, CREATIONTIMESTAMP)\n"
			+ "values\n"
			+ "\t( " + getParams(11) + " ) ";

	public PDUserRole() {
		super();
		CREATE = SQL_INSERT;
		STORE = SQL_UPDATE;
		REMOVE = SQL_DELETE;
		LOAD = SQL_SELECT_ONE_RECORD;
	}

	@Override
	public ArrayList<UserRole> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<UserRole> list = new ArrayList<>();
		try {
			String sqlStatement = SQL_SELECT_ALL;

			// When sqlWhere is null, no filter is appended and no variables are bound, so every
			// row from the join is returned.
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null)
				sqlStatement += " AND " + sqlWhere;
			stmt = con.prepareStatement(sqlStatement);
			if (sqlWhere != null)
				doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			while (rs.next()) {
				int index = 1;
				// Columns are read by position, so the order must track SQL_SELECT_ALL: ID, code,
				// description, active, role group ID, then group code and description.
				UserRole userRoles = new UserRole(rs.getLong(index++));
				userRoles.setCode(rs.getString(index++));
				userRoles.setDescription(rs.getString(index++));
				// Only "Y" counts as active; null or any other value gives false.
				userRoles.setActive("Y".equals(rs.getString(index++)));
				
				long roleGroupID = rs.getLong(index++);
				// getLong returns 0 for SQL NULL, so wasNull decides whether a RoleGroup is
				// attached at all.
				if (!rs.wasNull()) {
					userRoles.setRoleGroup(new RoleGroup(roleGroupID));
					userRoles.getRoleGroup().setCode(rs.getString(index++));
					userRoles.getRoleGroup().setDescription(rs.getString(index++));
				}
				// skip the role group code and description columns
				else index += 2;
				// The index here is 8 on both branches, because the else branch skips the two role
				// group columns.
				userRoles.setRemark(rs.getString(index++));
				userRoles.setSystemUserID(rs.getLong(index++));
				userRoles.setTimestamp(rs.getTimestamp(index++));
				userRoles.setMfaRequired("Y".equals(rs.getString(index++)));
				userRoles.setCreationSystemUserID(rs.getLong(index++));
				userRoles.setCreationTimestamp(rs.getTimestamp(index++));
				userRoles.setAuditSystemUserID(rs.getLong(index++));
				// The last column is read without incrementing, since nothing follows it.
				userRoles.setAuditTimestamp(rs.getTimestamp(index));
				list.add(userRoles);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return list;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	/**
	 * Returns the ID generated inside createOrStore.
	 */
	@Override
	public long create(PreparedStatement stmt, UserRole obj, long sysUserID) throws Exception {
		return createOrStore(stmt, obj, sysUserID, true);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, UserRole userRole) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, userRole.getID());
			rs = stmt.executeQuery();
			// 1403: no data found
			if (!rs.next()) throw new SQLException("", "", 1403);
			int index = 2;
			userRole.setCode(rs.getString(index++));
			userRole.setDescription(rs.getString(index++));
			userRole.setActive("Y".equals(rs.getString(index++)));
			long roleGroupID = rs.getLong(index++);
			// For a NULL ROLEGROUP_ID, the role group already on the object keeps whatever ID it
			// had.
			if (!rs.wasNull()) userRole.getRoleGroup().setID(roleGroupID);
			userRole.setRemark(rs.getString(index++));
			userRole.setSystemUserID(rs.getLong(index++));
			userRole.setTimestamp(rs.getTimestamp(index++));
			userRole.setMfaRequired("Y".equals(rs.getString(index++)));
			userRole.setCreationSystemUserID(rs.getLong(index++));
			userRole.setCreationTimestamp(rs.getTimestamp(index++));
			userRole.setAuditSystemUserID(rs.getLong(index++));
			userRole.setAuditTimestamp(rs.getTimestamp(index));
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public void loadDetails(UserRole userRole) throws ServerArchipelException {
		// Replaces the role's template list with every UserRoleTemplate stored under this role's
		// ID.
		userRole.setAllUserRoleTemplates(genericLoadAll(userRole.getID(), UserRoleTemplate.class));
	}

	@Override
	protected void actionsAfterCreatePO(UserRole userRole) throws ServerArchipelException {
		// By this point createOrStore has set the new ID on the role, so the templates are stored
		// under the role's new key.
		genericStoreAll(userRole.getID(), userRole.getAllUserRoleTemplates());
	}

	@Override
	protected void actionsAfterStorePO(UserRole userRole) throws ServerArchipelException {
		genericStoreAll(userRole.getID(), userRole.getAllUserRoleTemplates());
	}

	@Override
	public void store(PreparedStatement stmt, UserRole obj, long sysUserID) throws Exception {
		createOrStore(stmt, obj, sysUserID, false);
	}

	/**
	 * Binds both SQL_INSERT and SQL_UPDATE. On create, the positions are ID 1, code 2, description
	 * 3, active 4, role group 5, remark 6, user 7, timestamp 8, MFA 9, creation user 10, creation
	 * time 11. On store, every field shifts down by one and the ID goes last at 9. Returns 0 on
	 * store.
	 */
	private long createOrStore(PreparedStatement stmt, UserRole userRoles, long sysUserID, boolean createOperation) throws Exception {
		int index = 1;
		long id = 0;
		if (createOperation) {
			try {
				// A failure to get the next ID is rethrown as an SQLException with a localized
				// message, keeping the cause.
				id = getTableNextID(Transaction.getConnection(), "USERROLE");
			}
			catch (Exception ex) {
				throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"), ex);
			}
			// The ID is set on the object before the insert runs, so it stays set even if
			// executeUpdate fails.
			userRoles.setID(id);
			stmt.setLong(index++, userRoles.getID());
		}
		stmt.setString(index++, userRoles.getCode());
		stmt.setString(index++, userRoles.getDescription());
		stmt.setString(index++, userRoles.isActive() ? "Y" : "N");
		// A role group ID of 0 or less is stored as NULL.
		if (userRoles.getRoleGroup().getID() <= 0) stmt.setNull(index++, Types.NUMERIC);
		else stmt.setLong(index++, userRoles.getRoleGroup().getID());
		stmt.setString(index++, userRoles.getRemark());
		stmt.setLong(index++, sysUserID);
		// One timestamp serves as both TIMESTAMP and CREATIONTIMESTAMP, so on create the two
		// values are equal.
		java.sql.Timestamp ts = Timestamp.valueOf(LocalDateTime.now());
		stmt.setTimestamp(index++, ts);
		stmt.setString(index++, userRoles.isMfaRequired() ? "Y" : "N");
		if (!createOperation) stmt.setLong(index, userRoles.getID());
		else {
			stmt.setLong(index++, sysUserID);
			stmt.setTimestamp(index, ts);
		}
		int rows = stmt.executeUpdate();
		// An update that matches no row raises the same 1403 code as loadInfo. On create, the row
		// count is not checked.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", 1403);
		}
		return id;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		String s;
		switch (property) {
		case "ACTIVE":
			s = "UR.ACTIVE";
			break;
		case "ROLEGROUP_ID":
			s = "UR.ROLEGROUP_ID";
			break;
		case "SYSUSER":
			s = "SU.USERNAME";
			break;
		case "TIMESTAMP":
			s = "UR.TIMESTAMP";
			break;
		default:
			throw new IllegalArgumentException("Wrong property : " + property);
		}
		return s;
	}

	/**
	 * Lists users assigned to the role through SYSTEMUSERROLE. Because of the inner join on
	 * USERGROUP, users whose group has no match are left out.
	 */
	public List<SysUserProfile> getSystemUsersForUserRole(long userRoleID, boolean showOnlyActive) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<SysUserProfile> users = new ArrayList<SysUserProfile>();
		try {
			String statement = "select SUR.SYSTEMUSER_ID,\n"
				+ "       SU.USERNAME,\n"
				+ "       SU.FULLNAME,\n"
				+ "       SU.ACTIVE,\n"
				+ "       UG.GROUPNAME,\n"
				+ "       UG.DESCRIPTION\n"
				+ "  from SYSTEMUSERROLE SUR\n"
				+ "  join SYSTEMUSER SU\n"
				+ "    on SU.SYSTEMUSER_ID = SUR.SYSTEMUSER_ID\n"
				+ "  join USERGROUP UG\n"
				+ "    on SU.USERGROUP_ID = UG.USERGROUP_ID\n"
				+ " where SUR.USERROLE_ID = ?" + (showOnlyActive ? " and SU.ACTIVE = 'Y'" : "");
			stmt = con.prepareStatement(statement);
			stmt.setLong(1, userRoleID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				int index = 1;
				SysUserProfile systemUser = new SysUserProfile(rs.getLong(index++));
				systemUser.setName(rs.getString(index++));
				systemUser.setFullName(rs.getString(index++));
				// Each user's group is filled only with a name and description; its ID is not
				// read.
				systemUser.setActive("Y".equals(rs.getString(index++)));
				systemUser.getUserGroup().setGroupName(rs.getString(index++));
				systemUser.getUserGroup().setDescription(rs.getString(index));
				users.add(systemUser);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return users;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return users;
	}

	/**
	 * Finds roles referenced by any USERROLETEMPLATE row with the given screen template. Only the
	 * role group description is read, so the group's ID is not set from this query.
	 */
	public List<UserRole> getAllUserRolesForScreenTemplate(long screenTemplateID, boolean showOnlyActive) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<UserRole> userRoles = new ArrayList<UserRole>();
		try {
			String sql = "select UR.USERROLE_ID,\n"
				+ "       UR.CODE,\n"
				+ "       UR.DESCRIPTION,\n"
				+ "       UR.ACTIVE,\n"
				+ "       UR.SYSTEMUSER_ID,\n"
				+ "       UR.TIMESTAMP,\n"
				+ "       (select RG.DESCRIPTION\n"
				+ "          from ROLEGROUP RG\n"
				+ "         where RG.ROLEGROUP_ID = UR.ROLEGROUP_ID)\n"
				+ "  from USERROLE UR\n"
				+ " where UR.USERROLE_ID in\n"
				+ "       (select URT.USERROLE_ID\n"
				+ "          from USERROLETEMPLATE URT\n"
				+ "         where URT.SCREENTEMPLATE_ID = ?)\n";
			
			// The active filter applies to the outer USERROLE rows, not to the subquery.
			if (showOnlyActive) sql += " and UR.ACTIVE = 'Y'";
			stmt = con.prepareStatement(sql);
			stmt.setLong(1, screenTemplateID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				int index = 1;
				UserRole userRole = new UserRole(rs.getLong(index++));
				userRole.setCode(rs.getString(index++));
				userRole.setDescription(rs.getString(index++));
				userRole.setActive("Y".equals(rs.getString(index++)));
				userRole.setSystemUserID(rs.getLong(index++));
				userRole.setTimestamp(rs.getTimestamp(index++));
				userRole.getRoleGroup().setDescription(rs.getString(index));
				userRoles.add(userRole);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return userRoles;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return userRoles;
	}

	/**
	 * A roleGroupID of 0 or less drops the group condition and binds nothing, so every active role
	 * is returned.
	 */
	public List<UserRole> getActiveUserRolesForRoleGroupId(long roleGroupID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<UserRole> userRoles = new ArrayList<UserRole>();
		try {
			String sql = "select UR.USERROLE_ID,\n"
				+ "\t\t\t UR.CODE,\n"
				+ "\t\t\t UR.DESCRIPTION\n"
				+ "\tfrom USERROLE UR\n"
				+ " where UR.ACTIVE = 'Y'" + (roleGroupID > 0 ? " and UR.ROLEGROUP_ID = ?" : "");
			stmt = con.prepareStatement(sql);
			int index = 1;
			// The parameter is bound only when the placeholder was added above; otherwise the
			// statement has no parameters.
			if (roleGroupID > 0) stmt.setLong(index, roleGroupID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				index = 1;
				UserRole userRole = new UserRole(rs.getLong(index++));
				userRole.setCode(rs.getString(index++));
				userRole.setDescription(rs.getString(index++));
				userRoles.add(userRole);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return userRoles;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return userRoles;
	}

	/**
	 * Lists the user groups assigned to the role through USERGROUPROLE, optionally only the active
	 * ones.
	 */
	public List<UserGroup> getUserGroupsForUserRole(long userRoleID, boolean showOnlyActive) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<UserGroup> userGroups = new ArrayList<UserGroup>();
		try {
			String statement = "select UGR.USERGROUP_ID, UG.GROUPNAME, UG.DESCRIPTION, UG.ACTIVE\n"
				+ "  from USERGROUPROLE UGR\n"
				+ "  join USERGROUP UG\n"
				+ "    on UG.USERGROUP_ID = UGR.USERGROUP_ID\n"
				+ " where UGR.USERROLE_ID = ?" + (showOnlyActive ? " and UG.ACTIVE = 'Y'" : "");
			stmt = con.prepareStatement(statement);
			int index = 1;
			stmt.setLong(index, userRoleID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				index = 1;
				UserGroup userGroup = new UserGroup(rs.getLong(index++));
				userGroup.setGroupName(rs.getString(index++));
				userGroup.setDescription(rs.getString(index++));
				userGroup.setActive("Y".equals(rs.getString(index)));
				userGroups.add(userGroup);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return userGroups;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return userGroups;
	}

	/**
	 * Stamps both the last-change columns and the audit columns with the current user and one
	 * shared time. A role ID with no matching row updates nothing and raises no error.
	 */
	public void updateInfoAuditForUserRoleID(long userRoleID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			String statement = "update USERROLE\n"
					+ "\t set SYSTEMUSER_ID = ?,\n" + "\t\t\t TIMESTAMP   = ?,\n"
					+ "\t \t\t AUDITSYSTEMUSER_ID = ?,\n" + "\t\t\t AUDITTIMESTAMP   = ?\n"
					+ " where USERROLE_ID = ?";
			stmt = con.prepareStatement(statement);
			int index = 1;
			stmt.setLong(index++, getSysUserID());
			java.sql.Timestamp ts = Timestamp.valueOf(LocalDateTime.now());
			stmt.setTimestamp(index++, ts);
			stmt.setLong(index++, getSysUserID());
			stmt.setTimestamp(index++, ts);
			stmt.setLong(index, userRoleID);
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
}
