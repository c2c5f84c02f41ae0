/*
 * Maps rows of USERGROUPPERWORKFLOW, each linking a workflow to a user group, to
 * UserGroupPerWorkflow objects whose ID is the user group ID. The insert, update and delete SQL is
 * handed to PDPOChild in the constructor, and create, store and remove only bind parameters to a
 * statement they are given, so their bind order must match that SQL. The reading methods and
 * removeUserGroupPerWorkflow take the connection from Transaction.getConnection, pass any
 * exception to ExceptionHandlerServer.handle and close their JDBC resources in finally.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.UserGroupPerWorkflow;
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
public class PDUserGroupPerWorkflow extends PDPOChild<UserGroupPerWorkflow> {	
	
	public PDUserGroupPerWorkflow() {
		// The SQL builders are static because Java allows no instance method calls in the
		// arguments to super(...).
		super(getSQLInsert(), getSQLUpdate(), getSQLDelete());
	}

	@Override
	public ArrayList<UserGroupPerWorkflow> loadAll(long parentID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		
		PreparedStatement stmtLoadAll = null;
		ResultSet rs = null;
		int index;
		ArrayList<UserGroupPerWorkflow> result = null;
		
		try {
			String loadAll = getSQLSelectAll();
			
			stmtLoadAll = con.prepareStatement(loadAll);
			stmtLoadAll.setLong(1, parentID);
			rs = stmtLoadAll.executeQuery();
			
			result = new ArrayList<UserGroupPerWorkflow>();
			while ( rs.next() ) {
				index = 1;
				// skip WORKFLOW_ID
				index++;
				UserGroupPerWorkflow usergroupperworkflow = new UserGroupPerWorkflow(rs.getLong(index++));
				usergroupperworkflow.setSystemUserID(rs.getLong(index++));
				usergroupperworkflow.setTimestamp(rs.getTimestamp(index++));
				result.add(usergroupperworkflow);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmtLoadAll);
		}
		
		return result;
	}
	
	@Override
	public void load(UserGroupPerWorkflow usergroupperworkflow) throws ServerArchipelException {
		int index = 1;
		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			
			String sqlStatement = getSQLSelectOneRecord();

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, usergroupperworkflow.getID());
			index++;

			rs = stmt.executeQuery();

			// No matching row raises an SQLException with vendor code 1403, which goes to the
			// handler like any other failure.
			if (rs.next() == false)
				throw new SQLException("", "", 1403);

			// Columns 3 and 4 are SYSTEMUSER_ID and TIMESTAMP in getSQLSelectOneRecord.
			index = 3;

			usergroupperworkflow.setSystemUserID(rs.getLong(index++));
			usergroupperworkflow.setTimestamp(rs.getTimestamp(index++));

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	/**
	 * Bind order differs by operation: insert binds WORKFLOW_ID, USERGROUP_ID, SYSTEMUSER_ID,
	 * TIMESTAMP as 1 to 4, while update binds SYSTEMUSER_ID, TIMESTAMP as 1 and 2 and the key pair
	 * in its where clause as 3 and 4.
	 */
	private long createOrStore(PreparedStatement stmt, long parentID, UserGroupPerWorkflow usergroupperworkflow, long sysUserID, boolean createOperation) throws SQLException {
		int index = 1;

		if (createOperation) 
		{
			stmt.setLong(index++, parentID);
			stmt.setLong(index++, usergroupperworkflow.getID());
		}
		
		stmt.setLong(index++, sysUserID);
		// The timestamp is always the server's current local time, not a value taken from the
		// object.
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
				
		if (!createOperation) 
		{
			stmt.setLong(index++, parentID);
			stmt.setLong(index++, usergroupperworkflow.getID());
		}

		int rows = stmt.executeUpdate();
		
		// An update that hits no row means the workflow and user group pair does not exist; insert
		// row counts are not checked.
		if (!createOperation && rows == 0) 
		{
  			throw new SQLException("", "", 1403);
		}
		// The user group ID is returned as the child's key, for both insert and update.
		return usergroupperworkflow.getID();
	}
	
	@Override	
	public long create(PreparedStatement stmt, long parentID, UserGroupPerWorkflow usergroupperworkflow, long sysUserID) throws SQLException {		
		return createOrStore(stmt, parentID, usergroupperworkflow, sysUserID, true);
	}
	
	@Override
	public void store(PreparedStatement stmt, long parentID, UserGroupPerWorkflow usergroupperworkflow, long sysUserID) throws SQLException {
		createOrStore(stmt, parentID, usergroupperworkflow, sysUserID, false);
	}	
	
	/**
	 * Deletes one pair directly with its own statement; deleting a pair that does not exist
	 * affects zero rows and is not treated as an error.
	 */
	public void removeUserGroupPerWorkflow(long workflowID, long userGroupID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;

		try {			
			stmt = con.prepareStatement(getSQLDelete());				
			stmt.setLong(1, workflowID);
			stmt.setLong(2, userGroupID);
			stmt.executeUpdate();			 
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	@Override
	public long getParentID(PersistentObject po) {		
		return -1;
	}
	
	private static String getSQLSelectAll() {
		return " select WORKFLOW_ID, USERGROUP_ID, SYSTEMUSER_ID, TIMESTAMP "
		+ " from USERGROUPPERWORKFLOW "
		+ " where WORKFLOW_ID = ? ";
	}
	
	private static String getSQLSelectOneRecord() {
		return " select WORKFLOW_ID, USERGROUP_ID, SYSTEMUSER_ID, TIMESTAMP "
		+ " from USERGROUPPERWORKFLOW "
		+ " where USERGROUP_ID = ? ";
	}

	private static String getSQLInsert() {
		return " insert into USERGROUPPERWORKFLOW " 
			+  " (WORKFLOW_ID, USERGROUP_ID, SYSTEMUSER_ID, TIMESTAMP ) " 
			+  " values ( " 
			+  getParams(4)            					
			+  " )";
	}
	
	private static String getSQLUpdate() {
		return " update USERGROUPPERWORKFLOW "
			+  " set "
			+  " SYSTEMUSER_ID = ?, TIMESTAMP = ? "
			+  " where WORKFLOW_ID = ? and USERGROUP_ID = ? ";
	}
	
	private static String getSQLDelete() {
        return " delete from USERGROUPPERWORKFLOW" 
	       	  +" where WORKFLOW_ID = ? and USERGROUP_ID = ? ";
	}
	
	/**
	 * Joins USERGROUP to add the group name and description. The list is created before the query,
	 * so the result is never null and is empty when the workflow has no groups.
	 */
	public ArrayList<UserGroupPerWorkflow> getUserGroupsPerWorkflow(long workflowID) throws ServerArchipelException {
		ArrayList<UserGroupPerWorkflow> dataArray = new ArrayList<UserGroupPerWorkflow>();
	
		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;
		int index;

		String sqlStatement = "select UG.USERGROUP_ID, UG.GROUPNAME, UG.DESCRIPTION, UGWF.SYSTEMUSER_ID, UGWF.TIMESTAMP\r\n" + 
	  	         " from USERGROUPPERWORKFLOW UGWF, USERGROUP UG\n" + 
	  			 " where UGWF.USERGROUP_ID = UG.USERGROUP_ID\n" + 
	  	         "   and UGWF.WORKFLOW_ID = ?";
		
		try {			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, workflowID);

			rs = stmt.executeQuery();
			while (rs.next()) {
				index = 1;
				UserGroupPerWorkflow userGroupPerWorkflow = new UserGroupPerWorkflow(rs.getLong(index++));
				userGroupPerWorkflow.setGroupName(rs.getString(index++));
				userGroupPerWorkflow.setDescription(rs.getString(index++));
				
				userGroupPerWorkflow.setSystemUserID(rs.getLong(index++));
				userGroupPerWorkflow.setTimestamp(rs.getTimestamp(index++));

				dataArray.add(userGroupPerWorkflow);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return dataArray;
	}

	@Override	
	protected void remove(PreparedStatement stmt, long parentID, UserGroupPerWorkflow po) throws SQLException {
		stmt.setLong(1, parentID);
		stmt.setLong(2, po.getID());
		stmt.executeUpdate();
	}

}
