/*
 * Persists the assignments of user roles to a user group, each row keyed by USERGROUP_ID,
 * USERROLE_ID and DATEACTIVE. The SQL is held in constants; the constructor hands insert, update
 * and delete to PDPOChild and sets the inherited LOAD query. loadAll builds objects from a join
 * with USERROLE, loadInfo fills the non-key fields of one object whose key is already set, and
 * loadDetails loads its role. create, store and remove bind parameters to a statement they are
 * given, so their order must match these constants.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.UserGroup;
import obvatia.bl.applicationaccess.UserGroupRole;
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
public class PDUserGroupRole extends PDPOChild<UserGroupRole> {

	/**
	 * Takes the full three-part key and returns only the non-key columns, which loadInfo reads in
	 * this order as columns 1 to 4.
	 */
	private static final String SQL_SELECT_ONE_RECORD =
			"select DATEINACTIVE,\n" +
			"\t\t\t REMARK,\n" + 
			"\t\t\t SYSTEMUSER_ID,\n" +
			"\t\t\t TIMESTAMP\n" +
			"\tfrom USERGROUPROLE\n" +
			" where USERGROUP_ID = ? and USERROLE_ID = ? and DATEACTIVE = ?";

	/**
	 * Nine columns read by position in loadAll; the join adds the role's code, description and
	 * role group.
	 */
	private static final String SQL_SELECT_ALL = 
			"select UGR.USERROLE_ID,\n" +
		   "       UR.CODE,\n" +
		   "       UR.DESCRIPTION,\n" +
		   "       UR.ROLEGROUP_ID,\n" +
		   "       UGR.DATEACTIVE,\n" +
		   "       UGR.DATEINACTIVE,\n" +
		   "       UGR.REMARK,\n" +
		   "       UGR.SYSTEMUSER_ID,\n" +
		   "       UGR.TIMESTAMP\n" + 
		   "  from USERGROUPROLE UGR\n" + 
		   "  join USERROLE UR\n" + 
		   "    on UR.USERROLE_ID = UGR.USERROLE_ID\n" +
		   " where UGR.USERGROUP_ID = ?";
	
	private static final String SQL_DELETE = 
			"\tdelete from USERGROUPROLE where USERGROUP_ID = ? and USERROLE_ID = ? and DATEACTIVE = ?\n";
	
	private static final String SQL_INSERT = 
			"insert into USERGROUPROLE\n" +
			"\t\t\t(USERGROUP_ID,\n" +
			"\t\t\t USERROLE_ID,\n" +
			"\t\t\t DATEACTIVE,\n" +
			"\t\t\t DATEINACTIVE,\n" +
			"\t\t\t REMARK,\n" +
			"\t\t\t SYSTEMUSER_ID,\n" +
			"\t\t\t TIMESTAMP)\n" +
			"values\n" +
			"\t( " + getParams(7) + " ) ";  

	/**
	 * The key comes last, in the where clause, so store binds the four set values as 1 to 4 and
	 * the key as 5 to 7.
	 */
	private static final String SQL_UPDATE =
			"update USERGROUPROLE\n" +
			"\t set DATEINACTIVE  = ?,\n" +
			"\t\t\t REMARK        = ?,\n" +
			"\t\t\t SYSTEMUSER_ID = ?,\n" +
			"\t\t\t TIMESTAMP     = ?\n" +
			" where USERGROUP_ID = ? and USERROLE_ID = ? and DATEACTIVE = ?";

	public PDUserGroupRole() {
		super(SQL_INSERT, SQL_UPDATE, SQL_DELETE);
		// LOAD is an inherited field; its text is the same query as SQL_SELECT_ONE_RECORD.
		LOAD = "select DATEINACTIVE,\n" +
			   "\t\t\t REMARK,\n" + 
			   "\t\t\t SYSTEMUSER_ID,\n" + 
			   "\t\t\t TIMESTAMP\n" + 
			   "\tfrom USERGROUPROLE\n" + 
		  	   " where USERGROUP_ID = ? and USERROLE_ID = ? and DATEACTIVE = ?";
	}

	@Override
	public ArrayList<UserGroupRole> loadAll(long parentID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		
		PreparedStatement stmtLoadAll = null;
		ResultSet rs = null;
		int index;
		ArrayList<UserGroupRole> userGroupRoles = new ArrayList<UserGroupRole>();
		
		try {
			stmtLoadAll = con.prepareStatement(SQL_SELECT_ALL);
			stmtLoadAll.setLong(1, parentID);
			rs = stmtLoadAll.executeQuery();
			while ( rs.next() ) 
			{
				index = 1;
				UserGroupRole userGroupRole = new UserGroupRole();
				userGroupRole.setUserGroup(new UserGroup(parentID));
				userGroupRole.setUserRole(new UserRole(rs.getLong(index++)));
				userGroupRole.getUserRole().setCode(rs.getString(index++));
				userGroupRole.getUserRole().setDescription(rs.getString(index++));
				
				long roleGroupID = rs.getLong(index++);
				// getLong returns 0 for SQL NULL, so wasNull decides whether the role group ID is
				// set; a null ROLEGROUP_ID leaves the role group as UserRole created it. This
				// relies on getRoleGroup returning an object.
				if ( !rs.wasNull() )
					userGroupRole.getUserRole().getRoleGroup().setID(roleGroupID);
					
				userGroupRole.setDateActive(rs.getDate(index++));
				userGroupRole.setDateInactive(rs.getDate(index++));
				userGroupRole.setRemark(rs.getString(index++));
				userGroupRole.setSystemUserID(rs.getLong(index++));
				// No increment is needed because TIMESTAMP, column 9, is the last column read.
				userGroupRole.setTimestamp(rs.getTimestamp(index));
				
				userGroupRoles.add(userGroupRole);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmtLoadAll);
		}
		
		return userGroupRoles;
	}
	
	@Override
	public void loadInfo(UserGroupRole userGroupRole) throws ServerArchipelException {
		int index = 1;
		Connection con = Transaction.getConnection();
		
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			stmt = con.prepareStatement(SQL_SELECT_ONE_RECORD);
			stmt.setLong(index++, userGroupRole.getUserGroup().getID());
			stmt.setLong(index++, userGroupRole.getUserRole().getID());
			stmt.setDate(index++, userGroupRole.getDateActive());

			rs = stmt.executeQuery();
			
			if (rs.next() == false) {
				throw new SQLException("","", 1403);
			}
			
			// Result columns are numbered from 1 apart from the parameters, so the counter is
			// reset after binding three keys.
			index = 1;
			userGroupRole.setDateInactive(rs.getDate(index++));
			userGroupRole.setRemark(rs.getString(index++));
			userGroupRole.setSystemUserID(rs.getLong(index++));
			userGroupRole.setTimestamp(rs.getTimestamp(index));
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}							
	}

	@Override
	public void loadDetails(UserGroupRole userGroupRole) throws ServerArchipelException {
		if ( userGroupRole.getUserRole() != null ) 
			genericLoadInfo(userGroupRole.getUserRole());
	}	
	
	@Override
	protected long create(PreparedStatement stmt, long parentID, UserGroupRole obj, long sysUserID) throws Exception {
		int index = 1;

		stmt.setLong(index++, parentID); 
		stmt.setLong(index++, obj.getUserRole().getID()); 
		stmt.setDate(index++, obj.getDateActive());
		stmt.setDate(index++, obj.getDateInactive());
		stmt.setString(index++, obj.getRemark()); 
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index, Timestamp.valueOf(LocalDateTime.now()));
		stmt.execute();
		
		return obj.getUserRole().getID();
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, UserGroupRole obj, long sysUserID) throws Exception {
		store(stmt, obj, sysUserID);
		// Four set values then the three key parts, so a key with a different DATEACTIVE updates
		// nothing.
		int index = 1;

		stmt.setDate(index++, obj.getDateInactive()); 
		stmt.setString(index++, obj.getRemark()); 
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		stmt.setLong(index++, parentID);
		stmt.setLong(index++, obj.getUserRole().getID());
		stmt.setDate(index, obj.getDateActive()); 
		
		int rows = stmt.executeUpdate();
		
		// Zero rows means no assignment with that key exists, reported as an SQLException with
		// vendor code 1403.
		if (rows == 0) {
  			throw new SQLException("", "", 1403);
		}
	}

	@Override
	protected void remove(PreparedStatement stmt, long parentID, UserGroupRole obj) throws SQLException {
		int index = 1;
		stmt.setLong(index++, obj.getUserGroup().getID());
		stmt.setLong(index++, obj.getUserRole().getID());
		stmt.setDate(index, obj.getDateActive());
		stmt.executeUpdate();
	}

	@Override
	public long getParentID(PersistentObject po) {
		UserGroupRole userGroupRole = (UserGroupRole)po;
		return userGroupRole.getUserGroup().getID();
	}
	

}
