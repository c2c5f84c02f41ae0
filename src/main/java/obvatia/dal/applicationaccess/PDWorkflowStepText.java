/*
 * Maps WORKFLOWSTEPTEXT rows, one text per workflow step and language, to WorkflowStepText objects
 * and back. PDPOChild receives the insert, update and delete SQL through the constructor, and
 * create and store work on statements prepared from them. loadAll and load prepare their own
 * queries on the transaction's connection. The step ID and the language ID together form each
 * row's key, which getParentID, load and the WHERE clauses all rely on.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.WorkflowStep;
import obvatia.bl.applicationaccess.WorkflowStepText;
import obvatia.bl.customer.Language;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * This class is the PersistenceDelegate of the WorkflowStepText business object class.
 *
 */

@org.springframework.stereotype.Repository
public class PDWorkflowStepText extends PDPOChild<WorkflowStepText>
{
	public PDWorkflowStepText()
	{
		// The static builders can be called as super-constructor arguments because they need no
		// instance state.
		super(getSQLInsert(), getSQLUpdate(), getSQLDelete());
	}

  @Override
  public java.util.List<WorkflowStepText> loadAll(long parentID) throws ServerArchipelException
  {
    // The connection comes from Transaction and stays open; only the result set and statement are
    // closed in finally.
    Connection con = Transaction.getConnection();
    PreparedStatement stmtLoadAll = null;
    ResultSet rs = null;
    java.util.List<WorkflowStepText> al = null;
    try
    {
      String loadAll = getSQLSelectAll();
      stmtLoadAll = con.prepareStatement(loadAll);
      // Only the parent step ID is bound, so the result has one entry per language text of that
      // step, and is empty when there are none.
      stmtLoadAll.setLong(1, parentID);
      rs = stmtLoadAll.executeQuery();
      al = new ArrayList<>();
      while(rs.next())
      {
        // Columns follow getSQLSelectAll; the step and language become objects that hold only
        // their IDs.
        int index = 1;
        WorkflowStepText workflowsteptext = new WorkflowStepText();
        workflowsteptext.setWorkflowStep(new WorkflowStep(rs.getLong(index++)));
        workflowsteptext.setLanguage(new Language(rs.getLong(index++)));
        workflowsteptext.setText(rs.getString(index++));
        workflowsteptext.setSystemUserID(rs.getLong(index++));
        workflowsteptext.setTimestamp(rs.getTimestamp(index++));
        al.add(workflowsteptext);
      }
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(rs, stmtLoadAll);
    }
    return al;
  }

  @Override
  public void load(WorkflowStepText workflowsteptext) throws ServerArchipelException
  {
    int index = 1;
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try
    {
      String sqlStatement = getSQLSelectOneRecord();
      stmt = con.prepareStatement(sqlStatement);
      // The step and language must already be set on the object, because their IDs are the lookup
      // key.
      stmt.setLong(index++, workflowsteptext.getWorkflowStep().getID());
      stmt.setLong(index++, workflowsteptext.getLanguage().getID());

      rs = stmt.executeQuery();
      // A missing row becomes an SQLException with vendor code 1403 and goes through the same
      // handler as other errors.
      if (rs.next())
      {
        // The two key columns are already known from the object, so reading skips to column 3.
        index = 3;
        workflowsteptext.setText(rs.getString(index++));
        workflowsteptext.setSystemUserID(rs.getLong(index++));
        workflowsteptext.setTimestamp(rs.getTimestamp(index++));
      }
      else
        throw new SQLException("", "", 1403);
    }
    catch(Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
  }

  /**
   * Shared by create and store. An insert binds the key at positions 1 and 2, ahead of text, user
   * and time. An update binds those three values at 1 to 3, and then the step and language IDs at
   * 4 and 5 for its WHERE clause.
   */
  private long createOrStore(PreparedStatement stmt, long workflowStepID, WorkflowStepText workflowsteptext, long sysUserID, boolean createOperation) throws SQLException
  {
    int index = 1;
    if (createOperation)
    {
      stmt.setLong(index++, workflowStepID);
      stmt.setLong(index++, workflowsteptext.getLanguage().getID());
    }
    stmt.setString(index++, workflowsteptext.getText());
    stmt.setLong(index++, sysUserID);
    // The write time comes from the JVM clock, not from the object's own timestamp.
    stmt.setTimestamp(index++, java.sql.Timestamp.valueOf(java.time.LocalDateTime.now()));
    if (!createOperation)
    {
      stmt.setLong(index++, workflowStepID);
      stmt.setLong(index++, workflowsteptext.getLanguage().getID());
    }
    int rows = stmt.executeUpdate();
    // An update that changes zero rows means no text exists for this step and language, and it is
    // reported with code 1403.
    if (!createOperation && rows == 0)
      throw new SQLException("", "", 1403);
    // The language ID is returned as the child's key within its parent step.
    return workflowsteptext.getLanguage().getID();
  }

  @Override
  public long create(PreparedStatement stmt, long parentID, WorkflowStepText workflowsteptext, long sysUserID) throws SQLException
  {
    return createOrStore(stmt, parentID, workflowsteptext, sysUserID, true);
  }

  @Override
  public void store(PreparedStatement stmt, long parentID, WorkflowStepText workflowsteptext, long sysUserID) throws SQLException
  {
    createOrStore(stmt, parentID, workflowsteptext, sysUserID, false);
  }

  @Override
  public long getParentID(PersistentObject po)
  {
    WorkflowStepText workflowsteptext = (WorkflowStepText)po;
    return workflowsteptext.getWorkflowStep().getID();
  }

  private static String getSQLSelectAll()
  {
    return " select WORKFLOWSTEP_ID, LANGUAGE_ID, TEXT, SYSTEMUSER_ID, TIMESTAMP "+ 
           " from WORKFLOWSTEPTEXT "+ 
           " where WORKFLOWSTEP_ID = ? ";
  }

  private static String getSQLSelectOneRecord()
  {
    return " select WORKFLOWSTEP_ID, LANGUAGE_ID, TEXT, SYSTEMUSER_ID, TIMESTAMP "+ 
           " from WORKFLOWSTEPTEXT "+ 
           " where WORKFLOWSTEP_ID = ? and LANGUAGE_ID = ? ";
  }

  private static String getSQLInsert()
  {
    return " insert into WORKFLOWSTEPTEXT "+ 
           " (WORKFLOWSTEP_ID, LANGUAGE_ID, TEXT, SYSTEMUSER_ID, TIMESTAMP ) "+ 
           " values ( "+ getParams(5) + " )";
  }

  private static String getSQLUpdate()
  {
    return " update WORKFLOWSTEPTEXT "+ 
           " set  TEXT = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "+ 
           " where WORKFLOWSTEP_ID = ? and LANGUAGE_ID = ? ";
  }

  private static String getSQLDelete()
  {
    return " delete from WORKFLOWSTEPTEXT"+
           " where WORKFLOWSTEP_ID = ? and LANGUAGE_ID = ? ";
  }

}
