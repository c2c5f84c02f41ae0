/*
 * Maps WORKFLOWSTEPRPT rows, which link a workflow step ID to a dialog, to WorkflowStepRpt
 * objects. The instance initializer fills the inherited CREATE, STORE, REMOVE and LOAD SQL
 * strings. create, store and loadInfo receive a statement that is already prepared, while
 * getCollection prepares its own optionally filtered query. The step ID is the whole key, and
 * loadDetails adds the dialog code through PDDialogs.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.Dialogs;
import obvatia.bl.applicationaccess.WorkflowStepRpt;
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
 * This class is the PersistenceDelegate of the WorkflowStepRpt business object class.
 *
 */

@org.springframework.stereotype.Repository
public class PDWorkflowStepRpt extends PersistenceDelegate<WorkflowStepRpt>
{
	/**
	 * loadDetails reads this to look up a dialog code by ID, so it must be set before loadDetails
	 * runs.
	 */
	private PDDialogs pdDialogs;

	{ //initialize primary constant SQL statements for created object
	  // (before constructor, after super constructor)
		CREATE = getSQLInsert();
		STORE = getSQLUpdate();
		REMOVE = getSQLDelete();
		LOAD = getSQLSelectOneRecord();
	}

	@Override
	public java.util.List<WorkflowStepRpt> getCollection(SelectionCriteria sc) throws ServerArchipelException 
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		java.util.List<WorkflowStepRpt> al = null;
		try 
		{
			// The base query ends in where 0=0, so a filter can simply be appended after AND. When
			// getSQLWhere returns null, no values are bound and every row is returned.
			String sqlStatement = getSQLSelectAll();
			String sqlWhere = getSQLWhere(sc);
			if(sqlWhere != null)
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			stmt = con.prepareStatement(sqlStatement);
			if(sqlWhere != null)
				doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			al = new ArrayList<>(rs.getFetchSize());
			while(rs.next()) 
			{
				// Column 1, the step ID, becomes the object ID; the index then moves past it to
				// read the dialog, user and timestamp.
				long id = rs.getLong(1);
				int index = 1;
				index++; //skip id
				WorkflowStepRpt workflowsteprpt = new WorkflowStepRpt(id);
				workflowsteprpt.setDialog(new Dialogs(rs.getLong(index++)));
				workflowsteprpt.setSystemUserID(rs.getLong(index++));
				workflowsteprpt.setTimestamp(rs.getTimestamp(index++));
				al.add(workflowsteprpt);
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
	public void loadInfo(PreparedStatement stmt, WorkflowStepRpt workflowsteprpt) throws Exception
	{
		int index = 1;
		ResultSet rs = null;
		try 
		{
			// The statement must have the step ID as its only placeholder, as the LOAD query does.
			stmt.setLong(1, workflowsteprpt.getID());
			rs = stmt.executeQuery();
			if (rs.next())
			{
				// The dialog is rebuilt from its ID alone, so its code stays unset until
				// loadDetails runs.
				index = 2;
				workflowsteprpt.setDialog(new Dialogs(rs.getLong(index++)));
				workflowsteprpt.setSystemUserID(rs.getLong(index++));
				workflowsteprpt.setTimestamp(rs.getTimestamp(index++));
			}
			else
				throw new SQLException("", "", 1403);
		}
		finally 
		{
			// Only the result set is closed; the statement that was passed in is left open for the
			// caller.
			DbUtils.close(rs);
		}
	}

	@Override
	public void loadDetails(WorkflowStepRpt workflowsteprpt) throws ServerArchipelException 
	{
    // Sets the code on the Dialogs object the report already holds, looked up by that object's ID.
    workflowsteprpt.getDialog().setCode(pdDialogs.getDialogCode(workflowsteprpt.getDialog().getID()));
	}

	@Override
	public long create(PreparedStatement stmt, WorkflowStepRpt workflowsteprpt, long sysUserID) throws Exception
	{
		return createOrStore(stmt, workflowsteprpt, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, WorkflowStepRpt workflowsteprpt, long sysUserID) throws Exception
	{
		createOrStore(stmt, workflowsteprpt, sysUserID, false);
	}

	/**
	 * For an insert, the step ID is parameter 1; for an update, it is parameter 4, after dialog,
	 * user and timestamp, to match the WHERE clause.
	 */
	private long createOrStore(PreparedStatement stmt, WorkflowStepRpt workflowsteprpt, long sysUserID, boolean createOperation) throws Exception
	{
		int index = 1;
		if (createOperation)
		{
			stmt.setLong(index++, workflowsteprpt.getID());
		}
    stmt.setLong(index++, workflowsteprpt.getDialog().getID());
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, java.sql.Timestamp.valueOf(java.time.LocalDateTime.now()));
		if (!createOperation)
		{
			stmt.setLong(index++, workflowsteprpt.getID());
		}
		int rows = stmt.executeUpdate();
		// Zero updated rows means no row has this step ID, and it is reported with code 1403, as a
		// missing row is in loadInfo.
		if (!createOperation && rows == 0)
			throw new SQLException("", "", 1403);
		return workflowsteprpt.getID();
	}

	private static String getSQLSelectAll()
	{
		return 	" select WORKFLOWSTEP_ID, DIALOG_ID, SYSTEMUSER_ID, TIMESTAMP "+ 
						" from WORKFLOWSTEPRPT "+ 
						" where 0=0";
	}

	private static String getSQLSelectOneRecord()
	{
		return 	" select WORKFLOWSTEP_ID, DIALOG_ID, SYSTEMUSER_ID, TIMESTAMP "+ 
						" from WORKFLOWSTEPRPT "+ 
						" where WORKFLOWSTEP_ID = ? ";
	}

	private static String getSQLInsert()
	{
		return 	" insert into WORKFLOWSTEPRPT "+ 
						" (WORKFLOWSTEP_ID, DIALOG_ID, SYSTEMUSER_ID, TIMESTAMP ) "+ 
						" values ( "+ getParams(4) + " )";
	}

	private static String getSQLUpdate()
	{
		return 	" update WORKFLOWSTEPRPT "+ 
						" set  DIALOG_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "+ 
						" where WORKFLOWSTEP_ID = ? ";
	}

	private static String getSQLDelete()
	{
		return 	" delete from WORKFLOWSTEPRPT"+
						" where WORKFLOWSTEP_ID = ? ";
	}

}
