/*
 * Reads and writes ROUTECONTROLFINALIZATION rows, which record when finalization of a route
 * started and ended and which system user last changed the row. createRouteFinalization inserts an
 * open row whose end timestamp is null. updateRouteFinalization closes every open row of the
 * route, and getRouteFinalizationInfo returns the row with the latest start. All three use the
 * connection of the current Transaction and pass any failure to ExceptionHandlerServer. The user
 * id comes from the current server session.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.RouteControlFinalization;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.DbUtils;
import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.Locale;

import org.springframework.stereotype.Repository;

@Repository
public class PDRouteControlFinalization implements IPersistenceDelegateBasic
{
/**
 * Supplies the next primary key for new rows in createRouteFinalization.
 */
private PDRouteControl pdRouteControl;

  //
  // PROTECTED METHODS
  //

  protected Session getSession()
  {
    return ServerSessionMgr.getCurrentSession();
  }

  protected long getSysUserID()
  {
    // Assumes a current session exists; unlike getResourceBundle, it has no fallback when
    // getSession returns null.
    return getSession().getSysUserProfile().getID();
  }

  protected ABSResourceBundle getResourceBundle()
  {
    // Falls back to the JVM default locale when there is no current session.
    return ABSResourceBundle.getBundle("PersistenceDelegateMessages_Res",
      (getSession() == null ? Locale.getDefault() : getSession().getLocale()));
  }

  //
  // PUBLIC METHODS
  //

  /**
   * Returns the most recently started finalization record of the route, or null if there is none.
   */
  public RouteControlFinalization getRouteFinalizationInfo(long routeControlId) throws ServerArchipelException
  {
    RouteControlFinalization routeControlFinalization = null;

    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try
    {
      // Sorting by start time in descending order and keeping one row picks the latest
      // finalization when the route has several, for example a closed one and a newer open one.
      String sqlStatement =
        "select ROUTECONTROLFINALIZATION_ID, ROUTECONTROL_ID, STARTFINALIZATIONTIMESTAMP, ENDFINALIZATIONTIMESTAMP, " +
        "SYSTEMUSER_ID, TIMESTAMP " +
        " from ROUTECONTROLFINALIZATION RCF where RCF.ROUTECONTROL_ID = ? " +
        "order by RCF.STARTFINALIZATIONTIMESTAMP desc fetch first 1 row only";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, routeControlId);
      rs = stmt.executeQuery();

      if (rs.next())
      {
        // Column order follows the select list; idx reaches 6 at TIMESTAMP, so it is not
        // incremented there.
        int idx = 1;
        routeControlFinalization = new RouteControlFinalization(rs.getLong(idx++));
        routeControlFinalization.setRouteControlId(rs.getLong(idx++));
        routeControlFinalization.setStartFinalizationTimestamp(rs.getObject(idx++, LocalDateTime.class));
        // The end time comes back null while the finalization is still open.
        routeControlFinalization.setEndFinalizationTimestamp(rs.getObject(idx++, LocalDateTime.class));
        routeControlFinalization.setSystemUserID(rs.getLong(idx++));
        routeControlFinalization.setTimestamp(rs.getTimestamp(idx));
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

    return routeControlFinalization;
  }

  /**
   * Inserts a started, not yet ended finalization record for the route and returns its id.
   */
  public long createRouteFinalization(long routeControlId) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;

    // Stays -1 if the next-id lookup fails, and that is what the caller receives if the handler
    // returns instead of rethrowing.
    long id = -1;

    try
    {
      String sqlStatement =
        "insert into ROUTECONTROLFINALIZATION " +
          " (ROUTECONTROLFINALIZATION_ID, ROUTECONTROL_ID, STARTFINALIZATIONTIMESTAMP, " +
          "ENDFINALIZATIONTIMESTAMP, SYSTEMUSER_ID, TIMESTAMP) " +
          " values ( " + PersistenceDelegate.getParams(6) + " )";

      stmt = con.prepareStatement(sqlStatement);

      try
      {
        id = pdRouteControl.getTableNextID("RouteControlFinalization");
      }
      catch (Exception ex)
      {
        // Wrapping the failure as an SQLException sends it to the outer catch, and finally still
        // closes the statement that was already prepared.
        throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"), ex);
      }

      int index = 1;

      // One instant is used for both the start and the row TIMESTAMP, so the two columns of a new
      // row are equal.
      Timestamp now = Timestamp.valueOf(LocalDateTime.now());
      stmt.setLong(index++, id);
      stmt.setLong(index++, routeControlId);
      stmt.setTimestamp(index++, now);
      // A null end marks the record as open; updateRouteFinalization only touches rows in this
      // state.
      stmt.setNull(index++, Types.TIMESTAMP);
      stmt.setLong(index++, getSysUserID());
      stmt.setTimestamp(index++, now);
      stmt.execute();
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(stmt);
    }

    return id;
  }

  /**
   * Sets the end timestamp on the route's finalization records that are still open.
   */
  public void updateRouteFinalization(long routeControlId) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;

    try
    {
      // Closes every open row of the route, not only the latest one; if none is open, the update
      // changes nothing and no error is raised.
      String sqlStatement =
        "update ROUTECONTROLFINALIZATION " +
          "   set ENDFINALIZATIONTIMESTAMP = ?, " +
          "       SYSTEMUSER_ID            = ?, " +
          "       TIMESTAMP                = ? " +
          " where ROUTECONTROL_ID = ? " +
          "   and ENDFINALIZATIONTIMESTAMP is null";

      stmt = con.prepareStatement(sqlStatement);

      Timestamp now = Timestamp.valueOf(LocalDateTime.now());
      int index = 1;
      stmt.setTimestamp(index++, now);
      stmt.setLong(index++, getSysUserID());
      stmt.setTimestamp(index++, now);
      stmt.setLong(index++, routeControlId);
      stmt.executeUpdate();
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(stmt);
    }
  }
}
