/*
 * Maps UniqueItemImage objects to rows of UNIQUEITEMIMAGE and back, on the connection held by
 * Transaction. The constructor fills the inherited SQL slots, and create, store and loadInfo bind
 * and read by position against those strings, so column order and index counters must stay in
 * step. Rows are read into objects whose link, image and scan carry only their IDs, and
 * loadDetails then loads the image. Two extra queries count the images of a link and look up an
 * image row by its image and link pair.
 */
package obvatia.dal.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.Image;
import obvatia.bl.scan.Scan;
import obvatia.bl.scan.UniqueItemImage;
import obvatia.bl.scan.UniqueItemLink;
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
public class PDUniqueItemImage extends PersistenceDelegate<UniqueItemImage>{
  /**
   * Each inherited SQL slot is filled from the static builders below, and the column order in each
   * string fixes the bind and read positions used by createOrStore and loadInfo.
   */
  public PDUniqueItemImage()
  {
    CREATE = getSQLInsert();
    STORE = getSQLUpdate();
    REMOVE = getSQLDelete();
    LOAD = getSQLSelectOneRecord();
    LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
  }

  /**
   * The base select ends in "where 0=0" so an optional criteria clause can always be appended with
   * AND, and variables are bound only when getSQLWhere returned a clause. Failures go to
   * ExceptionHandlerServer, and if it returns, the result is null when the failure came before the
   * list was created.
   */
  @Override
  public List<UniqueItemImage> getCollection(SelectionCriteria sc)
    throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    List<UniqueItemImage> al = null;
  
