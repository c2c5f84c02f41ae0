/*
 * Maps RouteControlRADownload objects to ROUTECONTROLRADOWNLOAD rows through the SQL texts that
 * the base PersistenceDelegate prepares for create, store and load. The constructor sets those
 * texts. create, store and loadInfo bind parameters in the order each text expects before
 * executing it. create and store share createOrStore, which differs between them only in where the
 * row id is bound.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.RouteControlRADownload;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDRouteControlRADownload extends PersistenceDelegate<RouteControlRADownload>
{
  //
  // CONSTRUCTORS
  //

  public PDRouteControlRADownload()
  {
    // Six placeholders in column order; createOrStore binds the id first when creating.
    CREATE =
      "insert into ROUTECONTROLRADOWNLOAD " +
        " (ROUTECONTROLRADOWNLOAD_ID, ROUTECONTROL_ID, STARTDOWNLOADTIMESTAMP, " +
        "ENDDOWNLOADTIMESTAMP, SYSTEMUSER_ID, TIMESTAMP) " +
        " values ( " + PersistenceDelegate.getParams(6) + " )";

    // The id is the last placeholder here, after the five set columns, matching the order in which
    // createOrStore binds values for an update.
    STORE =
      "update ROUTECONTROLRADOWNLOAD " +
        " set ROUTECONTROL_ID = ?, " +
        "STARTDOWNLOADTIMESTAMP = ?, " +
        "ENDDOWNLOADTIMESTAMP = ?, " +
        "SYSTEMUSER_ID = ?, " +
        "TIMESTAMP = ? " +
        " where ROUTECONTROLRADOWNLOAD_ID = ? ";

    LOAD =
      "select ROUTECONTROLRADOWNLOAD_ID, ROUTECONTROL_ID, " +
        "STARTDOWNLOADTIMESTAMP, ENDDOWNLOADTIMESTAMP, " +
        "SYSTEMUSER_ID, TIMESTAMP " +
        " from ROUTECONTROLRADOWNLOAD " +
        " where ROUTECONTROLRADOWNLOAD_ID = ? ";
  }

  @Override
  public void loadInfo(PreparedStatement stmt, RouteControlRADownload routeControlRADownload) throws SQLException
  {
    int index = 1;
    ResultSet rs = null;

    try
    {
      // After binding the id, index is 2, so reading resumes at the second select column and skips
      // the id that the object already holds.
      stmt.setLong(index++, routeControlRADownload.getID());
      rs = stmt.executeQuery();

      if (!rs.next())
      {
        // A missing row raises an SQLException with vendor code 1403, the same code createOrStore
        // uses when a store updates no row.
        throw new SQLException("", "", 1403);
      }

      routeControlRADownload.setRouteControlId(rs.getLong(index++));
      routeControlRADownload.setStartDownloadTimestamp(rs.getTimestamp(index++));
      routeControlRADownload.setEndDownloadTimestamp(rs.getTimestamp(index++));
      routeControlRADownload.setSystemUserID(rs.getLong(index++));
      routeControlRADownload.setTimestamp(rs.getTimestamp(index));
    }
    finally
    {
      DbUtils.close(rs);
    }
  }

  @Override
  public List<RouteControlRADownload> getCollection(SelectionCriteria sc) throws ServerArchipelException
  {
    return null;
  }

  private long createOrStore(PreparedStatement stmt, RouteControlRADownload routeControlRADownload, long sysUserID,
                            boolean createOperation) throws SQLException
  {
    // Stays 0 on the store path, where store discards the returned value.
    long id = 0;
    int index = 1;
    int rows;

    if (createOperation)
    {
      try
      {
        id = getTableNextID("routeControlRADownload");
      }
      catch (Exception ex)
      {
        throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"), ex);
      }

      routeControlRADownload.setID(id);
      // Only on create does the id take position 1. For example, create binds id, route, start,
      // end, user and time at positions 1 to 6, while store binds route through time at 1 to 5 and
      // the id at 6.
      stmt.setLong(index++, routeControlRADownload.getID());
    }

    stmt.setLong(index++, routeControlRADownload.getRouteControlId());
    stmt.setTimestamp(index++, routeControlRADownload.getStartDownloadTimestamp());
    stmt.setTimestamp(index++, routeControlRADownload.getEndDownloadTimestamp());
    stmt.setLong(index++, sysUserID);
    // The row TIMESTAMP is set to the current time here, ignoring any value held on the object.
    stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));

    if (!createOperation)
      stmt.setLong(index, routeControlRADownload.getID());

    rows = stmt.executeUpdate();

    // A store that matches no row fails as missing data; create instead returns the new id, which
    // has also been set on the object.
    if (!createOperation && (rows == 0))
    {
      throw new SQLException("", "", 1403);
    }

    return id;
  }

  @Override
  public long create(PreparedStatement stmt, RouteControlRADownload routeControlRADownload, long sysUserID) throws SQLException
  {
    return createOrStore(stmt, routeControlRADownload, sysUserID, true);
  }

  @Override
  public void store(PreparedStatement stmt, RouteControlRADownload routeControlRADownload, long sysUserID) throws SQLException
  {
    createOrStore(stmt, routeControlRADownload, sysUserID, false);
  }
}
