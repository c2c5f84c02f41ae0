/*
 * Maps WORKFLOWSTEPURL rows, a URL and an auto-open flag per workflow step ID, to WorkflowStepUrl
 * objects. The constructor sets the inherited CREATE, STORE, REMOVE and LOAD SQL strings. create,
 * store and loadInfo work on a statement they are given, while getCollection prepares its own
 * query with an optional filter. The flag is stored as the text Y or N and turned back into a
 * boolean on every read.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.WorkflowStepUrl;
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
import java.util.ArrayList;

/**
 * This class is the PersistenceDelegate of the WorkflowStepUrl business object class.
 *
 */

@org.springframework.stereotype.Repository
public class PDWorkflowStepUrl extends PersistenceDelegate<WorkflowStepUrl>
{
	public PDWorkflowStepUrl()
	{
		CREATE = getSQLInsert();
		STORE = getSQLUpdate();
		REMOVE = getSQLDelete();
		LOAD = getSQLSelectOneRecord();
	}

	@Override
	public java.util.List<WorkflowStepUrl> getCollection(SelectionCriteria sc) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		java.util.List<WorkflowStepUrl> al = null;
		try
		{
			String sqlStatement = getSQLSelectAll();
			String sqlWhere = getSQLWhere(sc);
			// A null filter leaves the where 0=0 query unfiltered and skips binding. Otherwise the
			// filter is added after AND, and doBindVariables binds its values.
			if (sqlWhere != null)
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			stmt = con.prepareStatement(sqlStatement);
			if (sqlWhere != null)
				doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			al = new ArrayList<>(rs.getFetchSize());
			while(rs.next())
			{
				long id = rs.getLong(1);
				int index = 1;
				index++; //skip id
				WorkflowStepUrl workflowstepurl = new WorkflowStepUrl(id);
				workflowstepurl.setUrl(rs.getString(index++));
				// Only the exact text Y reads as true; N, null or any other value reads as false.
				workflowstepurl.setAutoOpen("Y".equals(rs.getString(index++)));
				workflowstepurl.setSystemUserID(rs.getLong(index++));
				workflowstepurl.setTimestamp(rs.getTimestamp(index++));
				al.add(workflowstepurl);
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return al;
	}

  @Override
  public void loadInfo(PreparedStatement stmt, WorkflowStepUrl workflowstepurl) throws Exception
  {
    int index = 1;
    ResultSet rs = null;
    try
    {
      // The step ID is the only placeholder, matching the LOAD query.
      stmt.setLong(1, workflowstepurl.getID());
      rs = stmt.executeQuery();
      if (rs.next())
      {
        // Column 1 repeats the step ID already on the object, so reading starts at 2.
        index = 2;
        workflowstepurl.setUrl(rs.getString(index++));
        workflowstepurl.setAutoOpen("Y".equals(rs.getString(index++)));
        workflowstepurl.setSystemUserID(rs.getLong(index++));
        workflowstepurl.setTimestamp(rs.getTimestamp(index++));
      }
      else
        throw new SQLException("", "", 1403);
    }
    finally
    {
      // Only the result set is closed here; the statement that was passed in is left to its owner.
      if (rs != null)
        rs.close();
    }
  }

  @Override
  public long create(PreparedStatement stmt, WorkflowStepUrl workflowstepurl, long sysUserID) throws Exception
  {
    return createOrStore(stmt, workflowstepurl, sysUserID, true);
  }

  @Override
  public void store(PreparedStatement stmt, WorkflowStepUrl workflowstepurl, long sysUserID) throws Exception
  {
    createOrStore(stmt, workflowstepurl, sysUserID, false);
  }

  /**
   * An insert binds the step ID first, then URL, flag, user and time. An update binds the same
   * four values and then the step ID for its WHERE clause, which puts the ID at position 5.
   */
  private long createOrStore(PreparedStatement stmt, WorkflowStepUrl workflowstepurl, long sysUserID, boolean createOperation) throws Exception
	{
		int index = 1;
		if (createOperation)
		{
			stmt.setLong(index++, workflowstepurl.getID());
		}
		stmt.setString(index++, workflowstepurl.getUrl());
		// Writes Y or N, so the equality check on the read side gives back the same boolean.
		stmt.setString(index++, workflowstepurl.isAutoOpen() ? "Y" : "N");
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, java.sql.Timestamp.valueOf(java.time.LocalDateTime.now()));
		if (!createOperation)
		{
			stmt.setLong(index++, workflowstepurl.getID());
		}
		int rows = stmt.executeUpdate();
		// An update that changed no row raises code 1403, matching the missing-row case in
		// loadInfo.
		if (!createOperation && rows == 0)
			throw new SQLException("", "", 1403);
		return workflowstepurl.getID();
	}

	private static String getSQLSelectAll()
	{
		return 	" select WORKFLOWSTEP_ID, URL, AUTOOPEN, SYSTEMUSER_ID, TIMESTAMP "+ 
						" from WORKFLOWSTEPURL "+ 
						" where 0=0";
	}

	private static String getSQLSelectOneRecord()
	{
		return 	" select WORKFLOWSTEP_ID, URL, AUTOOPEN, SYSTEMUSER_ID, TIMESTAMP "+ 
						" from WORKFLOWSTEPURL "+ 
						" where WORKFLOWSTEP_ID = ? ";
	}

	private static String getSQLInsert()
	{
		return 	" insert into WORKFLOWSTEPURL "+ 
						" (WORKFLOWSTEP_ID, URL, AUTOOPEN, SYSTEMUSER_ID, TIMESTAMP ) "+ 
						" values ( "+ getParams(5) + " )";
	}

	private static String getSQLUpdate()
	{
		return 	" update WORKFLOWSTEPURL "+ 
						" set  URL = ?, AUTOOPEN = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "+ 
						" where WORKFLOWSTEP_ID = ? ";
	}

	private static String getSQLDelete()
	{
		return 	" delete from WORKFLOWSTEPURL"+
						" where WORKFLOWSTEP_ID = ? ";
	}

}