    try {
      String sqlStatement =
        " select UNIQUEITEMIMAGE_ID," +
        " UNIQUEITEM_LINK_ID," +
        " IMAGE_ID," +
        " SCAN_ID," +
        " SYSTEMUSER_ID," +
        " TIMESTAMP " +
        " from UNIQUEITEMIMAGE " +
        " where 0=0";
  
      String sqlWhere = getSQLWhere(sc);
      if (sqlWhere != null)
        sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
  
      stmt = con.prepareStatement(sqlStatement);
      if(sqlWhere != null)
          doBindVariables(stmt, sc);
  
      rs = stmt.executeQuery();
      // The fetch size only sets the starting capacity, and the list grows as rows are added.
      al = new ArrayList<>(rs.getFetchSize());
        long id;
      UniqueItemImage uniqueItemImage = null;
      while(rs.next())
      {
          int index = 1;
          id = rs.getLong(index++);
          uniqueItemImage = new UniqueItemImage(id);
          uniqueItemImage.setUniqueItemLink(new UniqueItemLink(rs.getLong(index++)));
          uniqueItemImage.setImage(new Image(rs.getLong(index++)));
          // getLong yields 0 for SQL NULL, so wasNull must be checked right after it to store a
          // null scan rather than a Scan with ID 0.
          long scanId = rs.getLong(index++);
          if(rs.wasNull())
              uniqueItemImage.setScan(null);
          else
            uniqueItemImage.setScan(new Scan(scanId));
          uniqueItemImage.setSystemUserID(rs.getLong(index++));
          uniqueItemImage.setTimestamp(rs.getTimestamp(index++));
        al.add(uniqueItemImage);
      }
    }
    catch(Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      try { DbUtils.close(rs, stmt); } catch (Exception e) { ExceptionHandlerServer.handle(e);}
    }
    return al;
  }

    /**
     * Expects a statement built from LOAD and binds the ID at 1, which leaves index at 2, so
     * reading starts at column 2 because column 1 is the ID already known: link from 2, image 3,
     * scan 4, user 5, timestamp 6. No row raises SQLException with vendor code 1403, and only the
     * result set is closed here.
     */
    @Override
    public void loadInfo(PreparedStatement stmt, UniqueItemImage po)
    throws Exception
  {
    int index = 1;
    UniqueItemImage uniqueItemImage = po;
     ResultSet rs = null;
    try{
        stmt.setLong(index++, uniqueItemImage.getID());
        rs = stmt.executeQuery();

        if (!rs.next())
          throw new SQLException("", "", 1403);

        uniqueItemImage.setUniqueItemLink(new UniqueItemLink(rs.getLong(index++)));
        uniqueItemImage.setImage(new Image(rs.getLong(index++)));
        long scanId = rs.getLong(index++);
        if(rs.wasNull())
            uniqueItemImage.setScan(null);
        else
            uniqueItemImage.setScan(new Scan(scanId));
        uniqueItemImage.setSystemUserID(rs.getLong(index++));
        uniqueItemImage.setTimestamp(rs.getTimestamp(index++));
      }finally{
        DbUtils.close(rs);
      }
  }

  /**
   * Only the image is loaded, and the link and scan stay as shells holding just their IDs.
   */
  @Override
  public void loadDetails(UniqueItemImage po)
     throws ServerArchipelException
  {
     UniqueItemImage uniqueItemImage = po;
    genericLoad(uniqueItemImage.getImage());
  }

    /**
     * Binds both INSERT and UPDATE, whose placeholder orders differ. On create, a new ID from
     * getTableNextID is set on the object and bound at 1, then link 2, image 3, scan 4, user 5,
     * time 6. On store, link is 1 and time is 5, and the ID goes last at 6. The method returns the
     * new ID on create and 0 on store, and a store that changes no row raises code 1403.
     */
    private long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation)
    throws Exception
  {
    long id = 0;
    int index = 1;
    UniqueItemImage uniqueItemImage = (UniqueItemImage) po;
    if (createOperation) {
      try {
        id = getTableNextID(Transaction.getConnection(), "UNIQUEITEMIMAGE");
      }
       catch(Exception ex) {
        throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"),ex);
      }
      uniqueItemImage.setID(id);
      stmt.setLong(1, uniqueItemImage.getID());
                index++;
    }
      // The link and image must be non-null here, while a null scan is allowed and is bound below
      // as a NUMERIC NULL.
      stmt.setLong(index++, uniqueItemImage.getUniqueItemLink().getID());
      stmt.setLong(index++, uniqueItemImage.getImage().getID());
      if(uniqueItemImage.getScan() == null)
          stmt.setNull(index++, Types.NUMERIC);
      else
          stmt.setLong(index++, uniqueItemImage.getScan().getID());

      stmt.setLong(index++, sysUserID);
      // The stored time is the server's current local time, and the object's own timestamp is
      // neither bound nor updated.
      stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
    if (!createOperation)
      stmt.setLong(index++, po.getID());
    int rows = stmt.executeUpdate();
    if (!createOperation) {
      if (rows == 0)
        throw new SQLException("", "", 1403);
    }
    return id;
  }

  @Override
  public long create(PreparedStatement stmt, UniqueItemImage po, long sysUserID) throws Exception  {
      return createOrStore(stmt, po, sysUserID, true);
  }

  @Override
  public void store(PreparedStatement stmt, UniqueItemImage po, long sysUserID)
  throws Exception{
    createOrStore(stmt, po, sysUserID, false);
  }

   private static String getSQLSelectOneRecord()
  {
    return
      " select UNIQUEITEMIMAGE_ID," +
      " UNIQUEITEM_LINK_ID," +
      " IMAGE_ID," +
      " SCAN_ID," +
      " SYSTEMUSER_ID," +
      " TIMESTAMP " +
      " from UNIQUEITEMIMAGE " +
      " where UNIQUEITEMIMAGE_ID = ? ";
  }

  private static String getSQLInsert()
  {
    return
      " insert into UNIQUEITEMIMAGE " +
      " (UNIQUEITEMIMAGE_ID," +
      " UNIQUEITEM_LINK_ID," +
      " IMAGE_ID," +
      " SCAN_ID," +
      " SYSTEMUSER_ID," +
      " TIMESTAMP )" +
      " values ( " + getParams(6) + " )";
  }

  private static String getSQLUpdate()
  {
    return
      " update UNIQUEITEMIMAGE " +
      " set  UNIQUEITEM_LINK_ID = ?," +
      " IMAGE_ID = ?," +
      " SCAN_ID = ?," +
      " SYSTEMUSER_ID = ?," +
      " TIMESTAMP = ? " +
      " where UNIQUEITEMIMAGE_ID = ? ";
  }

  private static String getSQLDelete()
  {
    return
      " delete from UNIQUEITEMIMAGE where UNIQUEITEMIMAGE_ID = ? ";
  }

  /**
   * FOR UPDATE locks the row for the rest of the transaction while returning its last user and
   * timestamp.
   */
  private static String getLockAndGetUpdateInfo() {
    return
      " select SYSTEMUSER_ID, TIMESTAMP from UNIQUEITEMIMAGE " +
      " where UNIQUEITEMIMAGE_ID = ? for update ";
  }

  /**
   * The argument is matched against UNIQUEITEM_LINK_ID, so callers pass a link ID. COUNT always
   * returns one row, and 0 is returned if the handler returns after a failure.
   */
  public int getNumberOfImages(long itemId) throws ServerArchipelException{

    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    int noOfItems = 0;
    try {
      String sqlStatement =
        " SELECT COUNT(1) FROM UNIQUEITEMIMAGE u"+
        " WHERE u.UNIQUEITEM_LINK_ID = ? ";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, itemId);
      rs = stmt.executeQuery();
      if (rs.next()) {
        noOfItems = rs.getInt(1);
        if (rs.wasNull())
          noOfItems = 0;
      }
    }
     catch(Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      try { DbUtils.close(rs, stmt); } catch (Exception e) { ExceptionHandlerServer.handle(e);}
    }
    return noOfItems;
  }

    /**
     * The image ID is bound first and the link ID second, matching the where clause. The method
     * returns the first matching row's ID, or -1 when nothing matches or when the handler returns
     * after an SQLException.
     */
    public long getUniqueItemImageID(long uniqueItemID, long imageID) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = "select UIM.UNIQUEITEMIMAGE_ID\n" +
                "  from UNIQUEITEMIMAGE UIM\n" +
                " where UIM.IMAGE_ID = ?\n" +
                "   and UIM.UNIQUEITEM_LINK_ID = ?\n";

        try {
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, imageID);
            stmt.setLong(2, uniqueItemID);
            ResultSet rs = stmt.executeQuery();
            if (!rs.next()) return -1;
            return rs.getLong(1);

        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
            return -1;
        } finally {
            DbUtils.close(stmt);
        }
    }

}
