/*
 * Maps WORKFLOWSTEPINST rows, one instruction text per workflow step and language, to
 * WorkflowStepInst objects and back. The constructor gives the insert, update and delete SQL to
 * PDPOChild, and create and store then receive a statement already prepared for them. loadAll and
 * load prepare their own queries on the connection from Transaction. Each row is keyed by the
 * parent step ID plus the language ID, and every write records the given system user and the
 * current time.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.WorkflowStep;
import obvatia.bl.applicationaccess.WorkflowStepInst;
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
 * This class is the PersistenceDelegate of the WorkflowStepInst business object class.
 *
 */

@org.springframework.stereotype.Repository
public class PDWorkflowStepInst extends PDPOChild<WorkflowStepInst>
{
	public PDWorkflowStepInst()
	{
		// The SQL builders are static because they must run as super-constructor arguments, before
		// this object exists.
		super(getSQLInsert(), getSQLUpdate(), getSQLDelete());
	}

  @Override
  public java.util.List<WorkflowStepInst> loadAll(long parentID) throws ServerArchipelException
  {
    // The connection comes from the current transaction and is not closed here; finally releases
    // only the result set and statement.
    Connection con = Transaction.getConnection();
    PreparedStatement stmtLoadAll = null;
    ResultSet rs = null;
    java.util.List<WorkflowStepInst> al = null;
    try
    {
      String loadAll = getSQLSelectAll();
      stmtLoadAll = con.prepareStatement(loadAll);
      // The parent step ID is the only placeholder, so the list holds every language variant of
      // that step, or is empty if there are none.
      stmtLoadAll.setLong(1, parentID);
      rs = stmtLoadAll.executeQuery();
      al = new ArrayList<>();
      while(rs.next())
      {
        // Columns are read in the order of getSQLSelectAll: step ID, language ID, instruction,
        // user ID, timestamp, with step and language rebuilt as ID-only objects.
        int index = 1;
        WorkflowStepInst workflowstepinst = new WorkflowStepInst();
        workflowstepinst.setWorkflowStep(new WorkflowStep(rs.getLong(index++)));
        workflowstepinst.setLanguage(new Language(rs.getLong(index++)));
        workflowstepinst.setInstruction(rs.getString(index++));
        workflowstepinst.setSystemUserID(rs.getLong(index++));
        workflowstepinst.setTimestamp(rs.getTimestamp(index++));
        al.add(workflowstepinst);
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
  public void load(WorkflowStepInst workflowstepinst) throws ServerArchipelException
  {
    int index = 1;
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try
    {
      String sqlStatement = getSQLSelectOneRecord();
      stmt = con.prepareStatement(sqlStatement);
      // The object must already carry its step and language, because their IDs form the two-part
      // lookup key.
      stmt.setLong(index++, workflowstepinst.getWorkflowStep().getID());
      stmt.setLong(index++, workflowstepinst.getLanguage().getID());

      rs = stmt.executeQuery();
      // When no row matches, an SQLException with vendor code 1403 is raised, so it reaches the
      // same handler as any other failure.
      if (rs.next())
      {
        // Columns 1 and 2 repeat the key that was just bound, so reading starts again at 3.
        index = 3;
        workflowstepinst.setInstruction(rs.getString(index++));
        workflowstepinst.setSystemUserID(rs.getLong(index++));
        workflowstepinst.setTimestamp(rs.getTimestamp(index++));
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
   * Binds one statement for either an insert or an update. The insert puts the key first, and the
   * update puts it last, in its WHERE clause. For example, an update binds instruction at 1, user
   * at 2, timestamp at 3, step ID at 4 and language at 5.
   */
  private long createOrStore(PreparedStatement stmt, long workflowStepID, WorkflowStepInst workflowstepinst, long sysUserID, boolean createOperation) throws SQLException
  {
    int index = 1;
    if (createOperation)
    {
      stmt.setLong(index++, workflowStepID);
      stmt.setLong(index++, workflowstepinst.getLanguage().getID());
    }
    stmt.setString(index++, workflowstepinst.getInstruction());
    stmt.setLong(index++, sysUserID);
    // The timestamp is taken from the server clock at write time; any timestamp on the object is
    // ignored.
    stmt.setTimestamp(index++, java.sql.Timestamp.valueOf(java.time.LocalDateTime.now()));
    if (!createOperation)
    {
      stmt.setLong(index++, workflowStepID);
      stmt.setLong(index++, workflowstepinst.getLanguage().getID());
    }
    int rows = stmt.executeUpdate();
    // Only updates are checked: zero changed rows means the key does not exist, reported with the
    // same code 1403 as in load.
    if (!createOperation && rows == 0)
      throw new SQLException("", "", 1403);
    // Returns the language ID, the part of the key that identifies this child within its step.
    return workflowstepinst.getLanguage().getID();
  }

  @Override
  public long create(PreparedStatement stmt, long parentID, WorkflowStepInst workflowstepinst, long sysUserID) throws SQLException
  {
    return createOrStore(stmt, parentID, workflowstepinst, sysUserID, true);
  }

  @Override
  public void store(PreparedStatement stmt, long parentID, WorkflowStepInst workflowstepinst, long sysUserID) throws SQLException
  {
    createOrStore(stmt, parentID, workflowstepinst, sysUserID, false);
  }

  @Override
  public long getParentID(PersistentObject po)
  {
    WorkflowStepInst workflowstepinst = (WorkflowStepInst)po;
    return workflowstepinst.getWorkflowStep().getID();
  }

  private static String getSQLSelectAll()
  {
    return " select WORKFLOWSTEP_ID, LANGUAGE_ID, INSTRUCTION, SYSTEMUSER_ID, TIMESTAMP "+ 
           " from WORKFLOWSTEPINST "+ 
           " where WORKFLOWSTEP_ID = ? ";
  }

  private static String getSQLSelectOneRecord()
  {
    return " select WORKFLOWSTEP_ID, LANGUAGE_ID, INSTRUCTION, SYSTEMUSER_ID, TIMESTAMP "+ 
           " from WORKFLOWSTEPINST "+ 
           " where WORKFLOWSTEP_ID = ? and LANGUAGE_ID = ? ";
  }

  private static String getSQLInsert()
  {
    return " insert into WORKFLOWSTEPINST "+ 
           " (WORKFLOWSTEP_ID, LANGUAGE_ID, INSTRUCTION, SYSTEMUSER_ID, TIMESTAMP ) "+ 
           " values ( "+ getParams(5) + " )";
  }

  private static String getSQLUpdate()
  {
    return " update WORKFLOWSTEPINST "+ 
           " set  INSTRUCTION = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "+ 
           " where WORKFLOWSTEP_ID = ? and LANGUAGE_ID = ? ";
  }

  private static String getSQLDelete()
  {
    return " delete from WORKFLOWSTEPINST"+
           " where WORKFLOWSTEP_ID = ? and LANGUAGE_ID = ? ";
  }

}
